/*
 * Feeds push payloads straight into MyFirebaseMessagingService.onMessageReceived and observes the
 * effects. It watches local broadcasts caught by the receiver registered in preparar,
 * notifications in the NotificationManager, started activities, written preferences and records on
 * the server from StandInServer. Each payload is JSON with Identificador, UsuarioID and Objeto,
 * placed under the data key message. onNewToken is also called directly to see where the token is
 * stored and when it reaches the server.
 */
package br.com.wellaren.cluberlibrary.fcm;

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
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import standin.StandInServer;

/** Push messages as FCM hands them in: broadcast to the open screen, notification, screen opened; the token's upload. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Actions of the received local broadcasts, in order of arrival.
     */
    private final List<String> recebidos = new ArrayList<>();
    private MyFirebaseMessagingService servico;
    private SharedPreferences prefs;

    @Before
    public void preparar() {
        // Starts the server the service talks to; the preferences then get logged-in user 1, which
        // each push's UsuarioID is compared against.
        StandInServer.start();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(AppHost.app());
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        servico = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        IntentFilter filtro = new IntentFilter();
        // Only these four actions are recorded; any other broadcast leaves recebidos unchanged.
        for (String a : new String[]{"ACTION_SOLICITANDO_CLOSE", "ACTION_ATUALIZAR_USUARIO", "ACTION_LOGOUT", "ACTION_CHAT_MENSAGEM"}) filtro.addAction(a);
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recebidos.add(intent.getAction());
            }
        }, filtro);
    }

    private void push(String identificador, long usuarioId, String objeto) {
        String json = "{\"Identificador\":\"" + identificador + "\",\"UsuarioID\":" + usuarioId + ",\"Objeto\":" + objeto + "}";
        servico.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", json)).build());
        // LocalBroadcastManager delivers on the main looper, so idling it runs the receivers
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notificacoes() {
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aceiteNotificaEAvisaATela_soParaOProprioUsuario() {
        // A push for user 2 is ignored entirely while user 1 is logged in.
        push("A", 2, "{}");
        assertTrue(recebidos.isEmpty());
        assertTrue(notificacoes().isEmpty());

        push("A", 1, "{\"objSolicitacao\":{\"SolicitacaoID\":7}}");
        assertEquals(Collections.singletonList("ACTION_SOLICITANDO_CLOSE"), recebidos);
        Notification n = notificacoes().get(0);
        // The notification goes to the library's default channel, with the accepted-ride title.
        assertEquals(ClUber.Defaults.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals(AppHost.app().getString(R.string.msg_notification_viagem_aceita_titulo),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void saldoGuardadoELogoutApagaSessao() {
        // The balance arrives as a bare number in Objeto and is stored as a float.
        push("AS", 1, "7.5");
        assertEquals(7.5f, prefs.getFloat("SALDO", 0), 0.001);
        push("UL", 0, "null");
        // The logout push, sent with UsuarioID 0, clears the stored user id; across both pushes
        // exactly one notification is posted.
        assertEquals(0, prefs.getLong("USUARIO_ID", 0));
        assertEquals(List.of("ACTION_ATUALIZAR_USUARIO", "ACTION_LOGOUT"), recebidos);
        assertEquals(1, notificacoes().size());
    }

    @Test
    public void mensagemDeChatAbreOChatEAvisaOServidor() {
        prefs.edit().putLong("ATIVO_SOLICITACAO_ID", 504).commit();
        // Request 504 is marked active and the chat is marked as not on screen when the push
        // arrives.
        ChatActivity.mResume = false;
        push("MCN", 0, "{\"MensagemChatID\":501,\"SolicitacaoID\":504,\"PrestadorID\":4,\"TipoSolicitacao\":1}");
        Intent chat = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(504, chat.getLongExtra("EXTRA_SOLICITACAO_ID", 0));
        assertEquals(ChatActivity.CHAT, chat.getIntExtra(ChatActivity.EXTRA_CHAT_TIPO, -1));
        // The server must record that message 501 was received; AppHost.esperar waits for that,
        // and its result must be true.
        assertTrue(AppHost.esperar(() -> mensagem501().has("DataHoraRecebeu")));
    }

    @Test
    public void tokenGuardadoAteOLoginEEnviadoDepois() {
        // With no user logged in, the new token is only kept in FCM_ID.
        prefs.edit().remove("USUARIO_ID").commit();
        servico.onNewToken("token-antes");
        assertTrue(AppHost.esperar(() -> "token-antes".equals(prefs.getString("FCM_ID", null))));

        prefs.edit().putLong("USUARIO_ID", 1).commit();
        servico.onNewToken("token-depois");
        assertTrue(AppHost.esperar(() -> "token-depois".equals(prefs.getString("FCM_ID", null))));
        // After login, the new token is both stored and written to fcmID in the first Cliente
        // record.
        assertEquals("token-depois", StandInServer.start().state().root().getAsJsonArray("Cliente").get(0).getAsJsonObject().get("fcmID").getAsString());
    }

    private static JsonObject mensagem501() {
        // Scans the server's MensagemChat records for id 501 and fails the test if it is absent.
        for (JsonElement e : StandInServer.start().state().root().getAsJsonArray("MensagemChat")) {
            if (e.getAsJsonObject().get("MensagemChatID").getAsLong() == 501) return e.getAsJsonObject();
        }
        throw new AssertionError();
    }
}
