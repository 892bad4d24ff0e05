package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error answer of the server: {"Message": text for the user, "Code": status, "Obj": optional
 * object (e.g. the card to complete, read by Cartao.getIntentCartaoToken)}. The default one has
 * an empty message and code 0.
 */
public class ErrorMessage {

    private String message = "";
    private int code;
    private String obj = "";

    public ErrorMessage() {
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The "Obj" member as JSON text, empty when absent.
     */
    public String getObj() {
        return obj;
    }

    public static ErrorMessage parseJSON(JSONObject json) {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.message = json.optString("Message");
        errorMessage.code = json.optInt("Code");
        errorMessage.obj = json.optString("Obj");
        return errorMessage;
    }

    public static JSONObject getJSON(int code, String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("Code", code);
        json.put("Message", message);
        return json;
    }

    @Override
    public String toString() {
        return "ErrorMessage{code=" + code + ", message='" + message + "', obj=" + obj + '}';
    }
}
