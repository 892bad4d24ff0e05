/*
 * Receives Firebase Cloud Messaging callbacks and turns each data push into effects inside the
 * app: local broadcasts to open screens, writes to the app's shared preferences, service starts
 * and a system notification. onNewToken passes a new registration token to AtualizarFcmService.
 * onMessageReceived hands the "message" entry of the data payload, a JSON string, to handleNow.
 * handleNow drops messages meant for another user, picks a branch by the case-insensitive
 * "Identificador" code and deserializes the "Objeto" field with a Gson that reads dates from digit
 * strings. Branches only set local values for the notification, and one call at the end shows it
 * when a branch asked for one.
 */
package br.com.wellaren.cluberlibrary.fcm;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.service.AtualizarFcmService;
import br.com.wellaren.cluberlibrary.service.RecebeuMensagemChatService;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.VendaDetalheActivity;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps no per-message state of its own. Every decision comes from the incoming JSON, the app's
 * shared preferences and the static mResume flags that activities expose.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Runs when Firebase issues or rotates the device token. The token is not stored here; it is
     * only forwarded so the server side can be updated.
     */
    @Override
    public void onNewToken(String token) {
        LogUtil.w(TAG, "Refreshed token: " + token);

        // Starting the service is wrapped in its own try, so a failure to start it is only printed
        // and this callback is not retried.
        processToken(token);
    }

    /**
     * Only the data payload drives app behaviour. A notification payload is logged and otherwise
     * ignored, so the server must put everything this handler needs into data.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtil.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.d(TAG, "Message data payload: " + remoteMessage.getData());

            // The whole message lives under the "message" key. When the map has other keys but not
            // that one, null is passed on, and handleNow's catch-all swallows the resulting
            // failure.
            handleNow(remoteMessage.getData().get("message"));
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogUtil.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Hands the token to AtualizarFcmService through the "EXTRA_TOKEN" extra. Any exception from
     * startService is printed and the token is dropped for this call.
     */
    private void processToken(String token) {
        try {
            Intent it = new Intent(MyFirebaseMessagingService.this, AtualizarFcmService.class);
            it.putExtra("EXTRA_TOKEN", token);
            startService(it);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses one pushed JSON message and reacts by its "Identificador" code. Every exception,
     * whether a missing key, a bad number, a Gson error or a null deserialized object, lands in
     * the single catch at the end, so a malformed message is silently skipped and no notification
     * is shown for it.
     */
    private void handleNow(String message) {
        LogUtil.d(TAG, "Short lived task is done.");

        try {
            // Notification defaults. A branch that sets sendNotification but nothing else, as "AL"
            // does, shows the app name as title, a null text and no tap intent.
            boolean sendNotification = false;

            // Default id shared by most notifications. Follow-up and sale-chat messages switch to
            // their own ids so they don't reuse this one.
            int notificationId = Constantes.NOTIFICATION_ID;
            String notificationTitle = getString(R.string.app_name);
            String notificationText = null;
            boolean notificationAutoCancel = false;
            Intent notificationIntent = null;

            // The logged-in user's ID, or 0 when none is stored. It is compared against the
            // message's target user below.
            SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

            JSONObject jsonMessage = new JSONObject(message);
            // getString throws when "Identificador" is missing, which aborts the whole message
            // through the outer catch.
            String identificador = jsonMessage.getString("Identificador");
            int sequencia = jsonMessage.optInt("Sequencia", 1);
            // optLong yields 0 when "UsuarioID" is absent, so a message without a target user
            // counts as addressed to everyone.
            long usuarioIdDestino = jsonMessage.optLong("UsuarioID", 0);

                // Accepts broadcasts (0 or -1) and messages for the stored user. Example: stored
                // user 42 and UsuarioID 17 skip every branch and send no notification; UsuarioID
                // 42, 0 or -1 go on.
                if(usuarioIdDestino == 0 || usuarioIdDestino == usuarioId || usuarioIdDestino == -1) {
                    // A fresh Gson is built per message. The Date adapter applies to every
                    // java.util.Date field of whichever class is deserialized from "Objeto".
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(java.util.Date.class, new JsonDeserializer<Date>() {
                        // Turns any date token into a Date by keeping only its digits as epoch
                        // milliseconds, then shifting by the device's time zone offset.
                        @Override
                        public Date deserialize(JsonElement elemento, Type tipo, JsonDeserializationContext ctx)
                                throws JsonParseException {
                            // Mantem apenas os digitos (milissegundos)
                            String texto = elemento.getAsString();
                            // Drops every non-digit character, including a minus sign, so "12-34"
                            // becomes "1234". A token with no digits leaves an empty string,
                            // Long.parseLong throws, and the message is abandoned by the outer
                            // catch.
                            StringBuilder sb = new StringBuilder();
                            for(int i=0; i<texto.length(); i++) {
                                String caractere = texto.substring(i, i+1);
                                if(caractere.matches("[^0-9]"))
                                    continue;

                                sb.append(caractere);
                            }
                            texto = sb.toString();

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(Long.parseLong(texto));
                            // Subtracts the default zone's offset at that instant. Example: in a
                            // zone at UTC-3 the offset is -10800000, multiplied by -1 it adds
                            // three hours to the parsed time.
                            calendar.add(Calendar.MILLISECOND, calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) * (-1));

                            return calendar.getTime();
                        }
                    });
                    Gson gson = gsonBuilder.create();

                    // These codes all carry a SolicitacaoCliente in "Objeto", so it is parsed once
                    // here before the per-code branches.
                    if (identificador.equalsIgnoreCase("A")
                            || identificador.equalsIgnoreCase("P")
                            || identificador.equalsIgnoreCase("E")
                            || identificador.equalsIgnoreCase("C")
                            || identificador.equalsIgnoreCase("DC")
                            || identificador.equalsIgnoreCase("VC")
                            || identificador.equalsIgnoreCase("AT")
                            || identificador.equalsIgnoreCase("AP")) {
                        // "Objeto" is read as a string and then parsed again by Gson, so it must
                        // hold the object's JSON text.
                        SolicitacaoCliente solicitacaoCliente = gson.fromJson(jsonMessage.getString("Objeto"), SolicitacaoCliente.class);

                        // Accepted request: the broadcast closes the waiting screen. The
                        // notification has no tap intent.
                        if (identificador.equalsIgnoreCase("A")) {
                            // Aceitou a solicitacao
                            // Servico foi confirmado.
                            Intent it = new Intent("ACTION_SOLICITANDO_CLOSE");
                            it.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_viagem_aceita_titulo);
                            notificationText = getString(R.string.msg_notification_viagem_aceita_texto);
                        } else if (identificador.equalsIgnoreCase("C")) {
                            // Servico concluido (abre a avaliacao).
                            Intent it = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                            it.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_viagem_concluida_titulo);
                            notificationText = getString(R.string.msg_notification_viagem_concluida_texto);

                            notificationIntent = new Intent(MyFirebaseMessagingService.this, SolicitacaoDetalheActivity.class);
                            // CLEAR_TOP reuses an existing instance on the back stack instead of
                            // stacking another copy of the detail screen.
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notificationIntent.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            notificationIntent.putExtra("Avaliar", true);
                        } else if (identificador.equalsIgnoreCase("E")) {
                            // Atualiza a solicitacao na activity.
                            Intent it = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                            it.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                        } else if (identificador.equalsIgnoreCase("DC")) {
                            // Devolucao concluida (abre a avaliacao).
                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_devolucao_concluida_titulo);
                            notificationText = getString(R.string.msg_notification_devolucao_concluida_texto);

                            notificationIntent = new Intent(MyFirebaseMessagingService.this, DevolucaoDetalheActivity.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notificationIntent.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            notificationIntent.putExtra("Avaliar", true);
                        } else if (identificador.equalsIgnoreCase("VC")) {
                            // Venda concluida (abre a avaliacao).
                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_venda_concluida_titulo);
                            notificationText = getString(R.string.msg_notification_venda_concluida_texto);

                            notificationIntent = new Intent(MyFirebaseMessagingService.this, VendaDetalheActivity.class);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notificationIntent.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            notificationIntent.putExtra("Avaliar", true);
                        } else if (identificador.equalsIgnoreCase("AT")) {
                            // Route changed. The notification is shown in every case, but the
                            // screen is updated only under the check below.
                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_trajeto_alterado_titulo);
                            notificationText = getString(R.string.msg_notification_trajeto_alterado_texto);

                            long solicitacaoID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                            int ativoTrajetoAlterado = sharedPreferences.getInt("ATIVO_TRAJETO_ALTERADO", 0);

                            Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
                            // The broadcast fires only for the active request and only when its
                            // route-change counter grew. Example: stored 2 and incoming 3 store 3
                            // and broadcast; a repeated 3 fails 3 > 3 and only notifies. If no
                            // request is active, the stored ID is 0 and this never matches a real
                            // request.
                            if (solicitacaoID == solicitacao.getSolicitacaoID()
                                    && solicitacao.getTrajetoAlterado() > ativoTrajetoAlterado) {
                                // commit writes synchronously before the broadcast, so listeners
                                // reading the preference see the new counter.
                                sharedPreferences.edit().putInt("ATIVO_TRAJETO_ALTERADO",
                                        solicitacao.getTrajetoAlterado()).commit();

                                Intent it = new Intent("ACTION_ATUALIZAR_SOLICITACAO_TRAJETO_ALTERADO");
                                it.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                            }
                        } else if (identificador.equalsIgnoreCase("AP")) {
                            Intent it = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                            it.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacaoCliente);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                        }
                    } else if (identificador.equalsIgnoreCase("CA")) {
                        Solicitacao solicitacao = gson.fromJson(jsonMessage.getString("Objeto"), Solicitacao.class);

                        long solicitacaoAtivaID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                        if(solicitacaoAtivaID == solicitacao.getSolicitacaoID()) {
                            // Viagem foi Cancelada.
                            long statusSolicitacaoID = solicitacao.getStatusSolicitacaoID();

                            Intent it = new Intent("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
                            it.putExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, statusSolicitacaoID);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                            sendNotification = true;
                            notificationTitle = getString(R.string.msg_notification_viagem_cancelada_titulo);
                            // The text depends on who cancelled: the driver's status constant
                            // picks the provider message, and any other status gets the
                            // administrator message.
                            notificationText = getString(statusSolicitacaoID == Constantes.Status.SOLICITACAO_CANCELADO_MOTORISTA ? R.string.msg_notification_viagem_cancelada_texto_prestador : R.string.msg_notification_viagem_cancelada_texto_adm);
                        }
                    } else if (identificador.equalsIgnoreCase("AV")) {
                        sendNotification = true;
                        notificationTitle = getString(R.string.msg_notification_viagem_avisar_chegada_titulo);
                        notificationText = getString(R.string.msg_notification_viagem_avisar_chegada_texto);

                        notificationIntent = new Intent(MyFirebaseMessagingService.this, NavigationActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (identificador.equalsIgnoreCase("DI")) {
                        sendNotification = true;

                        long solicitacaoId = jsonMessage.getLong("Objeto");
                        notificationTitle = getString(R.string.msg_notification_devolucao_iniciada_titulo);
                        notificationText = getString(R.string.msg_notification_devolucao_iniciada_texto);

                        notificationIntent = new Intent(MyFirebaseMessagingService.this, DevolucaoDetalheActivity.class);
                        notificationIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (identificador.equalsIgnoreCase("VI")) {
                        sendNotification = true;

                        long solicitacaoId = jsonMessage.getLong("Objeto");
                        notificationTitle = getString(R.string.msg_notification_venda_iniciada_titulo);
                        notificationText = getString(R.string.msg_notification_venda_iniciada_texto);

                        notificationIntent = new Intent(MyFirebaseMessagingService.this, VendaDetalheActivity.class);
                        notificationIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (identificador.equalsIgnoreCase("FU")) {
                        // Devolucao
                        FollowUpObjetos followUpObjetos = gson.fromJson(jsonMessage.getString("Objeto"), FollowUpObjetos.class);
                        // Se devolucao estiver aberta.
                        if (DevolucaoDetalheActivity.mResume) {
                            Intent it = new Intent("ACTION_FOLLOW_UP");
                            it.putExtra(FollowUpObjetos.EXTRA_KEY, followUpObjetos);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                        } else {
                            notificationId = Constantes.NOTIFICATION_ID_FOLLOW_UP;
                            sendNotification = true;

                            long solicitacaoId = followUpObjetos.getSolicitacaoID();
                            notificationTitle = getString(R.string.msg_notification_devolucao_follow_up_titulo);
                            notificationText = getString(R.string.msg_notification_devolucao_follow_up_texto);

                            notificationIntent = new Intent(MyFirebaseMessagingService.this, DevolucaoDetalheActivity.class);
                            notificationIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                    } else if (identificador.equalsIgnoreCase("MCN")) {
                        // Servico.
                        MensagemChat mensagemChat = gson.fromJson(jsonMessage.getString("Objeto"), MensagemChat.class);

                        long solicitacaoID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

                        if ((mensagemChat.getTipoSolicitacao() == Constantes.Tipos.SOLICITACAO_MOBILIDADE
                                && solicitacaoID == mensagemChat.getSolicitacaoID())
                                || mensagemChat.getTipoSolicitacao() == Constantes.Tipos.SOLICITACAO_ENTREGA) {
                            // RecebeuMensagemChatService is started for every accepted message,
                            // whether or not the chat screen is open.
                            Intent it = new Intent(MyFirebaseMessagingService.this, RecebeuMensagemChatService.class);
                            it.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);
                            startService(it);

                            if (ChatActivity.mResume) {
                                it = new Intent("ACTION_CHAT_MENSAGEM");
                                it.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);
                                // The chat type extra prefers the provider: a positive PrestadorID
                                // gives CHAT, otherwise a positive AdministradorID gives CHAT_ADM,
                                // and with neither no type extra is added.
                                if (mensagemChat.getPrestadorID() != null
                                        && mensagemChat.getPrestadorID() > 0)
                                    it.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT);
                                else if (mensagemChat.getAdministradorID() != null
                                        && mensagemChat.getAdministradorID() > 0)
                                    it.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT_ADM);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                            } else {
                                // With the chat closed, no notification is posted; the chat
                                // activity is launched directly instead. FLAG_ACTIVITY_NEW_TASK is
                                // required because it is started from a Service context, not an
                                // activity.
                                notificationIntent = new Intent(MyFirebaseMessagingService.this, ChatActivity.class);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notificationIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, mensagemChat.getSolicitacaoID());
                                notificationIntent.putExtra("EXTRA_DESTINO_ID", mensagemChat.getDestinoID());
                                notificationIntent.putExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, mensagemChat.getTipoSolicitacao());
                                notificationIntent.putExtra(ChatActivity.EXTRA_TOCAR, true);
                                if (mensagemChat.getPrestadorID() != null
                                        && mensagemChat.getPrestadorID() > 0)
                                    notificationIntent.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT);
                                else if (mensagemChat.getAdministradorID() != null
                                        && mensagemChat.getAdministradorID() > 0)
                                    notificationIntent.putExtra("EXTRA_CHAT_TIPO", ChatActivity.CHAT_ADM);

                                startActivity(notificationIntent);
                            }
                        }
                    } else if (identificador.equalsIgnoreCase("MCV")) {
                        // Venda.
                        MensagemChat mensagemChat = gson.fromJson(jsonMessage.getString("Objeto"), MensagemChat.class);

                        Intent it = new Intent("ACTION_CHAT_MENSAGEM_VENDA");
                        it.putExtra(MensagemChat.EXTRA_KEY, mensagemChat);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                        if (VendaDetalheActivity.mResume) {
                            // Tela aberta. Nao precisa fazer nada.
                        } else {
                            // Notified only when VendaDetalheActivity is not in the
                            // foreground.
                            notificationId = Constantes.NOTIFICATION_ID_CHAT_VENDA;
                            sendNotification = true;

                            notificationTitle = getString(R.string.msg_notification_venda_mensagem_chat_titulo);
                            notificationText = getString(R.string.msg_notification_venda_mensagem_chat_texto);

                            notificationIntent = new Intent(MyFirebaseMessagingService.this, VendaDetalheActivity.class);
                            notificationIntent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, mensagemChat.getSolicitacaoID());
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                    } else if (identificador.equalsIgnoreCase("UL")) {
                        // logout usuario;
                        Cliente.logout(getApplicationContext());

                        Intent it = new Intent("ACTION_LOGOUT");
                        it.putExtra("EXTRA_MESSAGE", getString(R.string.msg_notification_usuario_logout_texto));
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                        sendNotification = true;

                        notificationTitle = getString(R.string.msg_notification_usuario_logout_titulo);
                        notificationText = getString(R.string.msg_notification_usuario_logout_texto);
                    } else if (identificador.equalsIgnoreCase("AL")) {
                        Intent it = new Intent(getApplicationContext(), AlertaNotificacaoIndicadorService.class);
                        it.putExtra("EXTRA_REFRESH", true);
                        AlertaNotificacaoIndicadorService.enqueueWork(getApplicationContext(), it);

                        sendNotification = true;
                    } else if (identificador.equalsIgnoreCase("AS")) {
                        double saldo = jsonMessage.optDouble("Objeto");

                        sharedPreferences.edit().putFloat("SALDO", (float) saldo).commit();

                        Intent it = new Intent("ACTION_ATUALIZAR_USUARIO");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                    } else if (identificador.equalsIgnoreCase("CS")) {
                        ConfigSistema configSistema = gson.fromJson(jsonMessage.getString("Objeto"), ConfigSistema.class);

                        configSistema.saveConfig(getApplicationContext(), false);

                        Intent it = new Intent("ACTION_CONFIG_SISTEMA");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);
                    } else if (identificador.equalsIgnoreCase("36")) {
                        Pix pix = gson.fromJson(jsonMessage.getString("Objeto"), Pix.class);

                        Intent it = new Intent("ACTION_ATUALIZAR_PIX");
                        it.putExtra(Pix.EXTRA_KEY, pix);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(it);

                        String title = jsonMessage.optString("Titulo");
                        String texto = jsonMessage.optString("Texto");

                        notificationTitle = title;
                        notificationText = texto;

                        sendNotification = true;
                    }
                }

            // The one place a notification is shown, after every branch has set its values. The
            // intent may still be null for branches that set none, and the id is the default
            // unless a branch replaced it.
            if (sendNotification) {
                NotificationUtil.sendNotification(this, notificationId,
                        R.drawable.ic_notification, notificationTitle, notificationText, notificationAutoCancel, notificationIntent);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
