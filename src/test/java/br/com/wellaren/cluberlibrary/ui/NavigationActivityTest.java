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

    @Before
    public void setUp() {
        StandInServer.start();
    }

    private static void config(boolean mobilidade, boolean entrega, boolean venda, boolean parceria) {
        Clientes.prefs().edit().putBoolean("LIBERA_UTILIZA_MOBILIDADE", mobilidade).putBoolean("LIBERA_UTILIZA_ENTREGA", entrega)
                .putBoolean("UTILIZA_SERVICO_VENDA", venda).putBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", parceria)
                .putBoolean("UTILIZA_ITENS_PERDIDOS", true).commit();
    }

    private static Activity abrir() {
        return AppHost.abrir(new Intent(AppHost.app(), NavigationActivity.class));
    }

    private static Intent proxima(Activity activity) {
        assertTrue(AppHost.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Menu menu(Activity nav) {
        return ((NavigationView) nav.findViewById(R.id.nav_view)).getMenu();
    }

    private static Fragment conteudo(Activity nav) {
        return ((FragmentActivity) nav).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void mainScreenRefreshesTheClientReportsTheVersionAndGeocodesTheFirstFix() {
        JsonObject cliente = Clientes.novo(true, true);
        Clientes.entrar(cliente);
        config(true, true, true, true);
        AppHost.dispositivo(-23.5513, -46.6343);
        Activity nav = abrir();
        View banner = nav.findViewById(R.id.navigation_banner);
        assertTrue(AppHost.esperar(() -> banner.getVisibility() == View.VISIBLE && cliente.get("CidadeID").getAsLong() == 1
                && cliente.has("Versao")));

        View header = ((NavigationView) nav.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(cliente.get("ClienteNome").getAsString(), ((TextView) header.findViewById(R.id.nav_header_nome)).getText().toString());
        assertEquals(nav.getString(R.string.nota, 4.5f), ((TextView) header.findViewById(R.id.nav_header_nota)).getText().toString());
        assertEquals(nav.getString(R.string.valor, nav.getString(R.string.moeda), 12.5),
                ((TextView) header.findViewById(R.id.nav_header_saldo)).getText().toString());
        assertEquals("São Paulo: 10% de desconto nas viagens de domingo.",
                ((TextView) nav.findViewById(R.id.navigation_banner_text)).getText().toString());
        assertEquals("-23.5513", Clientes.prefs().getString("LATITUDE", null));
        assertEquals(1, Clientes.prefs().getLong("CIDADE_ID", 0));
        assertEquals("5.1.0", cliente.get("Versao").getAsString());
        assertTrue(menu(nav).findItem(R.id.nav_menu_group_mobilidade).isVisible());
        assertTrue(conteudo(nav) instanceof MapsFragment);
    }

    @Test
    public void sessionOfAnUnknownClientOrOfAnotherDeviceLogsOut() {
        Clientes.prefs().edit().putLong("USUARIO_ID", 999999).commit();
        Intent login = proxima(abrir());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AppHost.app().getString(R.string.msg_usuario_not_found), login.getStringExtra(LoginActivity.EXTRA_MESSAGE));
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));

        JsonObject cliente = Clientes.novo(true, true);
        cliente.addProperty("fcmID", "aparelho-b");
        Clientes.entrar(cliente);
        Clientes.prefs().edit().putString("FCM_ID", "aparelho-a").commit();
        login = proxima(abrir());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AppHost.app().getString(R.string.msg_usuario_conectou_outro_dispositivo), login.getStringExtra(LoginActivity.EXTRA_MESSAGE));
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));
    }

    @Test
    public void drawerFollowsTheConfigOpensEachScreenAndLogsOut() {
        Clientes.entrar(Clientes.novo(true, true));
        config(false, true, false, true);
        NavigationActivity nav = (NavigationActivity) abrir();
        Menu menu = menu(nav);
        assertFalse(menu.findItem(R.id.nav_menu_group_mobilidade).isVisible());
        assertTrue(menu.findItem(R.id.nav_menu_group_entrega).isVisible());
        assertTrue(menu.findItem(R.id.nav_menu_group_geral).isVisible());
        assertFalse(menu.findItem(R.id.nav_venda).isVisible());
        assertTrue(menu.findItem(R.id.nav_parceria).isVisible());
        assertTrue(conteudo(nav) instanceof EntregaInsFragment);

        int[] itens = {R.id.nav_historico, R.id.nav_devolucao, R.id.nav_entrega_pedidos, R.id.nav_venda, R.id.nav_parceria,
                R.id.nav_forma_pagamento, R.id.nav_alterar_cadastro, R.id.nav_alterar_senha, R.id.nav_config};
        Class<?>[] telas = {HistoricoActivity.class, DevolucaoTabActivity.class, EntregaPedidosTabActivity.class,
                VendaTabActivity.class, ParceriaTabActivity.class, FormaPagamentoActivity.class, CadastroUpdActivity.class,
                AlterarSenhaActivity.class, ConfigActivity.class};
        shadowOf(nav).clearNextStartedActivities();
        for (int i = 0; i < itens.length; i++) {
            nav.onNavigationItemSelected(menu.findItem(itens[i]));
            assertEquals(telas[i].getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        }
        nav.onNavigationItemSelected(menu.findItem(R.id.nav_mapa));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conteudo(nav) instanceof MapsFragment);

        nav.onNavigationItemSelected(menu.findItem(R.id.nav_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Clientes.prefs().contains("USUARIO_ID"));
    }
}
