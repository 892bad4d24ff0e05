package br.com.wellaren.cluberlibrary.service;

import android.app.IntentService;
import android.content.Intent;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.Request;

import java.util.HashMap;

/**
 * Tells the server that the client received a chat message pushed by FCM (MCN), so the message
 * gets its DataHoraRecebeu whether or not the chat is open. The answer is ignored.
 */
public class RecebeuMensagemChatService extends IntentService {

    private static String TAG = RecebeuMensagemChatService.class.getSimpleName();

    public RecebeuMensagemChatService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MensagemChat mensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
        if (mensagemChat == null)
            return;

        String url = getString(R.string.server_url_webservices) + "MensagemChat/RecebeuMensagem?mensagemChatID=" + mensagemChat.getMensagemChatID();
        VolleyController.getInstance(getApplicationContext())
                .synchronousRequest(Request.Method.POST, url, new HashMap<String, String>(), "MENSAGEM_CHAT_RECEBEU");
    }
}
