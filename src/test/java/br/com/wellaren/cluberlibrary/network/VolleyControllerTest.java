/*
 * Tests VolleyController.makeRequest against a local StandInServer whose echo handler answers with
 * the query map and the body it received, so each assertion compares what the client sent with
 * what came back. The call helper sends a request to the configured webservices URL plus a path
 * and pumps the main looper until one of the two callbacks stores a result. The cases cover a POST
 * with an id in the path, GETs with map values, a path id, or a query already in the URL, and an
 * ApiError thrown by a handler arriving as an ErrorMessage.
 */
package br.com.wellaren.cluberlibrary.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.Constantes;
import standin.ApiError;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VolleyControllerTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The server is started again before every test, and the echo routes are registered on
        // that instance.
        server = StandInServer.start();
        // echoes what the server decrypted
        StandInServer.Handler echo = request -> {
            JsonObject answer = new JsonObject();
            answer.add("query", new Gson().toJsonTree(request.query));
            answer.add("body", request.body);
            return answer;
        };
        // Registered under both POST and GET. The first test expects "Teste/Eco/42" to reach this
        // route with "id" = "42" in its query, so a trailing path segment matches the base route.
        server.on("POST", "Teste/Eco", echo);
        server.on("GET", "Teste/Eco", echo);
    }

    @Test
    public void paramsTravelEncryptedAndTheAnswerComesBackDecrypted() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("ClienteNome", "José Araújo");
        // A JSON-shaped string value. The test reads it back as a nested object under
        // body.Endereco, not as a string.
        params.put("Endereco", "{\"CEP\":\"01001000\"}");
        JSONObject post = (JSONObject) call(Request.Method.POST, "Teste/Eco/42", params);
        assertEquals("42", post.getJSONObject("query").getString("id"));
        assertEquals("José Araújo", post.getJSONObject("body").getString("ClienteNome"));
        assertEquals("01001000", post.getJSONObject("body").getJSONObject("Endereco").getString("CEP"));

        // The same map is reused. Clearing it keeps the POST keys out of the GET requests.
        params.clear();
        params.put("usuarioID", "7");
        JSONObject get = (JSONObject) call(Request.Method.GET, "Teste/Eco", params);
        assertEquals("7", get.getJSONObject("query").getString("usuarioID"));
        // an id taken from the path and the map's values share one query
        JSONObject porId = (JSONObject) call(Request.Method.GET, "Teste/Eco/42", params);
        assertEquals("42", porId.getJSONObject("query").getString("id"));
        assertEquals("7", porId.getJSONObject("query").getString("usuarioID"));
        // Uri.encode turns '+' and '@' into percent escapes, so the '+' reaches the server as
        // itself and not as a space. The map is empty, so the whole query comes from the URL.
        JSONObject inUrl = (JSONObject) call(Request.Method.GET, "Teste/Eco?email=" + Uri.encode("ana+1@x.com"), new HashMap<>());
        assertEquals("ana+1@x.com", inUrl.getJSONObject("query").getString("email"));
    }

    @Test
    public void errorAnswerReachesOnErrorWithCodeMessageAndObj() throws Exception {
        server.on("GET", "Teste/Erro", request -> {
            // Status code, message and a JSON payload that the client must carry through to
            // ErrorMessage.
            throw new ApiError(Constantes.HttpStatusCode.NotFound, "Cliente não encontrado.", JsonParser.parseString("{\"FilialID\":3}"));
        });
        ErrorMessage error = (ErrorMessage) call(Request.Method.GET, "Teste/Erro", new HashMap<>());
        assertEquals(Constantes.HttpStatusCode.NotFound, error.getCode());
        assertEquals("Cliente não encontrado.", error.getMessage());
        // getObj returns the payload as a JSON string, which is parsed back here to read FilialID
        // 3.
        assertEquals(3, new JSONObject(error.getObj()).getInt("FilialID"));
    }

    /** The answer (JSONObject) or the ErrorMessage, once Volley has delivered it on the main looper. */
    private Object call(int method, String path, Map<String, String> params) throws InterruptedException {
        // A one-element array, because the anonymous callback can only write to effectively final
        // locals.
        Object[] result = new Object[1];
        VolleyController.getInstance(context).makeRequest(method, context.getString(R.string.server_url_webservices) + path, params,
                new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        result[0] = response;
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        result[0] = errorMessage;
                    }
                });
        // Polls at most 400 times, 25 ms apart, which is about 10 seconds. On timeout it returns
        // null, and the caller's assertions then fail with a NullPointerException.
        for (int i = 0; i < 400 && result[0] == null; i++) {
            Thread.sleep(25);
            // The callbacks are posted to the main looper, so nothing is delivered until the
            // Robolectric main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }
}
