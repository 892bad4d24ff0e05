package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of a VolleyController request. A JSONException thrown by onSuccess is turned into
 * onError with a default ErrorMessage.
 */
public interface VolleyCallback {

    void onSuccess(JSONObject response) throws JSONException;

    void onError(ErrorMessage errorMessage);
}
