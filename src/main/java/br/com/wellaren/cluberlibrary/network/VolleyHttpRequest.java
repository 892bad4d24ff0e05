/*
 * Describes one HTTP exchange for Volley: the parameter map is sent as a JSON body and the reply
 * is parsed into a JSONObject. A single encrypt flag from the constructor turns on three things
 * together: Basic authentication, encryption of the request body, and decryption of replies that
 * the server marks as encrypted. Error bodies are turned into the VolleyError message that
 * VolleyController parses.
 */
package br.com.wellaren.cluberlibrary.network;

import android.util.Base64;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyHttpRequest extends Request {

    private static final String TAG = VolleyHttpRequest.class.getSimpleName();

    private Response.Listener listener;
    private Map<String, String> params;
    private boolean authenticate;
    private boolean encrypt;
    private boolean encryptReturn;

    Priority mPriority;

    public VolleyHttpRequest(int method, String url, Map<String, String> params, Response.Listener listener, Response.ErrorListener errorListener, boolean encrypt) {
        super(method, url, errorListener);
        // Uses the library-wide timeout from Constantes with Volley's default retry count and
        // backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(Constantes.VOLLEY_DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.listener = listener;
        this.params = params;
        // One flag drives all three behaviours, so no request can be encrypted without also being
        // authenticated.
        this.authenticate = encrypt;
        this.encrypt = encrypt;
        this.encryptReturn = encrypt;
    }

    /**
     * Leaves params null; getBody then sends "{}" and getParams returns null.
     */
    public VolleyHttpRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener, boolean encrypt) {
        super(method, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(Constantes.VOLLEY_DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.listener = listener;
        this.authenticate = encrypt;
        this.encrypt = encrypt;
        this.encryptReturn = encrypt;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (authenticate) {
            String credentials = ClUber.Defaults.SERVER_USERNAME + ":" + ClUber.Defaults.SERVER_PASSWORD;
            // NO_WRAP keeps the Base64 text free of line breaks, which would break the header.
            String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", auth);
        }

        if (encrypt) {
            // Tells the server that the body is wrapped and encrypted.
            headers.put("DevTheta", "true");
        }

        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Map<String, String> bodyParams = params != null ? params : new HashMap<String, String>();
        JSONObject json = new JSONObject(bodyParams);
        // Values holding JSON text are sent as nested arrays or objects
        for (String key : bodyParams.keySet()) {
            try {
                // JSONArray is tried first, then JSONObject. For example, "[1,2]" becomes an
                // array, "{\"a\":1}" an object, and "abc" stays a string.
                json.put(key, new JSONArray(json.getString(key)));
            } catch (JSONException e1) {
                try {
                    json.put(key, new JSONObject(json.getString(key)));
                } catch (JSONException e2) {
                }
            }
        }
        String jsonString = json.toString();

        // An empty map is sent as "{}" without wrapping. Otherwise the body becomes
        // {"body":"<encrypted JSON text>"}.
        if (encrypt && json.length() > 0) {
            try {
                JSONObject body = new JSONObject();
                body.put("body", CryptoSecurity.serverEncrypt(jsonString));
                jsonString = body.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtil.v(TAG, "Params: " + jsonString);

        return jsonString.getBytes();
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; Volley's parser defaults to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d(TAG, "Response: " + jsonString);
            // A failed decryption surfaces as an IllegalStateException, caught below and reported
            // as a NetworkError.
            jsonString = getResponseJson(response, jsonString);
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        } catch (Exception e) {
            return Response.error(new NetworkError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // Timeouts and lost connections carry no networkResponse. The resulting
            // NullPointerException is caught and reported as a NetworkError.
            String jsonString = new String(volleyError.networkResponse.data,
                    HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
            LogUtil.d(TAG, "Error: " + jsonString);
            jsonString = getResponseJson(volleyError.networkResponse, jsonString);
            return new VolleyError(jsonString);
        } catch (UnsupportedEncodingException e) {
            return new ParseError(e);
        } catch (Exception e) {
            return new NetworkError(e);
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        // In the synchronous path this listener is the RequestFuture, so this call is what
        // completes future.get().
        listener.onResponse(response);
    }

    private String getResponseJson(NetworkResponse networkResponse, String jsonResponse) {
        String responseJson = jsonResponse;
        // Replies are decrypted only when this request was sent encrypted and the server answered
        // with a "DevSigma" header equal to "true" in any case; otherwise the text passes through
        // unchanged.
        if (encryptReturn && networkResponse.headers != null
                && "true".equalsIgnoreCase(networkResponse.headers.get("DevSigma"))) {
            try {
                responseJson = CryptoSecurity.serverDecryptThrows(responseJson);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return responseJson;
    }

}
