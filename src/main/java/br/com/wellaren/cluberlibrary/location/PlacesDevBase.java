package br.com.wellaren.cluberlibrary.location;

/**
 * A place stored on the server (PlacesDevBase/Insere, the address histories), with the Gson field
 * names of the server. Each use of a stored place is counted by PlacesDevBase/Incrementa.
 */
public class PlacesDevBase {

    private long PlacesDevBaseID;
    private int MapsApiID;
    private String PlaceID;
    private String Numero;
    private String Logradouro;
    private String Bairro;
    private String Cidade;
    private String Estado;
    private String Pais;
    private String CEP;
    private Double Latitude;
    private Double Longitude;
    private String EnderecoCompleto;
    private String EnderecoDescricao;

    public static PlacesDevBase fromGeocode(Geocode geocode) {
        PlacesDevBase places = new PlacesDevBase();
        places.MapsApiID = geocode.getMapsApiId();
        places.PlaceID = geocode.getPlaceId();
        places.Numero = geocode.getStreetNumber();
        places.Logradouro = geocode.getStreet();
        places.Bairro = geocode.getNeighborhood();
        places.Cidade = geocode.getCity();
        places.Estado = geocode.getState();
        places.Pais = geocode.getCountry();
        places.CEP = geocode.getPostalCode();
        places.Latitude = geocode.getLatitude();
        places.Longitude = geocode.getLongitude();
        places.EnderecoCompleto = geocode.getAddressFull();
        places.EnderecoDescricao = geocode.getAddressDescription();
        return places;
    }

    /**
     * The place comes with its geocode, so choosing it needs no further lookup, and its id lets the
     * screens count the use.
     */
    public Places createPlaces() {
        return new Places(new Geocode(Numero, Logradouro, Bairro, Cidade, Estado, Pais, CEP, Latitude, Longitude,
                EnderecoCompleto, EnderecoDescricao, PlaceID, MapsApiID, PlacesDevBaseID));
    }
}
