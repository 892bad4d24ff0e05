/*
 * Hosts one chat screen for a request, and optionally one delivery destination, swapping a
 * ChatFragment between the client/provider chat and the admin chat. onCreate reads ids and any
 * preloaded delivery objects from the Intent. carregarDados then either fetches the delivery
 * detail first or goes straight to the message-count request, whose answer decides whether the
 * admin chat is offered and which chat opens. A local broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, alerts on matching messages, switches chats when needed, and
 * closes the screen when its request is closed. Chat switches asked for after state is saved wait
 * in tabPendente until onResume.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.fragment.ChatFragment;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ChatActivity extends BaseActivity {
    private static String TAG = ChatActivity.class.getSimpleName();
    /**
     * Boolean Intent extra; when true, onCreate plays the alert as soon as the screen opens.
     */
    public static String EXTRA_TOCAR = "EXTRA_TOCAR";

    /**
     * Carries CHAT or CHAT_ADM; the same two values are used as popup menu item ids and as the
     * type passed to ChatFragment.newInstance.
     */
    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    public static final int CHAT = 0;
    public static final int CHAT_ADM = 1;

    private Activity activity;

    /**
     * Static, so it is shared by every instance: true from onResume until onPause.
     */
    public static boolean mResume;

    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /** The chat a message asked for while the screen was in the background, or -1. */
    private int tabPendente = -1;
    public boolean tocar = false;

    private TextView textNumeroPedido;

    private ProgressBar progressBar;
    private ViewGroup cardView;

    private SharedPreferences sharedPreferences;
    private long solicitacaoId;
    private int tipoSolicitacao;
    private long destinoId;

    /**
     * Both flags are recomputed by exibirTabs and read by the toolbar popup each time it is
     * opened, to decide which chats it lists.
     */
    public boolean flagExibeChatAdmin = false;
    public boolean flagExibeChatClientePrestador = false;

    private DestinoMercadoria objDestinoMercadoria;
    private SolicitacaoClienteEntrega objSolicitacaoClienteEntrega;
    /**
     * The chat to open first when the client/provider chat is allowed; a missing extra gives 0,
     * which is CHAT.
     */
    private int intentTipoChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_tab);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        // A missing extra gives 0 for the ids and null for the objects; destinoId 0 means the chat
        // is not tied to a destination.
        solicitacaoId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        destinoId = intent.getLongExtra("EXTRA_DESTINO_ID", 0);
        tipoSolicitacao = intent.getIntExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 0);
        intentTipoChat = intent.getIntExtra(EXTRA_CHAT_TIPO, 0);
        objSolicitacaoClienteEntrega = (SolicitacaoClienteEntrega) intent.getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY);
        objDestinoMercadoria = (DestinoMercadoria) intent.getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

        setupToolbar();

        progressBar = findViewById(R.id.chat_tab_progress);
        cardView = findViewById(R.id.chat_cardView);

        textNumeroPedido = findViewById(R.id.chat_text_numero_pedido);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_CHAT_MENSAGEM");
        mIntentFilter.addAction("ACTION_SOLICITACAO_CLOSE");
        // Registered on the application context's LocalBroadcastManager; onDestroy unregisters the
        // same receiver on the same instance.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, mIntentFilter);

        tocar = getIntent().getBooleanExtra(EXTRA_TOCAR, false);
        if (tocar) playSoundOrVibrate();

        setupNumeroPedido();
        // Starts the network chain; no ChatFragment is shown until the message-count response
        // arrives.
        carregarDados();
    }

    private void setupToolbar() {
        // Inflate your subview into container layout.
        ViewStub contentView = (ViewStub) findViewById(R.id.layout_stub);
        contentView.setLayoutResource(R.layout.app_bar_chat);
        contentView.setVisibility(View.VISIBLE);

        // The stub is made visible before these lookups so the views inflated from app_bar_chat
        // exist when they are searched for.
        setCustomToolbar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true, true);

        findViewById(R.id.app_bar_chat_btn).setOnClickListener(btnToolbarTipoClickListener);

        // Shows the profile placeholder and empty title and subtitle until a chat is chosen.
        clearToolbarData();
    }

    private void setupNumeroPedido() {
        // Cleared first so that non-delivery requests keep an empty text and the card below is
        // hidden.
        textNumeroPedido.setText(null);
        // tipo 4: entrega
        if (tipoSolicitacao == Constantes.Tipos.SOLICITACAO_ENTREGA) {
            // Example: request 120 with destination 5 uses the destination title with both
            // numbers; destination 0 uses the request-only title.
            if (destinoId > 0) {
                textNumeroPedido.setText(getString(R.string.chat_titulo_entrega_destino, solicitacaoId, destinoId));
            } else {
                textNumeroPedido.setText(getString(R.string.chat_titulo_entrega, solicitacaoId));
            }
        }

        cardView.setVisibility(TextUtils.isEmpty(textNumeroPedido.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Reached only from a successful message-count response; hides the spinner and opens a chat.
     */
    private void setupTabs(final boolean hasChatAdmin) {
        progressBar.setVisibility(View.GONE);
        exibirTabs(hasChatAdmin, true);
    }

    private void exibirTabs(final boolean hasChatAdmin, boolean setCurrentItem) {
        // Delivery requests read a separate preference key from all other request types.
        final String sharedKeyChatAdmin = tipoSolicitacao == Constantes.Tipos.SOLICITACAO_ENTREGA ? "EXIBE_CHAT_ADMIN_ENTREGA" : "EXIBE_CHAT_ADMIN";
        boolean exibirChatAdmin = sharedPreferences.getBoolean(sharedKeyChatAdmin, false);

        // For non-delivery requests, the admin chat is offered when either the preference is set
        // or the server reported admin messages.
        flagExibeChatAdmin = exibirChatAdmin || hasChatAdmin;
        flagExibeChatClientePrestador = true;

        if (tipoSolicitacao == Constantes.Tipos.SOLICITACAO_ENTREGA) {
            // For deliveries with a loaded object, hasChatAdmin is ignored: admin needs both the
            // preference and the object's own flag, and the destination object takes precedence
            // over the collection request. Example: preference false, hasChatAdmin true,
            // destination loaded gives no admin chat.
            if (objDestinoMercadoria != null) {
                flagExibeChatAdmin = exibirChatAdmin && objDestinoMercadoria.showChatEntregaAdmin();
                flagExibeChatClientePrestador = objDestinoMercadoria.showChatEntregaClientePrestador();
            } else if (objSolicitacaoClienteEntrega != null) {
                flagExibeChatAdmin = exibirChatAdmin && objSolicitacaoClienteEntrega.showChatColetaAdmin();
                flagExibeChatClientePrestador = objSolicitacaoClienteEntrega.showChatColetaClientePrestador();
            }
        }

        // The receiver passes false here, so only the flags are refreshed and the visible chat
        // stays put.
        if (setCurrentItem) {
            // Opens the admin chat when the client/provider chat is not allowed; otherwise opens
            // the chat the Intent asked for.
            if (!flagExibeChatClientePrestador) {
                setCurrentItem(CHAT_ADM);
            } else {
                setCurrentItem(intentTipoChat);
            }
        }
    }

    /**
     * Also the retry target of both error callbacks, so a retry re-checks what is already loaded.
     */
    private void carregarDados() {
        progressBar.setVisibility(View.VISIBLE);
        hideErrorView();

        if (tipoSolicitacao == Constantes.Tipos.SOLICITACAO_ENTREGA) {
            // With a destination, the destination object must be present; without one, a positive
            // request id and the request object are needed. Example: destinoId 5 with no
            // destination object goes to consultarSolicitacaoEntrega first.
            if (destinoId > 0 ? objDestinoMercadoria != null : (solicitacaoId > 0 && objSolicitacaoClienteEntrega != null)) {
                consultarMensagensCount();
            } else {
                consultarSolicitacaoEntrega();
            }
        } else {
            consultarMensagensCount();
        }
    }

    private void consultarSolicitacaoEntrega() {
        String url = getString(R.string.server_url_webservices) + "Cliente/DetalheEntrega";
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));

        // The tag lets onPause_onDestroy cancel this request.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, "SOLICITACAO_CONSULTAR");
    }

    private void consultarMensagensCount() {
        String url = getString(R.string.server_url_webservices) + "MensagemChat/MensagensCount";
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("destinoID", String.valueOf(destinoId));
        // Counts are asked for from the client entity's side, for both the request and destination
        // ids.
        params.put("deTipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, mensagensCountVolleyCallback, "MENSAGEM_CHAT_COUNT");
    }

    /**
     * Plays the chat sound on the ring stream only in normal mode with a non-zero ring volume,
     * vibrates 500 ms in vibrate mode, and does nothing in silent mode.
     */
    private void playSoundOrVibrate() {
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_sound);
                        // Any earlier player is released before a new one is built, so repeated
                        // messages leave only one player alive.
                        if (mMediaPlayer != null) mMediaPlayer.release();
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(activity, soundUri);
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mMediaPlayer.setLooping(false);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                    break;

                case AudioManager.RINGER_MODE_SILENT:
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    mVibrator.vibrate(500);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSoundOrVibrate() {
        if (mMediaPlayer != null) mMediaPlayer.stop();
        if (mVibrator != null) mVibrator.cancel();
    }

    private void clearToolbarData() {
        setToolbarData(null, null, null);
    }

    /**
     * Returns the first ChatFragment the manager holds, or null before the first switch has
     * committed.
     */
    private ChatFragment getChatFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ChatFragment) {
                return (ChatFragment) fragment;
            }
        }
        return null;
    }

    public void setToolbarData(String imageUrl, String title, String subtitle) {
        ImageView app_bar_chat_img = (ImageView) findViewById(R.id.app_bar_chat_img);
        TextView app_bar_chat_titulo = (TextView) findViewById(R.id.app_bar_chat_titulo);
        TextView app_bar_chat_subtitulo = (TextView) findViewById(R.id.app_bar_chat_subtitulo);
        app_bar_chat_titulo.setText(title);
        app_bar_chat_subtitulo.setText(subtitle);
        AppUtil.setVisibleTextView(app_bar_chat_subtitulo);

        int placeholder = R.drawable.ic_profile;
        // A null or empty URL shows the placeholder directly; Glide also falls back to it while
        // loading and on error.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(activity).load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(app_bar_chat_img);
        } else {
            app_bar_chat_img.setImageResource(placeholder);
        }
    }

    /**
     * The menu is rebuilt from the current flags on every click, so it reflects the latest
     * exibirTabs call; with neither flag set nothing is shown.
     */
    private View.OnClickListener btnToolbarTipoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(activity, v);
            if (flagExibeChatClientePrestador) {
                popup.getMenu().add(Menu.NONE, CHAT, Menu.NONE, R.string.tab_item_chat_clienteprestador);
            }
            if (flagExibeChatAdmin) {
                popup.getMenu().add(Menu.NONE, CHAT_ADM, Menu.NONE, R.string.tab_item_chat_admin);
            }
            if (popup.getMenu().size() > 0) {
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int menuItemId = item.getItemId();
                        if (menuItemId == CHAT ||
                                menuItemId == CHAT_ADM) {
                            // Item ids are the chat type constants, so the id goes straight to
                            // setCurrentItem.
                            setCurrentItem(menuItemId);
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    };

    /**
     * Loads the delivery detail, then continues to the message count; the objects stored here
     * drive exibirTabs.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            objSolicitacaoClienteEntrega = SolicitacaoClienteEntrega.decodeJson(response.getString("SolicitacaoClienteEntrega"));

            if (destinoId > 0) {
                // Iterables.find throws NoSuchElementException when no destination has this id,
                // and then the count request is never made.
                objDestinoMercadoria = Iterables.find(objSolicitacaoClienteEntrega.getLstDestino(), new Predicate<DestinoMercadoria>() {
                    @Override
                    public boolean apply(@NullableDecl DestinoMercadoria input) {
                        return destinoId == input.getObjDestino().getDestinoID();
                    }
                });
            } else {
                objDestinoMercadoria = null;
            }

            consultarMensagensCount();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            // An empty server message is replaced by a default text.
            String errorMessage = error.getMessage();
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback mensagensCountVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // A missing Administrador value reads as 0. Example:
            // {"MensagensCount":{"Administrador":2}} gives setupTabs(true).
            JSONObject mensagensCount = response.optJSONObject("MensagensCount");

            int administrador = mensagensCount.optInt("Administrador");
            boolean exibeAdmin = administrador > 0;

            setupTabs(exibeAdmin);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "mensagensCountVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            String errorMessage = error.getMessage();
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_solicitacao_detalhe_erro_default);
            }
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    public void setCurrentItem(int tabNumber) {
        // Once the state is saved (screen in the background) the switch waits for onResume.
        if (getSupportFragmentManager().isStateSaved()) {
            tabPendente = tabNumber;
            return;
        }
        // Values other than CHAT and CHAT_ADM are ignored.
        if (tabNumber == CHAT || tabNumber == CHAT_ADM) {
            String titulo = null;
            if (tabNumber == CHAT) {
                titulo = getString(R.string.tab_item_chat_clienteprestador);
            } else if (tabNumber == CHAT_ADM) {
                titulo = getString(R.string.tab_item_chat_admin);
            }

            // Only the subtitle is set; the image falls back to the placeholder and the title is
            // cleared.
            setToolbarData(null, null, titulo);

            // A new fragment replaces whatever the frame holds each time, even when it is the same
            // chat type.
            ChatFragment fragment = ChatFragment.newInstance(tabNumber, solicitacaoId, destinoId, tipoSolicitacao);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.chat_tab_content_frame, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopSoundOrVibrate();

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both pending requests by the tags they were made with.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CONSULTAR" , "MENSAGEM_CHAT_COUNT");
    }

    @Override
    public void onResume() {
        super.onResume();
        mResume = true;
        // The pending value is cleared before the call so that, if state is saved again,
        // setCurrentItem stores it afresh.
        if (tabPendente >= 0) {
            int tab = tabPendente;
            tabPendente = -1;
            setCurrentItem(tab);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat objMsgChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);

                int mensagemChatTipo = intent.getIntExtra(ChatActivity.EXTRA_CHAT_TIPO, 0);

                // Only messages for this exact request and destination are handled. Example: a
                // screen for request 120 without a destination ignores a message for request 120,
                // destination 5.
                if (solicitacaoId == objMsgChat.getSolicitacaoID() && destinoId == objMsgChat.getDestinoID()) {
                    // An admin message makes the admin chat available in the popup without
                    // switching to it.
                    if (mensagemChatTipo == CHAT_ADM) {
                        exibirTabs(true, false);
                    }

                    playSoundOrVibrate();

                    ChatFragment chatFragment = getChatFragment();
                    // Switches only when a chat is already showing and it is the other type;
                    // before the first fragment exists, no switch happens here.
                    if (chatFragment != null && chatFragment.getTipoChat() != mensagemChatTipo) {
                        setCurrentItem(mensagemChatTipo);
                    }
                }
            } else if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                long solicitacaoId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
                // A close with id 0 finishes any chat screen; a different non-zero id leaves this
                // one open.
                if (solicitacaoId != 0 && solicitacaoId != ChatActivity.this.solicitacaoId) {
                    return;
                }

                finish();
            }
        }
    };
}
