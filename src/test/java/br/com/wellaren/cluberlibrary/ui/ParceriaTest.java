/*
 * Drives the partnership screens under Robolectric with StandInServer started and a user stored in
 * the preferences. The first test runs a whole path: the tab's list, the filter activity (its
 * result handed back to the tab by hand), a row opening the detail screen, and the rules link. The
 * second test opens the detail screen with an id that matches no partner. The third opens the
 * tutorial tab. Loads that finish later are awaited through AppHost.esperar. escolher picks a
 * dialog entry by its label, and mostra searches a view tree for visible text.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;
import standin.StandInServer;

/** Partnerships: search with a filter (city, type, name), the partner's detail and its rules link; an unknown partner; the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class ParceriaTest {

    @Before
    public void sessao() {
        // Runs before every test. The user id 1 saved here is the value the rules link check
        // expects. commit() writes the preferences at once, so they are in place before any
        // activity is built.
        AppHost.semRespostasAnteriores();
        StandInServer.start();
        Clientes.prefs().edit().putLong("USUARIO_ID", 1).putString("NOME", "Ana").commit();
    }

    @Test
    public void filtraAbreDetalheERegras() {
        Activity tab = Robolectric.buildActivity(ParceriaTabActivity.class).setup().get();
        RecyclerView lista = tab.findViewById(R.id.parceria_buscar_recyclerView_parceiro);
        // The unfiltered list has to reach three partners. esperar's result is asserted, so a list
        // that never loads fails here.
        assertTrue(AppHost.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 3));

        tab.findViewById(R.id.parceria_buscar_layout_filtro).performClick();
        // The tab only records the start request, so AppHost.abrir builds the filter activity from
        // it. The same intent object is needed again to deliver the result.
        Intent pedido = shadowOf(tab).getNextStartedActivity();
        Activity filtro = AppHost.abrir(pedido);
        ClickToSelectEditText<?> cidade = filtro.findViewById(R.id.parceria_filtro_edit_cidade);
        ClickToSelectEditText<?> tipo = filtro.findViewById(R.id.parceria_filtro_edit_tipo_parceiro);
        // Both pickers fill their items after the screen opens. escolher would fail if it clicked
        // before the labels exist.
        assertTrue(AppHost.esperar(() -> !cidade.getItems().isEmpty() && !tipo.getItems().isEmpty()));
        escolher(cidade, "São Paulo");
        escolher(tipo, "Restaurante");
        ((TextView) filtro.findViewById(R.id.parceria_filtro_edit_nome)).setText(" napoli ");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        assertTrue(filtro.isFinishing());
        // Robolectric does not deliver a finished activity's result to its caller by itself, so
        // the code and intent are passed in with the original request.
        shadowOf(tab).receiveResult(pedido, shadowOf(filtro).getResultCode(), shadowOf(filtro).getResultIntent());

        assertTrue(AppHost.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1));
        assertEquals("\"napoli\"", ((TextView) tab.findViewById(R.id.parceria_buscar_text_nome)).getText().toString());
        // The list gets no real layout pass here. Without measuring and laying it out,
        // findViewHolderForAdapterPosition(0) returns null.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent detalhe = shadowOf(tab).getNextStartedActivity();
        assertEquals(ParceriaDetalheActivity.class.getName(), detalhe.getComponent().getClassName());
        // The detail intent carries the Parceiro object itself under EXTRA_KEY, and id 1 is the
        // single filtered row.
        assertEquals(1, ((Parceiro) detalhe.getSerializableExtra(Parceiro.EXTRA_KEY)).getParceiroID());
        Activity tela = AppHost.abrir(detalhe);
        assertEquals("Cantina Bella Napoli", ((TextView) tela.findViewById(R.id.parceria_detalhe_text_nome)).getText().toString());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.parceria_detalhe_img_mapa).getVisibility());
        tela.findViewById(R.id.parceria_detalhe_card_regras).performClick();
        Intent web = shadowOf(tela).getNextStartedActivity();
        assertEquals("https://example.com/regras?cliente=1", web.getDataString());
    }

    @Test
    public void parceiroInexistenteMostraErro() {
        // Only a raw id extra (999) is passed, not a Parceiro object. The screen must then show
        // the not-found text somewhere visible in its window.
        Activity tela = Robolectric.buildActivity(ParceriaDetalheActivity.class,
                new Intent(AppHost.app(), ParceriaDetalheActivity.class).putExtra("EXTRA_PARCEIRO_ID", 999L)).setup().get();
        assertTrue(AppHost.esperar(() -> mostra(tela.getWindow().getDecorView(), "Parceiro não encontrado.")));
    }

    @Test
    public void tutorialMostraOsPassosEmAbas() {
        Activity tab = Robolectric.buildActivity(ParceriaTabActivity.class).setup().get();
        com.google.android.material.bottomnavigation.BottomNavigationView nav = tab.findViewById(R.id.navigationView);
        nav.setSelectedItemId(R.id.nav_parceria_tutorial);
        // Selecting the navigation item leaves work queued on the main looper. Idling runs it
        // before the pager is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.viewpager.widget.ViewPager pager = tab.findViewById(R.id.parceria_tutorial_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Tab titles are step numbers, so the tab at index 1 reads "2".
        assertEquals("2", ((com.google.android.material.tabs.TabLayout) tab.findViewById(R.id.parceria_tutorial_tabs)).getTabAt(1).getText());
        pager.setCurrentItem(2);
        // Idling after the page change lets the pager attach the third page before mostra searches
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mostra(pager, "Economize"));
    }

    /**
     * Clicks the field to open its dialog, then clicks the list row at the index of the first
     * non-null item whose label equals rotulo. This assumes the dialog lists items in getItems
     * order. A missing label fails the test with the label as the message.
     */
    private static void escolher(ClickToSelectEditText<?> campo, String rotulo) {
        campo.performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < campo.getItems().size(); i++) {
            if (campo.getItems().get(i) != null && rotulo.equals(campo.getItems().get(i).getLabel())) {
                dialogo.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(rotulo);
    }

    /**
     * Searches the tree depth-first for an exact text match. isShown also needs every ancestor to
     * be visible, so text on hidden pages does not count.
     */
    private static boolean mostra(View v, String texto) {
        if (v instanceof TextView && v.isShown() && texto.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (mostra(((ViewGroup) v).getChildAt(i), texto)) return true;
        }
        return false;
    }
}
