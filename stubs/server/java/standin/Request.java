package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** A request to /api/, decoded: query values and body already decrypted. */
public final class Request {

    public final String method;
    /** relative to /api/, e.g. "ConfigSistema/ConfigApp" */
    public final String path;
    public final Map<String, String> query;
    /** the JSON body ({} for none) */
    public final JsonObject body;
    public final State state;

    Request(String method, String path, Map<String, String> query, JsonObject body, State state) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
        this.state = state;
    }

    /** A query value, else a body member (objects and arrays as JSON text); null when absent. */
    public String param(String name) {
        if (query.containsKey(name)) return query.get(name);
        JsonElement value = body.get(name);
        if (value == null || value.isJsonNull()) return null;
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
