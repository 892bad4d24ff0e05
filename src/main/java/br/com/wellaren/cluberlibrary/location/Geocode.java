/*
 * Holds one resolved address (street parts, coordinates, full and description text, place id and
 * provider id) and builds it from several geocoding response shapes. Static factories parse Google
 * geocode and place-details JSON, Mapbox feature JSON, HERE location JSON and Android Address
 * objects. fromDevBase and fromDevBasePlacesDetails unwrap a server envelope and hand the inner
 * object to one of those parsers. The only mutation after construction is setLatLng and the
 * city/state/country fill-in inside fromGoogle. The display getters compose text from the stored
 * parts, and getAddressDescription falls back to that composed text when no description was
 * stored.
 */
package br.com.wellaren.cluberlibrary.location;

import android.location.Address;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocode implements Serializable {

    /**
     * Public, non-final key whose value is the class's fully qualified name.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.location.Geocode";

    /**
     * The Google, HERE and native factories never store null in these parts, only empty strings.
     * addressDescription holds the caller's typed text and may be null, and placeId is null for
     * Mapbox and native results.
     */
    private String streetNumber,
            street,
            neighborhood,
            city,
            state,
            country,
            postalCode,
            addressFull,
            addressDescription,
            placeId;
    private Double latitude,
            longitude;
    /**
     * Provider that produced the data; each factory sets it to one of the Constantes.Tipos
     * MAPS_API_* values.
     */
    private int mapsApiId;
    /**
     * Stays 0 unless the full constructor is given another value; no factory here passes one.
     */
    private long placesDevBaseID;

    /**
     * Delegates to the full constructor with placesDevBaseID set to 0.
     */
    public Geocode(String streetNumber, String street, String neighborhood, String city, String state, String country, String postalCode,
                   Double latitude, Double longitude, String addressFull, String addressDescription, String placeId,
                   int mapsApiId) {
        this(streetNumber, street, neighborhood, city, state, country, postalCode,
                latitude, longitude, addressFull, addressDescription, placeId, mapsApiId, 0);
    }

    /**
     * Stores every argument as given, with no null checks, so later getters that unbox or measure
     * fields depend on what the caller passed.
     */
    public Geocode(String streetNumber, String street, String neighborhood, String city, String state, String country, String postalCode,
                   Double latitude, Double longitude, String addressFull, String addressDescription, String placeId,
                   int mapsApiId, long placesDevBaseID) {
        this.streetNumber = streetNumber;
        this.street = street;
        this.neighborhood = neighborhood;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addressFull = addressFull;
        this.addressDescription = addressDescription;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.placesDevBaseID = placesDevBaseID;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getStreet() {
        return street;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getAddressFull() {
        return addressFull;
    }

    /**
     * Returns the stored description, or builds one from the parts when it is null or empty. For
     * example, street "Rua A", number "10", city "X" and state "SP" with no neighborhood give "Rua
     * A, 10 - X - SP".
     */
    public String getAddressDescription() {
        if (TextUtils.isEmpty(addressDescription)) {
            return mountAddressDescription();
        }
        return addressDescription;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public long getPlacesDevBaseID() {
        return placesDevBaseID;
    }

    /**
     * Overwrites only the coordinates; the address text fields keep describing the result the
     * provider returned.
     */
    public void setLatLng(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on each call; both stored coordinates must be non-null because they are
     * unboxed here.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Returns the postal code only when it has exactly eight characters, otherwise "". For
     * example, "01310100" is returned but "01310-100" (nine characters) gives "".
     */
    public String getPostalCodeComplete() {
        return postalCode.length() == 8 ? postalCode : "";
    }

    /**
     * The number is appended only when a street is present, so a number without a street yields
     * "".
     */
    public String getAddressMain() {
        String result = "";
        if (!TextUtils.isEmpty(street)) {
            result = street;
            if (!TextUtils.isEmpty(streetNumber)) {
                result += ", " + streetNumber;
            }
        }
        return result;
    }

    /**
     * Joins neighborhood, city and state with " - ", checking for an empty result before each
     * separator so none leads or doubles. For example, only city "X" and state "SP" give "X - SP".
     */
    public String getAddressSecondary() {
        String result = TextUtils.isEmpty(neighborhood) ? "" : neighborhood;
        if (!TextUtils.isEmpty(city)) {
            String cityAux = result.isEmpty() ? "" : " - ";
            result += cityAux + city;
        }

        if (!TextUtils.isEmpty(state)) {
            String stateAux = result.isEmpty() ? "" : " - ";
            result += stateAux + state;
        }
        return result;
    }

    /**
     * Uses exact double equality, so coordinates that differ even in the last bit compare unequal.
     * Both stored coordinates must be non-null to unbox.
     */
    public boolean isLatLngEquals(LatLng latLngCompare) {
        return latitude.doubleValue() == latLngCompare.latitude
                && longitude.doubleValue() == latLngCompare.longitude;
    }

    /**
     * The separator is added whenever the main part is non-empty, regardless of what the secondary
     * part holds.
     */
    private String mountAddressDescription() {
        String result = getAddressMain();
        String resultSeparator = result.isEmpty() ? "" : " - ";
        result += resultSeparator + getAddressSecondary();
        return result;
    }

    /**
     * Parses a response holding a status and a results array, and returns null unless status is
     * exactly "OK". The first result supplies every field. Later results are scanned in order only
     * to fill a city, state or country that is still empty, and the scan stops at the first result
     * where all three are already set.
     */
    public static Geocode fromGoogle(JSONObject jsonGeocode, String locationTypedByUser) throws Exception {
        Geocode result = null;
        String status = jsonGeocode.getString("status");
        if (status.equals("OK")) {
            JSONArray jsonResults = jsonGeocode.getJSONArray("results");
            // With status "OK" and an empty results array, getJSONObject(0) throws a
            // JSONException, which propagates to the caller.
            result = Geocode.fromGoogleResult(jsonResults.getJSONObject(0), locationTypedByUser);
            // Fill in missing city/state/country from the remaining results
            for (int i = 1; i < jsonResults.length(); i++) {
                if (result.city.isEmpty() || result.state.isEmpty() || result.country.isEmpty()) {
                    JSONArray jsonAddressComponents = jsonResults.getJSONObject(i).getJSONArray("address_components");
                    for (int j = 0; j < jsonAddressComponents.length(); j++) {
                        JSONObject jsonComponent = jsonAddressComponents.getJSONObject(j);
                        JSONArray jsonType = jsonComponent.getJSONArray("types");
                        for (int k = 0; k < jsonType.length(); k++) {
                            String componentType = jsonType.getString(k);
                            // Each component fills at most one field because of the break, and
                            // only a field that is still empty, so the earliest result that has a
                            // value wins. Here locality, postal_town and
                            // administrative_area_level_2 rank equally for the city, unlike in
                            // fromGoogleResult.
                            if (result.city.isEmpty() &&
                                    (componentType.equalsIgnoreCase("locality") || componentType.equalsIgnoreCase("postal_town") ||
                                    componentType.equalsIgnoreCase("administrative_area_level_2"))) {
                                result.city = jsonComponent.getString("long_name");
                                break;
                            } else if (result.state.isEmpty() && componentType.equalsIgnoreCase("administrative_area_level_1")) {
                                // State and country take short_name while city takes long_name,
                                // the same choice fromGoogleResult makes.
                                result.state = jsonComponent.getString("short_name");
                                break;
                            } else if (result.country.isEmpty() && componentType.equalsIgnoreCase("country")) {
                                result.country = jsonComponent.getString("short_name");
                                break;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Applies the same status check as fromGoogle, but a place-details response carries a single
     * result object, so there is no fill-in pass.
     */
    public static Geocode fromGooglePlacesDetails(JSONObject jsonGeocode, String locationTypedByUser) throws Exception {
        Geocode result = null;
        String status = jsonGeocode.getString("status");
        if (status.equals("OK")) {
            JSONObject jsonResult = jsonGeocode.getJSONObject("result");
            result = Geocode.fromGoogleResult(jsonResult, locationTypedByUser);
        }
        return result;
    }

    /**
     * Reads lat and lng with getString and then parses them, which works whether the JSON holds
     * numbers or strings. A missing geometry, location, formatted_address, place_id or
     * address_components key throws.
     */
    private static Geocode fromGoogleResult(JSONObject jsonResult, String locationTypedByUser) throws Exception {
        JSONObject jsonGeometry = jsonResult.getJSONObject("geometry");
        JSONObject jsonLatLng = jsonGeometry.getJSONObject("location");
        String latitude = jsonLatLng.getString("lat");
        String longitude = jsonLatLng.getString("lng");
        Double latitudeDouble = Double.parseDouble(latitude);
        Double longitudeDouble = Double.parseDouble(longitude);

        String formattedAddress = jsonResult.getString("formatted_address");
        String placeId = jsonResult.getString("place_id");

        String addressNumber = "",
                addressStreet = "",
                addressNeighborhood = "",
                addressCity = "",
                addressState = "",
                addressCountry = "",
                addressPostalCode = "";

        JSONArray jsonAddressComponents = jsonResult.getJSONArray("address_components");
        for (int j = 0; j < jsonAddressComponents.length(); j++) {
            JSONObject jsonComponent = jsonAddressComponents.getJSONObject(j);
            JSONArray jsonType = jsonComponent.getJSONArray("types");
            // For each component, the first of its types that matches a rule picks the field, then
            // the inner loop breaks. Later components overwrite earlier ones, except that
            // postal_town and administrative_area_level_2 set the city only while it is empty. For
            // example, locality "B" followed by administrative_area_level_2 "A" leaves the city as
            // "B"; in the reverse order, locality replaces "A" with "B".
            for (int k = 0; k < jsonType.length(); k++) {
                String componentType = jsonType.getString(k);
                if (componentType.equalsIgnoreCase("street_number")) {
                    addressNumber = jsonComponent.getString("long_name");
                    break;
                } else if (componentType.equalsIgnoreCase("route")
                        || componentType.equalsIgnoreCase("establishment")
                        || componentType.equalsIgnoreCase("point_of_interest")
                        || componentType.equalsIgnoreCase("bus_station")
                        || componentType.equalsIgnoreCase("train_station")
                        || componentType.equalsIgnoreCase("transit_station")) {
                    // Establishments, points of interest and transit stations go into the street
                    // field, so for a place result the street may hold the place's name.
                    addressStreet = jsonComponent.getString("long_name");
                    break;
                } else if (componentType.equalsIgnoreCase("sublocality")
                        || componentType.equalsIgnoreCase("sublocality_level_1")) {
                    addressNeighborhood = jsonComponent.getString("long_name");
                    break;
                } else if (componentType.equalsIgnoreCase("locality")
                        || (addressCity.isEmpty() && componentType.equalsIgnoreCase("postal_town"))
                        || (addressCity.isEmpty() && componentType.equalsIgnoreCase("administrative_area_level_2"))) {
                    addressCity = jsonComponent.getString("long_name");
                    break;
                } else if (componentType.equalsIgnoreCase("administrative_area_level_1")) {
                    addressState = jsonComponent.getString("short_name");
                    break;
                } else if (componentType.equalsIgnoreCase("country")) {
                    addressCountry = jsonComponent.getString("short_name");
                    break;
                } else if (componentType.equalsIgnoreCase("postal_code")) {
                    addressPostalCode = jsonComponent.getString("long_name");
                    break;
                }
            }
        }
        // The typed text becomes addressDescription, formatted_address becomes addressFull, and
        // the provider id is fixed to MAPS_API_GOOGLE.
        return new Geocode(addressNumber, addressStreet, addressNeighborhood, addressCity, addressState, addressCountry, addressPostalCode,
                latitudeDouble, longitudeDouble, formattedAddress, locationTypedByUser, placeId, Constantes.Tipos.MAPS_API_GOOGLE);
    }

    /**
     * Accepts either a collection, of which only the first feature is used, or a single feature
     * object.
     */
    public static Geocode fromMapbox(JSONObject jsonGeocode, String locationTypedByUser) throws Exception {
        if (jsonGeocode.has("features")) {
            jsonGeocode = jsonGeocode.getJSONArray("features").getJSONObject(0);
        }

        JSONArray jsonCenter = jsonGeocode.getJSONArray("center");
        // center is ordered [longitude, latitude], so index 0 is the longitude.
        Double longitude = jsonCenter.getDouble(0);
        Double latitude = jsonCenter.getDouble(1);

        String placeName = jsonGeocode.getString("place_name");

        // text is the feature's own name and is used as the street; context entries supply a
        // street only when this is empty.
        String addressStreet = jsonGeocode.getString("text");
        String addressNeighborhood = "",
                addressCity = "",
                addressState = "",
                addressCountry = "",
                addressPostalCode = "";

        JSONArray jsonContext = jsonGeocode.getJSONArray("context");
        for (int i = 0; i < jsonContext.length(); i++) {
            JSONObject jsonContextItem = jsonContext.getJSONObject(i);
            // Context ids are matched by lowercase prefix, so an id such as "place.123" selects
            // the city rule.
            String id = jsonContextItem.getString("id").toLowerCase();
            // This check runs independently of the chain below; the first address or poi entry
            // fills an empty street.
            if (addressStreet.isEmpty() && (id.startsWith("address") || id.startsWith("poi"))) {
                addressStreet = jsonContextItem.getString("text");
            }

            // As in fromGoogleResult, a place entry always overwrites the city, while locality and
            // district fill it only when it is empty.
            if (id.startsWith("neighborhood")) {
                addressNeighborhood = jsonContextItem.getString("text");
            } else if (id.startsWith("place")
                    || (addressCity.isEmpty() && id.startsWith("locality"))
                    || (addressCity.isEmpty() && id.startsWith("district"))) {
                addressCity = jsonContextItem.getString("text");
            } else if (id.startsWith("region")) {
                // short_code like "BR-SP": keep only the part after the dash
                addressState = jsonContextItem.getString("short_code");
                // indexOf returns -1 when there is no dash, so the incremented value 0 fails the
                // test and the whole code is kept. A trailing dash also leaves the code unchanged,
                // because the index then equals the length.
                int indexTraco = addressState.indexOf("-");
                indexTraco++;
                if (indexTraco > 0 && indexTraco < addressState.length()) {
                    addressState = addressState.substring(indexTraco);
                }
            } else if (id.startsWith("country")) {
                addressCountry = jsonContextItem.getString("short_code").toUpperCase();
            } else if (id.startsWith("postcode")) {
                addressPostalCode = jsonContextItem.getString("text");
            }
        }

        // This format gives no separate house number or place id, so the number is "" and placeId
        // is null.
        return new Geocode("", addressStreet, addressNeighborhood, addressCity, addressState, addressCountry, addressPostalCode,
                latitude, longitude, placeName, locationTypedByUser, null, Constantes.Tipos.MAPS_API_MAPBOX);
    }

    /**
     * Returns null unless the object has a Response key; otherwise only the first Result of the
     * first View is read.
     */
    public static Geocode fromHere(JSONObject jsonGeocode, String locationTypedByUser) throws Exception {
        Geocode result = null;
        if (jsonGeocode.has("Response")) {
            jsonGeocode = jsonGeocode.getJSONObject("Response").getJSONArray("View").getJSONObject(0).getJSONArray("Result").getJSONObject(0).getJSONObject("Location");

            JSONObject jsonAddress = jsonGeocode.getJSONObject("Address");
            JSONObject jsonPosition = jsonGeocode.getJSONObject("DisplayPosition");

            Double latitude = jsonPosition.getDouble("Latitude");
            Double longitude = jsonPosition.getDouble("Longitude");
            // Label, LocationId and the display position are required and throw when absent. The
            // address parts below use optString and become "" when missing.
            String addressFull = jsonAddress.getString("Label");
            String placeId = jsonGeocode.getString("LocationId");

            String addressNumber = jsonAddress.optString("HouseNumber");
            String addressStreet = jsonAddress.optString("Street");
            String addressNeighborhood = jsonAddress.optString("District");
            String addressCity = jsonAddress.optString("City");
            String addressState = jsonAddress.optString("State");
            String addressCountry = jsonAddress.optString("Country");
            String addressPostalCode = jsonAddress.optString("PostalCode");

            result = new Geocode(addressNumber, addressStreet, addressNeighborhood, addressCity, addressState, addressCountry, addressPostalCode,
                    latitude, longitude, addressFull, locationTypedByUser, placeId, Constantes.Tipos.MAPS_API_HERE);
        }
        return result;
    }

    /**
     * Builds a Geocode from an Android Address. All address lines are joined with the system line
     * separator into addressFull, and that joined text also becomes the description when no typed
     * text is given.
     */
    public static Geocode fromNativo(Address address, String locationTypedByUser) throws Exception {
        Double latitude = address.getLatitude();
        Double longitude = address.getLongitude();

        List<String> addressFullList = new ArrayList<String>();
        // getMaxAddressLineIndex is -1 when there are no lines, so the loop runs zero times and
        // addressFull is "".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressFullList.add(address.getAddressLine(i));
        }
        String addressFull = TextUtils.join(System.getProperty("line.separator"), addressFullList);

        if (TextUtils.isEmpty(locationTypedByUser)) {
            locationTypedByUser = addressFull;
        }

        // Number ranges such as "10-20" are discarded
        String addressNumber = address.getSubThoroughfare();
        if (addressNumber != null && addressNumber.contains("-")) {
            addressNumber = "";
        } else if (addressNumber == null) {
            addressNumber = "";
        }

        String addressStreet = address.getThoroughfare();
        if (addressStreet == null) {
            addressStreet = "";
        }

        String addressNeighborhood = address.getSubLocality();
        if (addressNeighborhood == null) {
            addressNeighborhood = "";
        }

        String addressCity = "";
        // Locality is preferred, and the sub-admin area is used only when locality is null or
        // empty. A null from either source becomes "" below.
        if (TextUtils.isEmpty(address.getLocality())) {
            addressCity = address.getSubAdminArea();
        } else {
            addressCity = address.getLocality();
        }
        if (addressCity == null) {
            addressCity = "";
        }

        String addressState = address.getAdminArea();
        if (addressState == null) {
            addressState = "";
        }

        // Stores the country code rather than the country name, in line with the short codes the
        // web parsers keep.
        String addressCountry = address.getCountryCode();
        if (addressCountry == null) {
            addressCountry = "";
        }

        String addressPostalCode = address.getPostalCode();
        if (addressPostalCode == null) {
            addressPostalCode = "";
        }

        return new Geocode(addressNumber, addressStreet, addressNeighborhood, addressCity, addressState, addressCountry, addressPostalCode,
                latitude, longitude, addressFull, locationTypedByUser, null, Constantes.Tipos.MAPS_API_NATIVO);
    }

    /**
     * Unwraps Geocode.Objeto from the server envelope and dispatches on Geocode.MapsApiID. Any id
     * other than the Google, Mapbox or HERE constants returns null.
     */
    public static Geocode fromDevBase(JSONObject jsonGetGeocode, String locationTypedByUser) throws Exception {
        Geocode result = null;
        int mapsApiId = jsonGetGeocode.getJSONObject("Geocode").getInt("MapsApiID");
        jsonGetGeocode = jsonGetGeocode.getJSONObject("Geocode").getJSONObject("Objeto");
        if (mapsApiId == Constantes.Tipos.MAPS_API_GOOGLE) {
            result = fromGoogle(jsonGetGeocode, locationTypedByUser);
        } else if (mapsApiId == Constantes.Tipos.MAPS_API_MAPBOX) {
            result = fromMapbox(jsonGetGeocode, locationTypedByUser);
        } else if (mapsApiId == Constantes.Tipos.MAPS_API_HERE) {
            result = fromHere(jsonGetGeocode, locationTypedByUser);
        }
        return result;
    }

    /**
     * Unwraps PlacesDetails.Objeto and always parses it as a Google place-details response.
     */
    public static Geocode fromDevBasePlacesDetails(JSONObject jsonGetPlacesDetails, String locationTypedByUser) throws Exception {
        jsonGetPlacesDetails = jsonGetPlacesDetails.getJSONObject("PlacesDetails").getJSONObject("Objeto");
        return fromGooglePlacesDetails(jsonGetPlacesDetails, locationTypedByUser);
    }
}
