package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The server's data, in memory, seeded from seed.json; handlers read and change it (requests are served one at a time). */
public final class State {

    private final JsonObject root;

    State(JsonObject seed) {
        root = seed;
    }

    public JsonObject root() {
        return root;
    }

    /** The node at a slash-separated path ("firebase/android/sampa"), null when missing. */
    public JsonElement node(String path) {
        JsonElement node = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            if (node == null || !node.isJsonObject()) return null;
            node = node.getAsJsonObject().get(name);
        }
        return node;
    }
}
