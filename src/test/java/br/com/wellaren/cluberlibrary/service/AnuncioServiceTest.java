/*
 * Exercises AnuncioService through enqueueWorkMode against the test server. The first test checks
 * that ads reach the NavigationActivity footer and open the full-screen AnuncioActivity once, and
 * that a later MODE_GET broadcasts ACTION_ANUNCIO_GET without opening the full screen again. The
 * second test checks that show and click modes update the ad's counters in the server's state.
 */
package br.com.wellaren.cluberlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.classe.Anuncio;
import br.com.wellaren.cluberlibrary.ui.AnuncioActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnuncioServiceTest extends RideTestBase {

    @Test
    public void anunciosDoServidorNoRodapeENaTelaCheiaUmaVez() {
        // Ads are switched on in the app preferences before the screen is built.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putBoolean("EXIBE_ANUNCIO", true).commit();
        // the screen enqueues the ads' work once it has a position; the JobScheduler runs it
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        AnuncioView rodape = nav.findViewById(R.id.navigation_anuncio_view);
        aguardar("o anúncio do rodapé", () -> rodape.getVisibility() == View.VISIBLE);
        // The full-screen ad arrives as the next started activity, carrying ad 2 as a serializable
        // extra.
        Intent telaCheia = proximaTela(nav);
        assertEquals(AnuncioActivity.class.getName(), telaCheia.getComponent().getClassName());
        assertEquals(2, ((Anuncio) telaCheia.getSerializableExtra(Anuncio.EXTRA_KEY)).getAnuncioID());

        // An array counter, so the anonymous receiver can increment it.
        int[] respostas = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                respostas[0]++;
            }
        }, new IntentFilter("ACTION_ANUNCIO_GET"));
        // Ad ID 0 is passed with MODE_GET.
        AnuncioService.enqueueWorkMode(app, AnuncioService.MODE_GET, 0);
        aguardar("os anúncios de novo", () -> respostas[0] == 1);
        // After the second fetch no further activity is started, so the full-screen ad appears
        // only once.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    @Test
    public void visualizacaoECliqueContadosNoServidor() {
        // One view and two clicks, all for ad 2.
        for (int modo : new int[]{AnuncioService.MODE_SHOW, AnuncioService.MODE_CLICK, AnuncioService.MODE_CLICK})
            AnuncioService.enqueueWorkMode(app, modo, 2);
        // The second entry of the server's Anuncio array, checked on the next line to be ad 2.
        com.google.gson.JsonObject anuncio = server.state().root().getAsJsonArray("Anuncio").get(1).getAsJsonObject();
        assertEquals(2, anuncio.get("AnuncioID").getAsInt());
        // Polls the same JsonObject reference, so the wait ends only if the server updates that
        // object in place.
        aguardar("os contadores", () -> anuncio.has("Cliques") && anuncio.get("Cliques").getAsInt() == 2);
        // One MODE_SHOW gives Visualizacoes 1. It is read only after the click count has reached
        // 2.
        assertEquals(1, anuncio.get("Visualizacoes").getAsInt());
    }
}
