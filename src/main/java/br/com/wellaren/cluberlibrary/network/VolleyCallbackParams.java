package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Same as VolleyCallback, also handing back the caller's own map given to makeRequest.
 */
public interface VolleyCallbackParams {

    void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException;

    void onError(ErrorMessage errorMessage, Map<String, Object> params);
}
