/*
 * Robolectric tests of ChatActivity against StandInServer's data for client 4: ride 504, which is
 * under way, and ride 501, which has ended. They cover sending and receiving with the driver, with
 * sound or vibration, and a central message received through RecebeuMensagemChatService. They also
 * cover a central broadcast while the chat is stopped, quick-reply create, use, change and delete
 * through MensagemChatTemplateActivity, and a read-only ended ride. setUp logs in client 4, raises
 * the ring volume and registers chat_sound with ShadowMediaPlayer. The helpers open screens and
 * wait for them, read the server's MensagemChat and MensagemChatTemplate arrays, and turn JSON
 * into MensagemChat.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.AfterRideEndpoints;
import standin.StandInServer;

/** The chat of seed client 4's ride under way (504, driver Paula Reis) and its quick replies. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        AppHost.semRespostasAnteriores();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        // Stores client 4 as logged in; every test opens that client's rides.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putLong("USUARIO_ID", 4).commit();
        // the phone rings aloud (Robolectric starts with the ring volume at 0)
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Builds the same android.resource Uri for the raw chat sound that the player will be
        // given.
        Uri som = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.chat_sound);
        // ShadowMediaPlayer needs each data source registered before use. This gives the sound an
        // 800 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, som), new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    @Test
    public void conversaComOMotoristaMostraEnviaERecebeComSom() throws Exception {
        ChatActivity activity = chat(new Intent(context, ChatActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 504L));
        RecyclerView conversa = activity.findViewById(R.id.chat_recyclerView);
        assertEquals("Paula Reis", texto(activity, R.id.app_bar_chat_titulo));
        // Row 0 is the driver's message already stored for ride 504.
        assertEquals("Olá, Pedro! Estou chegando ao ponto de embarque.", linha(conversa, 0));

        EditText campo = activity.findViewById(R.id.chat_text_mensagem);
        // The final "!" exists only to be deleted below; the sent text is later checked without
        // it.
        campo.setText("Estou de camiseta azul.!");
        // a character erased while text remains keeps the send button
        campo.getText().delete(campo.length() - 1, campo.length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_btn_enviar).getVisibility());
        activity.findViewById(R.id.chat_btn_enviar).performClick();
        // Two rows: the stored message plus the one just sent.
        await(() -> conversa.getAdapter().getItemCount() == 2);
        // The last element of the server's MensagemChat array is the message just posted.
        JsonObject enviada = ultimaMensagem();
        assertEquals("Estou de camiseta azul.", enviada.get("Mensagem").getAsString());
        assertEquals(Constantes.Tipos.ENTIDADE_CLIENTE, enviada.get("TipoEntidadeID").getAsInt());
        // The sent record carries 4, the USUARIO_ID stored in setUp, under PrestadorID.
        assertEquals(4, enviada.get("PrestadorID").getAsLong());

        // the driver answers; the FCM message (MCN) reaches the open chat as this broadcast
        MensagemChat resposta = mensagem(AfterRideEndpoints.mensagemDoPrestador(server.state(), 504, "Já te vi, estou encostando."));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CHAT_MENSAGEM")
                .putExtra(MensagemChat.EXTRA_KEY, resposta).putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT));
        // A third row means the broadcast message was appended to the open conversation.
        await(() -> conversa.getAdapter().getItemCount() == 3);
        assertEquals("Já te vi, estou encostando.", linha(conversa, 2));
        // Reads the activity's private mMediaPlayer by reflection to check that the sound started.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mMediaPlayer")).isPlaying());

        // with the phone on vibrate the next message vibrates instead
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // The same message is broadcast again, now with the ringer on vibrate.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CHAT_MENSAGEM")
                .putExtra(MensagemChat.EXTRA_KEY, resposta).putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT));
        // Runs the queued broadcast delivery before the vibrator is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((Vibrator) ReflectionHelpers.getField(activity, "mVibrator")).isVibrating());
    }

    @Test
    public void mensagemDaCentralConfirmaORecebimentoAbreOChatDaCentralComSomEPassaAoMotorista() throws Exception {
        // Stores a central message for ride 504 on the server and gives back its JSON.
        MensagemChat recebida = mensagem(AfterRideEndpoints.mensagemDoAdministrador(server.state(), 504, "Sua viagem está sendo acompanhada."));
        // as the push starts it: an IntentService, on its worker thread
        Robolectric.buildService(RecebeuMensagemChatService.class, new Intent(context, RecebeuMensagemChatService.class)
                .putExtra(MensagemChat.EXTRA_KEY, recebida)).create().startCommand(0, 1);
        // The service confirms receipt by setting DataHoraRecebeu on the server record.
        await(() -> ultimaMensagem().has("DataHoraRecebeu"));
        // Receipt alone must not mark the message as viewed.
        assertFalse(ultimaMensagem().has("DataHoraVisualizou"));

        // the chat is not open: the push starts it on the attendants' conversation, with the sound
        ChatActivity activity = chat(new Intent(context, ChatActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 504L)
                .putExtra("EXTRA_DESTINO_ID", 0L).putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, Constantes.Tipos.SOLICITACAO_MOBILIDADE)
                .putExtra(ChatActivity.EXTRA_TOCAR, true).putExtra(ChatActivity.EXTRA_CHAT_TIPO, ChatActivity.CHAT_ADM));
        // EXTRA_TOCAR makes the screen start the sound as it opens.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mMediaPlayer")).isPlaying());
        RecyclerView conversa = activity.findViewById(R.id.chat_recyclerView);
        assertEquals("Central de Atendimento", texto(activity, R.id.app_bar_chat_titulo));
        // The central conversation holds only the one message.
        assertEquals(1, conversa.getAdapter().getItemCount());
        assertEquals("Sua viagem está sendo acompanhada.", linha(conversa, 0));
        // Showing the conversation sets DataHoraVisualizou.
        assertTrue(ultimaMensagem().has("DataHoraVisualizou"));

        activity.findViewById(R.id.app_bar_chat_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, menu.getMenu().size());
        // Picks the CHAT option directly through the popup's listener, switching the screen to the
        // driver conversation.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(ChatActivity.CHAT));
        await(() -> "Paula Reis".equals(texto(activity, R.id.app_bar_chat_titulo)));
        // The list is looked up again after the switch rather than reusing the earlier reference.
        RecyclerView motorista = activity.findViewById(R.id.chat_recyclerView);
        assertEquals("Olá, Pedro! Estou chegando ao ponto de embarque.", linha(motorista, 0));
    }

    @Test
    public void mensagemDaCentralComOChatEmSegundoPlanoAbreAConversaDaCentralAoVoltar() throws Exception {
        // A controller is kept so the test can drive pause, stop and restart by hand.
        ActivityController<ChatActivity> tela = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context, ChatActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 504L)).setup();
        ChatActivity activity = tela.get();
        await(() -> "Paula Reis".equals(texto(activity, R.id.app_bar_chat_titulo)));
        // Puts the chat in the background while it shows the driver conversation.
        tela.pause().saveInstanceState(new Bundle()).stop();

        // the push of an attendant's message, as RecebeuMensagemChatService passes it on
        JsonObject push = new JsonObject();
        push.addProperty("SolicitacaoID", 504);
        // DestinoID 0 addresses the central conversation, matching EXTRA_DESTINO_ID 0 in the
        // previous test.
        push.addProperty("DestinoID", 0);
        push.addProperty("Mensagem", "Podemos ajudar?");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CHAT_MENSAGEM")
                .putExtra(MensagemChat.EXTRA_KEY, mensagem(push)).putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT_ADM));
        // Delivers the broadcast while the activity is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        tela.restart().resume();
        // Coming back to the foreground must switch the title to the central conversation.
        await(() -> "Central de Atendimento".equals(texto(activity, R.id.app_bar_chat_titulo)));
    }

    @Test
    public void respostaRapidaCriadaUsadaAlteradaEExcluida() throws Exception {
        ChatActivity activity = chat(new Intent(context, ChatActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 504L));
        activity.findViewById(R.id.chat_btn_lista).performClick();
        RecyclerView respostas = activity.findViewById(R.id.chat_recyclerView_msg_ch_tmp);
        // Waits for the adapter and its three rows: the stored replies plus the last row.
        await(() -> respostas.getAdapter() != null && respostas.getChildCount() == 3);
        assertEquals("Já estou no ponto de embarque.", linha(respostas, 0));

        // Tapping the third row opens the screen for a new reply; the test takes that pending
        // request.
        respostas.getChildAt(2).performClick();
        ShadowActivity.IntentForResult nova = shadowOf(activity).getNextStartedActivityForResult();
        // New replies created from this chat are aimed at the driver's entity type.
        assertEquals(Constantes.Tipos.ENTIDADE_PRESTADOR, nova.intent.getIntExtra(MensagemChatTemplateActivity.EXTRA_PARA_TIPO_ENTIDADE_ID, 0));
        Intent resultado = salvar(nova.intent, "Estou no portão 2.");
        long id = ((MensagemChatTemplate) resultado.getSerializableExtra(MensagemChatTemplate.EXTRA_KEY)).getMensagemChatTemplateID();
        // The saved template belongs to client 4 on the server.
        assertEquals(4, template(id).get("ClienteID").getAsLong());
        assertEquals(Constantes.Tipos.ENTIDADE_PRESTADOR, template(id).get("ParaTipoEntidadeID").getAsLong());
        shadowOf(activity).receiveResult(nova.intent, Activity.RESULT_OK, resultado);
        // The new reply is inserted at position 2, just before the row that was tapped, giving
        // four rows.
        await(() -> respostas.getChildCount() == 4);
        assertEquals("Estou no portão 2.", linha(respostas, 2));

        respostas.getChildAt(2).performClick();
        // Tapping a stored reply copies its text into the message field.
        assertEquals("Estou no portão 2.", texto(activity, R.id.chat_text_mensagem));

        ShadowActivity.IntentForResult alterar = menuDaResposta(respostas.getChildAt(2), R.id.menu_mensagem_chat_template_alterar);
        // The edit request carries the row's position, 2, so the result can replace that row.
        assertEquals(2, alterar.intent.getIntExtra(MensagemChatTemplateActivity.EXTRA_POSITION, -1));
        shadowOf(activity).receiveResult(alterar.intent, Activity.RESULT_OK, salvar(alterar.intent, "Estou no portão 3."));
        await(() -> "Estou no portão 3.".equals(linha(respostas, 2)));
        assertEquals("Estou no portão 3.", template(id).get("Mensagem").getAsString());

        menuDaResposta(respostas.getChildAt(2), R.id.menu_mensagem_chat_template_excluir);
        // After the deletion, the list is back to three rows.
        await(() -> respostas.getChildCount() == 3);
        // template returns null once the record is gone from the server.
        assertNull(template(id));
    }

    @Test
    public void chatDeViagemEncerradaNaoDeixaEscrever() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)
                .putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 501L).putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, Constantes.Tipos.SOLICITACAO_MOBILIDADE)).setup().get();
        View progresso = activity.findViewById(R.id.chat_progress);
        // Waits until the loading indicator is hidden, which means the ride's state has been read.
        await(() -> progresso != null && progresso.getVisibility() == View.GONE);
        assertFalse(activity.findViewById(R.id.chat_text_mensagem).isEnabled());
        // An ended ride leaves the field disabled and the message list without an adapter.
        assertNull(((RecyclerView) activity.findViewById(R.id.chat_recyclerView)).getAdapter());
    }

    /** Types the text in the quick-reply screen opened with that intent, saves it and returns what goes back. */
    private Intent salvar(Intent intent, String texto) throws InterruptedException {
        // Builds the template screen from the given intent, so it works for both create and edit
        // requests.
        MensagemChatTemplateActivity tela = Robolectric.buildActivity(MensagemChatTemplateActivity.class, intent).setup().get();
        EditText campo = tela.findViewById(R.id.mensagem_chat_template_edit_msg);
        campo.setText(texto);
        tela.findViewById(R.id.mensagem_chat_template_btn_ok).performClick();
        // The save finishes the screen asynchronously, so the test waits for isFinishing before
        // reading its result.
        await(tela::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        return shadowOf(tela).getResultIntent();
    }

    /** Long-presses a quick reply and picks an option of its menu. */
    private ShadowActivity.IntentForResult menuDaResposta(View linha, int opcao) {
        // The long press shows the reply's popup menu, taken as the latest one.
        linha.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(opcao));
        // The screen that started the request is taken from the row's own context.
        return shadowOf((Activity) linha.getContext()).getNextStartedActivityForResult();
    }

    private ChatActivity chat(Intent intent) throws InterruptedException {
        // Waits until the conversation shows at least one row, so callers can read row 0 at once.
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        await(() -> {
            RecyclerView conversa = activity.findViewById(R.id.chat_recyclerView);
            return conversa != null && conversa.getChildCount() > 0;
        });
        return activity;
    }

    private JsonObject ultimaMensagem() {
        JsonArray mensagens = server.state().root().getAsJsonArray("MensagemChat");
        // Takes the array's last element; an empty array would make the index -1 and throw.
        return mensagens.get(mensagens.size() - 1).getAsJsonObject();
    }

    private JsonObject template(long id) {
        // A linear scan by MensagemChatTemplateID that falls through to null when no record
        // matches.
        for (JsonElement e : server.state().root().getAsJsonArray("MensagemChatTemplate")) {
            if (e.getAsJsonObject().get("MensagemChatTemplateID").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static MensagemChat mensagem(JsonObject json) {
        // Dates are parsed by deleting every non-digit and reading the rest as milliseconds, so
        // "x123y" becomes 123. A minus sign is stripped too.
        return new GsonBuilder().registerTypeAdapter(java.util.Date.class, (com.google.gson.JsonDeserializer<java.util.Date>) (e, t, c) ->
                new java.util.Date(Long.parseLong(e.getAsString().replaceAll("\\D", "")))).create().fromJson(json, MensagemChat.class);
    }

    private static String linha(RecyclerView lista, int posicao) {
        // getChildAt indexes the laid-out child views, not adapter positions.
        View item = lista.getChildAt(posicao);
        TextView texto = item.findViewById(R.id.item_chat_mensagem);
        // Falls back to the quick-reply text view, so the same helper reads both the conversation
        // and the reply list.
        if (texto == null) texto = item.findViewById(R.id.item_mensagem_chat_template_mensagem);
        return texto.getText().toString();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) {
        // Fails the test with "timed out" when AppHost.esperar gives up before the condition
        // holds.
        assertTrue("timed out", AppHost.esperar(condition));
    }
}
