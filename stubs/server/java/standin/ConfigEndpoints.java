package standin;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** ConfigSistema/ConfigApp and ConfigMapsApi/ConfigApp, from the seed's configs. */
final class ConfigEndpoints {

    /** ConfigMapsApi members that the app opens with CryptoSecurity.decrypt (location/StaticMapUrl) */
    private static final String[] APP_ENCRYPTED = {"GoogleWebServicesApiKey", "MapboxWebServicesApiKey",
            "HereWebServicesApiKey", "HereAppID", "HereAppCode"};

    static void register(StandInServer server) {
        server.on("GET", "ConfigSistema/ConfigApp", request -> {
            JsonObject config = request.state.root().getAsJsonObject("ConfigSistema").deepCopy();
            // the app keeps its clock offset from this (read as local time)
            config.addProperty("DataHoraServidor", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            JsonObject answer = new JsonObject();
            answer.add("ConfigSistema", config);
            return answer;
        });
        server.on("GET", "ConfigMapsApi/ConfigApp", request -> {
            JsonObject config = request.state.root().getAsJsonObject("ConfigMapsApi").deepCopy();
            for (String name : APP_ENCRYPTED) {
                if (config.has(name)) config.addProperty(name, server.appCrypto.encrypt(config.get(name).getAsString()));
            }
            JsonObject answer = new JsonObject();
            answer.add("ConfigMapsApi", config);
            return answer;
        });
    }
}
