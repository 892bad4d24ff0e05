/*
 * Takes one list screen through a failure, a retry and an empty answer by swapping the handler of
 * a single endpoint on the server, then puts the original back. The screen is built with a
 * destination extra. The test waits only on visibility changes, pumping the main looper through
 * AppHost.
 */
package br.com.wellaren.cluberlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.ui.VendaServicoActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.ApiError;
import standin.StandInServer;
import tr.xip.errorview.ErrorView;

/**
 * BaseActivity's error and empty views, driven by a list screen (VendaServicoActivity) against the
 * stand-in server, whose services endpoint fails once and then answers an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Key used to read and restore the entry in the server's handlers map, around the replacement
     * that on() registers below.
     */
    private static final String ENDPOINT = "GET ServicoItem/ServicoVenda";

    @Test
    public void listScreenShowsErrorRetriesToEmptyViewAndUpClosesIt() throws Exception {
        StandInServer server = StandInServer.start();
        Map<String, StandInServer.Handler> handlers = ReflectionHelpers.getField(server, "handlers");
        // null when the server had no handler under that key; the finally block then removes the
        // replacement instead.
        StandInServer.Handler real = handlers.get(ENDPOINT);
        // An array, so the lambda can count calls. The first call raises a 500 with a message, and
        // every later call returns an empty ServicoItem array.
        int[] chamadas = {0};
        server.on("GET", "ServicoItem/ServicoVenda", request -> {
            if (chamadas[0]++ == 0) throw new ApiError(500, "Serviço fora do ar.");
            JsonObject answer = new JsonObject();
            answer.add("ServicoItem", new JsonArray());
            return answer;
        });
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VendaServicoActivity.class).putExtra(Destino.EXTRA_KEY,
                    new Destino("Rua Augusta, 100", "01304000", "-23.55", "-46.65", null, 1, 1, "São Paulo", "SP"));
            VendaServicoActivity activity = Robolectric.buildActivity(VendaServicoActivity.class, intent).setup().get();
            ErrorView errorView = activity.findViewById(R.id.error_view);
            View viewData = activity.findViewById(R.id.view_data);
            TextView subtitle = (TextView) errorView.getChildAt(0);
            View retry = errorView.getChildAt(1);

            await(() -> errorView.getVisibility() == View.VISIBLE);
            assertEquals("Serviço fora do ar.", subtitle.getText().toString());
            assertEquals(View.VISIBLE, retry.getVisibility());
            assertEquals(View.GONE, viewData.getVisibility());

            // The views switch on the tap itself, before any answer arrives, which is why these
            // are checked without waiting.
            retry.performClick();
            assertEquals(View.GONE, errorView.getVisibility());
            assertEquals(View.VISIBLE, viewData.getVisibility());

            await(() -> errorView.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.msg_venda_servico_listar_vazio), subtitle.getText().toString());
            assertEquals(View.GONE, retry.getVisibility());
            assertEquals(View.GONE, viewData.getVisibility());
            // Exactly two calls: the failing load and the retry.
            assertEquals(2, chamadas[0]);

            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(activity.isFinishing());
        } finally {
            // Runs even when an assertion fails, so the replacement handler does not outlive this
            // test.
            if (real != null) handlers.put(ENDPOINT, real);
            else handlers.remove(ENDPOINT);
        }
    }

    /**
     * esperar's false after 30 s is ignored here; a timeout shows up as the next assertion
     * failing.
     */
    private static void await(BooleanSupplier condition) {
        AppHost.esperar(condition);
    }
}
