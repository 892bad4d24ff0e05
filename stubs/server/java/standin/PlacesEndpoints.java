/*
 * Builds its replies from the seed's "Lugares" and from plain geometry. Suggestions and details
 * look places up in that list. Directions join straight segments between the given points, sum
 * their lengths and times, and encode the joined line as a polyline.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * ConfigMapsApi/Directions, ConfigMapsApi/Places, ConfigMapsApi/PlacesDetails:
 * the replies a maps provider would give, in Google's format (MapsApiID 1), worked out from the seed's "Lugares" and
 * from straight lines between the points (no provider is called).
 */
public final class PlacesEndpoints {

    /** length of the streets over the straight line, and the speed in town (m/s) */
    static final double FATOR_RUA = 1.3, VELOCIDADE = 25 / 3.6;
    private static final int PASSOS_POR_TRECHO = 8, MAX_SUGESTOES = 5;

    static void register(StandInServer server) {
        server.on("POST", "ConfigMapsApi/Places", PlacesEndpoints::places);
        server.on("POST", "ConfigMapsApi/PlacesDetails", PlacesEndpoints::placesDetails);
        server.on("POST", "ConfigMapsApi/Directions", PlacesEndpoints::directions);
    }

    /** Suggestions: the places whose names and addresses hold every word typed, nearest first. */
    private static JsonElement places(Request request) {
        String[] palavras = normalizar(request.param("Param")).split("\\s+");
        double lat = numero(request.param("Lat")), lng = numero(request.param("Lng"));
        List<JsonObject> achados = new ArrayList<>();
        for (JsonElement e : lugares(request.state)) {
            JsonObject lugar = e.getAsJsonObject();
            String texto = normalizar(texto(lugar, "Nome") + " " + texto(lugar, "Logradouro") + " " + texto(lugar, "Numero")
                    + " " + texto(lugar, "Bairro") + " " + texto(lugar, "Cidade") + " " + texto(lugar, "Estado"));
            boolean todas = true;
            for (String palavra : palavras) todas &= texto.contains(palavra);
            if (todas) achados.add(lugar);
        }
        achados.sort(Comparator.comparingDouble(l -> distancia(lat, lng, latitude(l), longitude(l))));
        JsonArray predictions = new JsonArray();
        for (JsonObject lugar : achados.subList(0, Math.min(MAX_SUGESTOES, achados.size()))) {
            JsonObject formatting = new JsonObject();
            formatting.addProperty("main_text", texto(lugar, "Nome"));
            formatting.addProperty("secondary_text", secundario(lugar));
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", texto(lugar, "Nome") + " - " + secundario(lugar));
            prediction.addProperty("place_id", texto(lugar, "PlaceID"));
            prediction.add("structured_formatting", formatting);
            predictions.add(prediction);
        }
        JsonObject objeto = new JsonObject();
        objeto.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        objeto.add("predictions", predictions);
        return resposta("Places", objeto);
    }

    private static JsonElement placesDetails(Request request) {
        JsonObject lugar = lugar(request.state, request.param("PlaceID"));
        JsonObject objeto = new JsonObject();
        objeto.addProperty("status", lugar == null ? "NOT_FOUND" : "OK");
        if (lugar != null) objeto.add("result", googleResult(lugar));
        return resposta("PlacesDetails", objeto);
    }

