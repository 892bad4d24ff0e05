/*
 * Robolectric tests of NavigationActivity. Before opening it, each test stores a session with
 * Clientes.entrar and writes config flags into the preferences. The tests check that the screen
 * refreshes the client from the StandInServer and fills its header and banner. They also check
 * that it logs out when the stored client is unknown or is bound to another device, that the
 * drawer shows the groups the flags allow, and that each menu item opens its screen. abrir writes
 * all the flags and then opens the activity. conteudo reads whichever fragment fills the main
 * area, so tests can tell the map content from the delivery content.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.fragment.EntregaInsFragment;
import br.com.wellaren.cluberlibrary.fragment.MapsFragment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private final StandInServer server = StandInServer.start();

    /** The main screen as the splash or the login opens it, after the config saved these flags. */
    private static Activity abrir(boolean mobilidade, boolean entrega, boolean venda, boolean parceria) {
        // All four flags are written on every call, true or false, plus UTILIZA_ITENS_PERDIDOS
        // always true, so a test never depends on a value left from an earlier write.
        Clientes.prefs().edit().putBoolean("LIBERA_UTILIZA_MOBILIDADE", mobilidade).putBoolean("LIBERA_UTILIZA_ENTREGA", entrega)
                .putBoolean("UTILIZA_SERVICO_VENDA", venda).putBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", parceria)
                .putBoolean("UTILIZA_ITENS_PERDIDOS", true).commit();
        return AppHost.abrir(new Intent(AppHost.app(), NavigationActivity.class));
    }

    private static Fragment conteudo(Activity nav) {
        // content_frame is the container whose fragment the activity swaps between the map and the
        // delivery screen.
        return ((FragmentActivity) nav).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void mainScreenRefreshesTheClientReportsTheVersionAndGeocodesTheFirstFix() {
        JsonObject cliente = Clientes.novo(true, true);
        Clientes.entrar(cliente);
        // Gives the device a position. Its latitude later shows up stored as text under LATITUDE.
        AppHost.dispositivo(-23.5513, -46.6343);
        Activity nav = abrir(true, true, true, true);
        View banner = nav.findViewById(R.id.navigation_banner);
        // Three results arrive separately and in no fixed order: the banner becoming visible,
        // CIDADE_ID 1 geocoded from the position, and the Versao property the app writes onto the
        // client's server record. The test waits for all three before asserting.
        assertTrue(AppHost.esperar(() -> banner.getVisibility() == View.VISIBLE && Clientes.prefs().getLong("CIDADE_ID", 0) == 1
                && cliente.has("Versao")));

        View header = ((NavigationView) nav.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(cliente.get("ClienteNome").getAsString(), texto(header, R.id.nav_header_nome));
        // The expected header texts use the same string resources as the activity, with rating 4.5
        // and balance 12.5, so the check does not depend on how numbers are formatted.
        assertEquals(nav.getString(R.string.nota, 4.5f), texto(header, R.id.nav_header_nota));
        assertEquals(nav.getString(R.string.valor, nav.getString(R.string.moeda), 12.5), texto(header, R.id.nav_header_saldo));
        assertEquals("São Paulo: 10% de desconto nas viagens de domingo.", texto(banner, R.id.navigation_banner_text));
        assertEquals("-23.5513", Clientes.prefs().getString("LATITUDE", null));
        assertEquals(1, cliente.get("CidadeID").getAsLong());
        assertEquals("5.1.0", cliente.get("Versao").getAsString());
        assertTrue(conteudo(nav) instanceof MapsFragment);
    }

    @Test
    public void sessionOfAnUnknownClientOrOfAnotherDeviceLogsOut() {
        // No client on the server has id 999999. The activity sends the user back to LoginActivity
        // with msg_usuario_not_found and removes USUARIO_ID.
        Clientes.prefs().edit().putLong("USUARIO_ID", 999999).commit();
        Intent login = AppHost.proxima(abrir(true, false, false, false));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AppHost.app().getString(R.string.msg_usuario_not_found), login.getStringExtra(LoginActivity.EXTRA_MESSAGE));
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));

        JsonObject cliente = Clientes.novo(true, true);
        // The server record holds one fcmID and the preferences hold a different FCM_ID. The
        // activity treats this as a session opened on another device and logs out with
        // msg_usuario_conectou_outro_dispositivo.
        cliente.addProperty("fcmID", "aparelho-b");
        Clientes.entrar(cliente);
        Clientes.prefs().edit().putString("FCM_ID", "aparelho-a").commit();
        login = AppHost.proxima(abrir(true, false, false, false));
        assertEquals(AppHost.app().getString(R.string.msg_usuario_conectou_outro_dispositivo), login.getStringExtra(LoginActivity.EXTRA_MESSAGE));
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));
    }

    @Test
    public void drawerFollowsTheConfigOpensEachScreenAndLogsOut() {
        Clientes.entrar(Clientes.novo(true, true));
        // Flags here are mobility off, delivery on, sales off, partnerships on. visiveis lists the
        // expected visibility of each entry in grupos, index by index.
        NavigationActivity nav = (NavigationActivity) abrir(false, true, false, true);
        Menu menu = ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu();
        int[] grupos = {R.id.nav_menu_group_mobilidade, R.id.nav_menu_group_entrega, R.id.nav_menu_group_geral, R.id.nav_venda, R.id.nav_parceria};
        boolean[] visiveis = {false, true, true, false, true};
        for (int i = 0; i < grupos.length; i++) assertEquals(visiveis[i], menu.findItem(grupos[i]).isVisible());
        // With mobility off, the first content is EntregaInsFragment, not the MapsFragment shown
        // when mobility is on.
        assertTrue(conteudo(nav) instanceof EntregaInsFragment);

        int[] itens = {R.id.nav_historico, R.id.nav_devolucao, R.id.nav_entrega_pedidos, R.id.nav_venda, R.id.nav_parceria,
                R.id.nav_forma_pagamento, R.id.nav_alterar_cadastro, R.id.nav_alterar_senha, R.id.nav_config};
        Class<?>[] telas = {HistoricoActivity.class, DevolucaoTabActivity.class, EntregaPedidosTabActivity.class,
                VendaTabActivity.class, ParceriaTabActivity.class, FormaPagamentoActivity.class, CadastroUpdActivity.class,
                AlterarSenhaActivity.class, ConfigActivity.class};
        // itens and telas pair up by index. Emptying the queue first means each
        // getNextStartedActivity returns the screen the item just opened.
        shadowOf(nav).clearNextStartedActivities();
        for (int i = 0; i < itens.length; i++) {
            nav.onNavigationItemSelected(menu.findItem(itens[i]));
            assertEquals(telas[i].getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        }
        // The map item swaps the fragment instead of starting an activity, and idling the looper
        // lets that fragment transaction run.
        nav.onNavigationItemSelected(menu.findItem(R.id.nav_mapa));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conteudo(nav) instanceof MapsFragment);

        // Logout first asks for confirmation in a platform AlertDialog. Its positive button logs
        // out, and idling lets the logout finish before LoginActivity and the removed USUARIO_ID
        // are checked.
        nav.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));
    }
}
