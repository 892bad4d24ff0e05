package standin;

import com.google.gson.JsonElement;

/** Thrown by a handler: the server answers with this HTTP status and the body {"Message", "Code", "Obj"} that ErrorMessage.parseJSON reads. */
public class ApiError extends RuntimeException {

    final int status;
    final JsonElement obj;

    public ApiError(int status, String message) {
        this(status, message, null);
    }

    public ApiError(int status, String message, JsonElement obj) {
        super(message);
        this.status = status;
        this.obj = obj;
    }
}