    /** The route from the origin through each destination: one leg each, straight lines walked at town speed. */
    private static JsonElement directions(Request request) {
        List<double[]> pontos = new ArrayList<>();
        pontos.add(new double[]{numero(request.param("LatOrig")), numero(request.param("LngOrig"))});
        for (JsonElement e : JsonParser.parseString(request.param("LatLngDestino")).getAsJsonArray()) {
            pontos.add(new double[]{e.getAsJsonObject().get("Latitude").getAsDouble(), e.getAsJsonObject().get("Longitude").getAsDouble()});
        }
        JsonArray legs = new JsonArray();
        List<double[]> linha = new ArrayList<>();
        linha.add(pontos.get(0));
        int distanciaTotal = 0, duracaoTotal = 0;
        for (int i = 1; i < pontos.size(); i++) {
            double[] de = pontos.get(i - 1), para = pontos.get(i);
            int distancia = (int) Math.round(distancia(de[0], de[1], para[0], para[1]) * FATOR_RUA);
            int duracao = (int) Math.round(distancia / VELOCIDADE);
            JsonObject leg = new JsonObject();
            leg.addProperty("distanceValue", distancia);
            leg.addProperty("durationValue", duracao);
            leg.addProperty("startLatitude", de[0]);
            leg.addProperty("startLongitude", de[1]);
            leg.addProperty("endLatitude", para[0]);
            leg.addProperty("endLongitude", para[1]);
            legs.add(leg);
            distanciaTotal += distancia;
            duracaoTotal += duracao;
            // Each leg adds eight evenly spaced points, the last one at the destination, so the
            // polyline is a straight path where Google's follows the streets.
            for (int passo = 1; passo <= PASSOS_POR_TRECHO; passo++) {
                double t = passo / (double) PASSOS_POR_TRECHO;
                linha.add(new double[]{de[0] + (para[0] - de[0]) * t, de[1] + (para[1] - de[1]) * t});
            }
        }
        String polyline = encode(linha);
        // Google's own Directions reply also carries legs, bounds and other route fields; this raw
        // reply holds only the status and the overview polyline.
        JsonObject bruto = JsonParser.parseString("{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{}}]}").getAsJsonObject();
        bruto.getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonObject("overview_polyline").addProperty("points", polyline);
        JsonObject directions = new JsonObject();
        directions.addProperty("distanceValue", distanciaTotal);
        directions.addProperty("durationValue", duracaoTotal);
        directions.add("legs", legs);
        directions.addProperty("polylineEncoded", polyline);
        directions.addProperty("jsonObject", bruto.toString());
        directions.addProperty("mapsApiId", 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("Directions", directions.toString());
        return answer;
    }

    /** A place of the seed as a result of Google's Geocoding / Place Details. */
    public static JsonObject googleResult(JsonObject lugar) {
        JsonArray componentes = new JsonArray();
        componente(componentes, texto(lugar, "Numero"), texto(lugar, "Numero"), "street_number");
        componente(componentes, texto(lugar, "Logradouro"), texto(lugar, "Logradouro"), "route");
        componente(componentes, texto(lugar, "Bairro"), texto(lugar, "Bairro"), "sublocality_level_1");
        componente(componentes, texto(lugar, "Cidade"), texto(lugar, "Cidade"), "locality");
        componente(componentes, texto(lugar, "Estado"), texto(lugar, "Estado"), "administrative_area_level_1");
        // The country's long_name is always "Brasil", whatever the place's Pais, whereas Google
        // names the place's own country.
        componente(componentes, "Brasil", texto(lugar, "Pais"), "country");
        componente(componentes, texto(lugar, "CEP"), texto(lugar, "CEP"), "postal_code");
        JsonObject location = new JsonObject();
        location.addProperty("lat", latitude(lugar));
        location.addProperty("lng", longitude(lugar));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("address_components", componentes);
        result.addProperty("formatted_address", texto(lugar, "Logradouro") + ", " + texto(lugar, "Numero") + " - "
                + texto(lugar, "Bairro") + ", " + texto(lugar, "Cidade") + " - " + texto(lugar, "Estado") + ", " + texto(lugar, "CEP"));
        result.add("geometry", geometry);
        result.addProperty("place_id", texto(lugar, "PlaceID"));
        return result;
    }

    /** The seed's place nearest to a point. */
    public static JsonObject lugarMaisProximo(State state, double lat, double lng) {
        JsonObject melhor = null;
        for (JsonElement e : lugares(state)) {
            JsonObject lugar = e.getAsJsonObject();
            if (melhor == null || distancia(lat, lng, latitude(lugar), longitude(lugar)) < distancia(lat, lng, latitude(melhor), longitude(melhor)))
                melhor = lugar;
        }
        return melhor;
    }

    static JsonObject lugar(State state, String placeID) {
        for (JsonElement e : lugares(state)) {
            if (e.getAsJsonObject().get("PlaceID").getAsString().equals(placeID)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Great-circle distance in metres. */
    public static double distancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline of the points (lat, lng). */
    static String encode(List<double[]> pontos) {
        StringBuilder texto = new StringBuilder();
        long latAnterior = 0, lngAnterior = 0;
        for (double[] ponto : pontos) {
            long lat = Math.round(ponto[0] * 1e5), lng = Math.round(ponto[1] * 1e5);
            encode(lat - latAnterior, texto);
            encode(lng - lngAnterior, texto);
            latAnterior = lat;
            lngAnterior = lng;
        }
        return texto.toString();
    }

    private static void encode(long valor, StringBuilder texto) {
        valor = valor < 0 ? ~(valor << 1) : valor << 1;
        while (valor >= 0x20) {
            texto.append((char) ((0x20 | (valor & 0x1f)) + 63));
            valor >>= 5;
        }
        texto.append((char) (valor + 63));
    }

    private static JsonArray lugares(State state) {
        return state.root().getAsJsonArray("Lugares");
    }

    private static void componente(JsonArray componentes, String longName, String shortName, String tipo) {
        JsonObject componente = new JsonObject();
        componente.addProperty("long_name", longName);
        componente.addProperty("short_name", shortName);
        JsonArray types = new JsonArray();
        types.add(tipo);
        componente.add("types", types);
        componentes.add(componente);
    }

    private static String secundario(JsonObject lugar) {
        return texto(lugar, "Logradouro") + ", " + texto(lugar, "Numero") + " - " + texto(lugar, "Bairro") + ", " + texto(lugar, "Cidade");
    }

    private static JsonObject resposta(String nome, JsonObject objeto) {
        JsonObject conteudo = new JsonObject();
        conteudo.addProperty("MapsApiID", 1);
        conteudo.add("Objeto", objeto);
        JsonObject answer = new JsonObject();
        answer.add(nome, conteudo);
        return answer;
    }

    static String texto(JsonObject objeto, String nome) {
        JsonElement valor = objeto.get(nome);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }

    static double latitude(JsonObject lugar) {
        return lugar.get("Latitude").getAsDouble();
    }

    static double longitude(JsonObject lugar) {
        return lugar.get("Longitude").getAsDouble();
    }

    static double numero(String valor) {
        try {
            return Double.parseDouble(valor);
        } catch (NullPointerException | NumberFormatException e) {
            throw new ApiError(400, "Coordenadas inválidas.");
        }
    }

    static String normalizar(String texto) {
        return Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }
}
