/*
 * Keeps one Volley request queue for the whole app and turns a URL, a parameter map and a callback
 * into a VolleyHttpRequest that it tags, logs and enqueues. When encryption is on, values already
 * in the URL are encrypted first. For GET, the map is then appended to the URL; for other methods
 * it travels in the request body. Success and failure come back on the listeners, which forward to
 * the caller's callback; error text is parsed into an ErrorMessage. The synchronous variants build
 * the same request but block on a RequestFuture and return the JSON directly.
 */
package br.com.wellaren.cluberlibrary.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyController {

    private static final String TAG = VolleyController.class.getSimpleName();

    private static VolleyController mInstance;
    private Context mContext;
    private RequestQueue mRequestQueue;

    private VolleyController(Context context) {
        this.mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    /**
     * Only the first caller's application context is kept, so no Activity stays referenced. The
     * queue is built from it.
     */
    public static synchronized VolleyController getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new VolleyController(ctx);
        }

        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // From API 21 the default stack is used; older devices get a HurlStack with a
            // TLSSocketFactory, and if that factory cannot be built the queue falls back to the
            // default stack so a queue always exists.
            if (Build.VERSION.SDK_INT >= 21) {
                mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
            } else {
                try {
                    mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(),
                            new HurlStack(null, new TLSSocketFactory()));
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
                }
            }
        }

        return mRequestQueue;
    }

    public void addToRequestQueue(Request request) {
        getRequestQueue().add(request);
    }

    // Encrypts query values, or turns a trailing numeric path segment into an encrypted "?id=" parameter
    private String urlEncryptParams(String uri) {
        // Example: "a/b?x=1&y" gives params "x=1&y", which is rebuilt as "x=<encrypted 1>&y". The
        // final replace substitutes that text in the URL. Without a "?", "api/users/42" becomes
        // "api/users?id=<encrypted 42>", while a non-numeric or empty last segment leaves the URL
        // unchanged.
        int paramsIndex = uri.indexOf("?");
        if (paramsIndex >= 0) {
            String params = uri.substring(paramsIndex).replace("?", "");
            String[] listParams = params.split("&");
            String newParams = "";
            boolean first = true;
            for (String param : listParams) {
                // Only a clean "key=value" pair is encrypted; "y", "a=" (split drops the trailing
                // empty part) and "a=b=c" have other lengths and are copied unchanged.
                String[] listValues = param.split("=");
                newParams += (first ? "" : "&");
                if (listValues.length == 2) {
                    String value = listValues[1] == null ? "" : listValues[1];
                    try {
                        // The value is encrypted and then URL-encoded; if encoding throws, the
                        // assignment is skipped and the plain value goes out.
                        value = URLEncoder.encode(CryptoSecurity.serverEncrypt(value), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    newParams += listValues[0] + "=" + value;
                } else {
                    newParams += param;
                }
                first = false;
            }
            if (!TextUtils.isEmpty(newParams)) {
                uri = uri.replace(params, newParams);
            }
        } else {
            paramsIndex = uri.lastIndexOf("/");
            if (paramsIndex >= 0) {
                String param = uri.substring(paramsIndex);
                String value = param.replace("/", "");
                if (StringUtils.isNumeric(value)) {
                    try {
                        value = URLEncoder.encode(CryptoSecurity.serverEncrypt(value), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    uri = uri.substring(0, paramsIndex) + "?id=" + value;
                }
            }
        }
        return uri;
    }

    /**
     * Appends every map entry after the URL, "?" before the first unless the URL already has a
     * query, and "&" before the rest. Keys
     * are not encoded, null values become empty, and if encoding fails the raw value is used.
     */
    private String urlGetParams(String url, Map<String, String> params, boolean mustEncrypt) {
        // When urlEncryptParams has already produced "?id=...", the map entries are joined with
        // "&", giving "api/users?id=<enc>&k=v".
        boolean first = !url.contains("?");
        for(Map.Entry<String, String> entry : params.entrySet()) {
            String value;
            try {
                // With mustEncrypt the value is encrypted first and then URL-encoded, so the
                // ciphertext survives in the query string.
                value = entry.getValue() == null ? "" : mustEncrypt ? URLEncoder.encode(CryptoSecurity.serverEncrypt(entry.getValue()), "UTF-8")
                        : URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                value = entry.getValue();
            }
            url += first ? "?" : "&";
            url += entry.getKey() + "=" + value;
            first = false;
        }
        return url;
    }

    /**
     * Any exception from parsing yields a default ErrorMessage, so callers of onError always
     * receive a non-null object.
     */
    private ErrorMessage getErrorMessage(String response) {
        ErrorMessage errorMessage;
        try {
            errorMessage = ErrorMessage.parseJSON(getJSONErrorMessage(response));
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = new ErrorMessage();
        }
        return errorMessage;
    }

    /**
     * Text that is not a JSON object is replaced by ErrorMessage.getJSON(0, ""), so the declared
     * JSONException can come only from that fallback.
     */
    private JSONObject getJSONErrorMessage(String response) throws JSONException {
        JSONObject errorObj;
        try {
            errorObj = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            errorObj = ErrorMessage.getJSON(0, "");
        }
        return errorObj;
    }

    /**
     * A JSONException thrown by the callback's own parsing is redirected to onError with a default
     * ErrorMessage. A NullPointerException, such as from a null callback, is only logged.
     */
    private void callOnSuccess(VolleyCallback callback, JSONObject response) {
        try {
            callback.onSuccess(response);
        } catch (JSONException e) {
            e.printStackTrace();
            callOnError(callback, new ErrorMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void callOnError(VolleyCallback callback, ErrorMessage errorMessage) {
        try {
            callback.onError(errorMessage);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing as the plain callback, with callbackParams handed back unchanged so the caller
     * can tell its requests apart.
     */
    private void callOnSuccess(VolleyCallbackParams callback, JSONObject response, Map<String, Object> callbackParams) {
        try {
            callback.onSuccess(response, callbackParams);
        } catch (JSONException e) {
            e.printStackTrace();
            callOnError(callback, new ErrorMessage(), callbackParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void callOnError(VolleyCallbackParams callback, ErrorMessage errorMessage, Map<String, Object> callbackParams) {
        try {
            callback.onError(errorMessage, callbackParams);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends with no tag and with encryption, authentication and response decryption all on.
     */
    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback) {
        makeRequest(method, url, params, callback, null);
    }

    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback, String tag) {
        makeRequest(method, url, params, callback, tag, true);
    }

    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback, String tag, boolean mustEncrypt) {
        // The URL is encrypted before the GET parameters are appended. Reversing the order would
        // make urlEncryptParams encrypt the already-encrypted map values a second time.
        url = mustEncrypt ? urlEncryptParams(url) : url;
        url = method == Request.Method.GET ? urlGetParams(url, params, mustEncrypt) : url;
        VolleyHttpRequest request = new VolleyHttpRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callOnSuccess(callback, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // For a server error, the message is the response body that
                // VolleyHttpRequest.parseNetworkError put there, decrypted when flagged.
                ErrorMessage errorMessage = VolleyController.this.getErrorMessage(error.getMessage());
                callOnError(callback, errorMessage);
            }
        }, mustEncrypt);

        // Only tagged requests can later be cancelled through cancelRequest.
        if (tag != null) {
            request.setTag(tag);
        }

        LogUtil.v(TAG, "Request: " + String.valueOf(method) + " | " + url);

        addToRequestQueue(request);
    }

    /**
     * Encryption defaults to on, as in the overloads without callbackParams.
     */
    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallbackParams callback, final Map<String, Object> callbackParams, String tag) {
        makeRequest(method, url, params, callback, callbackParams, tag, true);
    }

    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallbackParams callback, final Map<String, Object> callbackParams, String tag, boolean mustEncrypt) {
        url = mustEncrypt ? urlEncryptParams(url) : url;
        url = method == Request.Method.GET ? urlGetParams(url, params, mustEncrypt) : url;
        VolleyHttpRequest request = new VolleyHttpRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callOnSuccess(callback, response, callbackParams);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessage errorMessage = VolleyController.this.getErrorMessage(error.getMessage());
                callOnError(callback, errorMessage, callbackParams);
            }
        }, mustEncrypt);

        if (tag != null) {
            request.setTag(tag);
        }

        LogUtil.v(TAG, "Request: " + String.valueOf(method) + " | " + url);

        addToRequestQueue(request);
    }

    /**
     * Each tag cancels every queued request carrying it, and Volley then skips their callbacks.
     * Volley rejects a null tag with an IllegalArgumentException.
     */
    public void cancelRequest(String... tags) {
        for (String tag : tags) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Blocks the calling thread until the response arrives. It must not run on the main thread,
     * where Volley delivers results, or future.get would wait forever.
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tag) {
        return synchronousRequest(method, url, params, tag, true);
    }

    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tag, boolean mustEncrypt) {
        url = mustEncrypt ? urlEncryptParams(url) : url;
        url = method == Request.Method.GET ? urlGetParams(url, params, mustEncrypt) : url;
        // The future acts as both the success and the error listener, so get() either returns the
        // parsed JSON or throws with the VolleyError as its cause.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        VolleyHttpRequest request = new VolleyHttpRequest(method, url, params, future, future, mustEncrypt);
        if (tag != null) {
            request.setTag(tag);
        }

        LogUtil.v(TAG, "Sync Request: " + String.valueOf(method) + " | " + url);

        addToRequestQueue(request);
        try {
            return future.get();
        } catch (InterruptedException e) {
            if (e.getCause() instanceof VolleyError) {
                VolleyError error = (VolleyError) e.getCause();
                try {
                    return getJSONErrorMessage(error.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (ExecutionException e) {
            // A VolleyError's message, the error body, is returned as JSON, so callers get error
            // objects through the same return value as successes. Other failures return null.
            if (e.getCause() instanceof VolleyError) {
                VolleyError error = (VolleyError) e.getCause();
                try {
                    return getJSONErrorMessage(error.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }
    }

}
