package br.com.wellaren.cluberlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import standin.StandInServer;

/** Background services: configs stored (and retried until they give up), the unread alerts' notification. */
@RunWith(RobolectricTestRunner.class)
public class ServicosTest {

    private final List<Intent> config = new ArrayList<>();
    private int alertas;
    private SharedPreferences prefs;
    private JsonObject raiz;

    @Before
    public void preparar() {
        raiz = StandInServer.start().state().root();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(AppHost.app());
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                config.add(intent);
            }
        }, new IntentFilter("ACTION_CONFIG_SISTEMA"));
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alertas++;
            }
        }, new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
    }

    @Test
    public void configuracoesGuardadasOuAvisoDeFalhaAposAsTentativas() {
        AppHost.app().startService(new Intent(AppHost.app(), ConfigSistemaService.class));
        AppHost.app().startService(new Intent(AppHost.app(), ConfigMapsApiService.class));
        assertTrue(AppHost.esperar(() -> config.size() == 1 && prefs.contains("GOOGLE_WEBSERVICES_API_KEY")));
        assertTrue(config.get(0).getBooleanExtra(ConfigSistemaService.EXTRA_OK, false));
        assertEquals(7, prefs.getInt("TS_GPS", 0));
        assertEquals("standin-google-key", CryptoSecurity.decrypt(prefs.getString("GOOGLE_WEBSERVICES_API_KEY", null)));

        JsonElement salvo = raiz.remove("ConfigSistema");
        try {
            AppHost.app().startService(new Intent(AppHost.app(), ConfigSistemaService.class));
            assertTrue(AppHost.esperar(() -> config.size() == 2));
            assertEquals(false, config.get(1).getBooleanExtra(ConfigSistemaService.EXTRA_OK, true));
        } finally {
            raiz.add("ConfigSistema", salvo);
        }
    }

    @Test
    public void alertaNotificaSoQuandoOsNaoLidosCrescem() {
        int naoLidos = contarNaoLidos();
        prefs.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", naoLidos).commit();
        Intent refresh = new Intent().putExtra(AlertaNotificacaoIndicadorService.EXTRA_REFRESH, true);
        AlertaNotificacaoIndicadorService servico = Robolectric.buildService(AlertaNotificacaoIndicadorService.class).create().get();
        servico.onHandleWork(refresh);
        assertTrue(AppHost.esperar(() -> alertas == 1));
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        JsonObject novo = new JsonObject();
        novo.addProperty("AlertaNotificacaoID", 9001);
        novo.addProperty("UsuarioID", 1);
        novo.addProperty("TipoClientePrestadorID", 1);
        novo.addProperty("Titulo", "Novo aviso");
        novo.addProperty("Mensagem", "Teste");
        novo.addProperty("DataHora", "2024-07-01T10:00:00");
        novo.addProperty("Lido", false);
        raiz.getAsJsonArray("AlertaNotificacao").add(novo);
        try {
            servico.onHandleWork(refresh);
            assertTrue(AppHost.esperar(() -> prefs.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0) == naoLidos + 1));
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(AppHost.app().getString(R.string.msg_notification_alerta_notificacao_titulo),
                    n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        } finally {
            raiz.getAsJsonArray("AlertaNotificacao").remove(novo);
        }
    }

    private int contarNaoLidos() {
        int n = 0;
        for (JsonElement e : raiz.getAsJsonArray("AlertaNotificacao")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("UsuarioID").getAsLong() == 1 && !a.get("Lido").getAsBoolean()) n++;
        }
        return n;
    }
}
