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

    private static void buscar(AnuncioService servico) {
        Thread busca = new Thread(() -> servico.onHandleWork(new Intent()));
        busca.start();
        aguardar("os anúncios", () -> !busca.isAlive());
    }
}
