package br.com.wellaren.cluberlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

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
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putBoolean("EXIBE_ANUNCIO", true).commit();
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        aguardar("a posição guardada", () -> SharedPreferencesUtil.getAppSharedPreferences(app).contains("LATITUDE"));
        AnuncioService servico = Robolectric.buildService(AnuncioService.class).create().get();

        buscar(servico);
        AnuncioView rodape = nav.findViewById(R.id.navigation_anuncio_view);
        aguardar("o anúncio do rodapé", () -> rodape.getVisibility() == View.VISIBLE);
        Intent telaCheia = proximaTela(nav);
        assertEquals(AnuncioActivity.class.getName(), telaCheia.getComponent().getClassName());
        assertEquals(2, ((Anuncio) telaCheia.getSerializableExtra(Anuncio.EXTRA_KEY)).getAnuncioID());

        buscar(servico);
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    @Test
    public void visualizacaoECliqueContadosNoServidor() {
        AnuncioService servico = Robolectric.buildService(AnuncioService.class).create().get();
        for (int modo : new int[]{AnuncioService.MODE_SHOW, AnuncioService.MODE_CLICK, AnuncioService.MODE_CLICK})
            rodar(servico, new Intent().putExtra(AnuncioService.EXTRA_MODE, modo).putExtra(Anuncio.EXTRA_ANUNCIO_ID, 2L));
        com.google.gson.JsonObject anuncio = server.state().root().getAsJsonArray("Anuncio").get(1).getAsJsonObject();
        assertEquals(2, anuncio.get("AnuncioID").getAsInt());
        assertEquals(1, anuncio.get("Visualizacoes").getAsInt());
        assertEquals(2, anuncio.get("Cliques").getAsInt());
    }

    private static void buscar(AnuncioService servico) {
        rodar(servico, new Intent());
    }

    private static void rodar(AnuncioService servico, Intent trabalho) {
        Thread busca = new Thread(() -> servico.onHandleWork(trabalho));
        busca.start();
        aguardar("os anúncios", () -> !busca.isAlive());
    }
}
