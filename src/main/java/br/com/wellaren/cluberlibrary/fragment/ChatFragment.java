/*
 * Android fragment that shows one request's chat between the logged-in client and either the
 * provider or the platform, and lets the client send text or pick from saved template messages.
 * onCreateView wires the views and listeners and registers a local broadcast receiver for incoming
 * messages. It reads the user ID from preferences, derives the target entity type, then starts two
 * GET requests: the template list and the chat's participants and messages. Each response arrives
 * in its own Volley callback, which builds an adapter; sent and broadcast messages both end in
 * onMessageAdded. Templates are created or edited in MensagemChatTemplateActivity and come back
 * through onActivityResult, and every request carries a tag so onPause_onDestroy can cancel it.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ChatAdapter;
import br.com.wellaren.cluberlibrary.adapter.MensagemChatTemplateAdapter;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.classe.UsuariosMensagemChat;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.MensagemChatTemplateActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.CustomErrorView;
import br.com.wellaren.cluberlibrary.view.ScrollViewWithMaxHeight;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ChatFragment extends BaseFragment {

    private static String TAG = "ChatFragment";

    /**
     * Serves as the fragment-argument key and also as the extra that mChatReceiver reads the chat
     * type from in ACTION_CHAT_MENSAGEM broadcasts, which is why it is public.
     */
    public static final String EXTRA_CHAT_TIPO = "EXTRA_CHAT_TIPO";
    private static final String EXTRA_CHAT_SOLICITACAO = "EXTRA_CHAT_SOLICITACAO";
    private static final String EXTRA_CHAT_DESTINO = "EXTRA_CHAT_DESTINO";
    private static final String EXTRA_CHAT_TIPO_SOLICITACAO = "EXTRA_CHAT_TIPO_SOLICITACAO";
    /**
     * Used by both template insert and template edit; onActivityResult tells the two apart by
     * EXTRA_POSITION in the returned intent.
     */
    private static final int REQUEST_MENSAGEM_CHAT_TEMPLATE = 1001;

    /**
     * Cast from the host in onCreateView, so this fragment works only inside a ChatActivity; any
     * other host throws ClassCastException there.
     */
    private ChatActivity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progress;
    private ProgressBar progressBtn;
    private ProgressBar progressMsgChTmp;
    private EditText editMensagem;
    private ImageButton btnEnviar;
    private ImageButton btnLista;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewMsgChTmp;
    private ViewGroup layoutMsgChTmp;
    private CustomErrorView errorViewMsgChTmp;
    private ScrollViewWithMaxHeight scrollViewWithMaxHeight;
    private ChatAdapter adapter;
    private MensagemChatTemplateAdapter adapterMsgChTmp;
    /**
     * Stays null until the participants request succeeds; exibirDados reads it only from that
     * success path.
     */
    private UsuariosMensagemChat objUsuariosMensagemChat;

    /**
     * Expected to be ChatActivity.CHAT or ChatActivity.CHAT_ADM; getTipoEntidade and exibirDados
     * branch on it, and any other value leaves paraTipoEntidadeID at 0 and the toolbar unchanged.
     */
    private int tipoChat;
    private long solicitacaoId;
    private long destinoId;
    /**
     * Read from preferences with a default of 0, so a missing login sends clienteID/ClienteID as
     * "0".
     */
    private long usuarioId;
    private int tipoSolicitacao;
    /**
     * Stays 0 unless tipoChat matches one of the two chat types, and every request adds the
     * paraTipoEntidadeID parameter only when it is greater than 0.
     */
    private int paraTipoEntidadeID;

    /**
     * Stores the values in the argument Bundle rather than in fields, so Android can restore them
     * when it recreates the fragment and onCreate reads them back.
     */
    public static ChatFragment newInstance(int tipoChat, long solicitacaoId, long destinoId, int tipoSolicitacao) {
        ChatFragment fragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_CHAT_TIPO, tipoChat);
        args.putLong(EXTRA_CHAT_SOLICITACAO, solicitacaoId);
        args.putLong(EXTRA_CHAT_DESTINO, destinoId);
        args.putInt(EXTRA_CHAT_TIPO_SOLICITACAO, tipoSolicitacao);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, such as when the fragment is not built through newInstance, all four
        // values keep their default of 0.
        if (getArguments() != null) {
            tipoChat = getArguments().getInt(EXTRA_CHAT_TIPO);
            solicitacaoId = getArguments().getLong(EXTRA_CHAT_SOLICITACAO);
            destinoId = getArguments().getLong(EXTRA_CHAT_DESTINO);
            tipoSolicitacao = getArguments().getInt(EXTRA_CHAT_TIPO_SOLICITACAO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = (ChatActivity) getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        progress = (ProgressBar) view.findViewById(R.id.chat_progress);
        progressBtn = (ProgressBar) view.findViewById(R.id.chat_progress_btn);
        progressMsgChTmp = (ProgressBar) view.findViewById(R.id.chat_progress_msg_ch_tmp);
        editMensagem = (EditText) view.findViewById(R.id.chat_text_mensagem);
        btnEnviar = (ImageButton) view.findViewById(R.id.chat_btn_enviar);
        btnLista = (ImageButton) view.findViewById(R.id.chat_btn_lista);
        recyclerView = (RecyclerView) view.findViewById(R.id.chat_recyclerView);
        recyclerViewMsgChTmp = (RecyclerView) view.findViewById(R.id.chat_recyclerView_msg_ch_tmp);
        layoutMsgChTmp = (ViewGroup) view.findViewById(R.id.chat_layout_msg_ch_tmp);
        errorViewMsgChTmp = (CustomErrorView) view.findViewById(R.id.chat_error_view_msg_ch_tmp);
        scrollViewWithMaxHeight = (ScrollViewWithMaxHeight) view.findViewById(R.id.chat_scrollview_msg_ch_tmp);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        // The message list declares a fixed size, while the template list below uses false so its
        // size can follow the items inside the height-capped scroll view.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManagerMsgChTmp = new LinearLayoutManager(activity);
        linearLayoutManagerMsgChTmp.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerViewMsgChTmp.setLayoutManager(linearLayoutManagerMsgChTmp);
        recyclerViewMsgChTmp.setHasFixedSize(false);

        recyclerViewMsgChTmp.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 8, 8));

        // Focus, text changes and clicks all feed the same button-swapping rules in showButtons
        // and the watcher, so the list and send buttons are never both visible.
        editMensagem.setOnFocusChangeListener(editMensagemFocusChangeListener);
        editMensagem.addTextChangedListener(editMensagemTextWatcher);
        editMensagem.setOnClickListener(editMensagemClickListener);
        btnEnviar.setOnClickListener(btnEnviarClickListener);
        btnLista.setOnClickListener(btnListaClickListener);

        // Register mChatReceiver to receive chat messages
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CHAT_MENSAGEM");
        // Registered on the application context's LocalBroadcastManager, the same instance
        // onDestroy uses to unregister it.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mChatReceiver, intentFilter);

        // Pega o usuário logado
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Caps the template panel at 40% of the screen height, for example 800 px on a 2000 px
        // tall screen, truncated to an int.
        scrollViewWithMaxHeight.setMaxHeight((int) (AppUtil.getScreenHeight() * 0.40));

        // Must run before both requests below, because each one checks paraTipoEntidadeID to
        // decide whether to send it.
        getTipoEntidade();

        listarMensagens();

        carregarDados();

        return view;
    }

    /**
     * Empty text is ignored; in normal use the button is visible only when the text is non-empty,
     * so this guard covers stray clicks.
     */
    private View.OnClickListener btnEnviarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mensagem = editMensagem.getText().toString();
            if (!TextUtils.isEmpty(mensagem)) {
                sendMessage(mensagem);
            }
        }
    };

    /**
     * Clearing focus first fires the focus listener with false, which shows the list button; the
     * panel then toggles, and the keyboard is hidden only when the panel opens.
     */
    private View.OnClickListener btnListaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editMensagem.clearFocus();
            if (layoutMsgChTmp.getVisibility() == View.VISIBLE) {
                layoutMsgChTmp.setVisibility(View.GONE);
            } else {
                KeyboardUtils.hideKeyboard(activity);
                layoutMsgChTmp.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * A template row copies its text into the input, which fires the watcher and shows the send
     * button; the trailing add row opens the editor for a new template.
     */
    private RecyclerViewListenerHack.OnClickListener listMsgChTmpClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {
            if (object instanceof MensagemChatTemplate) {
                editMensagem.setText(((MensagemChatTemplate) object).getMensagem());
            } else if (object instanceof GenericObject) {
                if (((GenericObject) object).isButtonAdd()) {
                    inserirMensagem();
                }
            }
        }
    };

    /**
     * The edit/delete menu appears only for templates whose clienteID equals the logged-in user;
     * the row position is captured here so the later edit result or deletion updates that same
     * row.
     */
    private RecyclerViewListenerHack.OnLongClickListener listMsgChTmpLongClickListener = new RecyclerViewListenerHack.OnLongClickListener() {
        @Override
        public void onLongPressClickListener(View view, final int position, Object object) {
            if (object instanceof MensagemChatTemplate) {
                final MensagemChatTemplate objMensagemChatTemplate = (MensagemChatTemplate) object;
                if (objMensagemChatTemplate.getClienteID() == usuarioId) {
                    PopupMenu popupMenu = new PopupMenu(activity, view);
                    popupMenu.inflate(R.menu.popup_mensagem_chat_template);
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.menu_mensagem_chat_template_alterar) {
                                alterarMensagem(objMensagemChatTemplate, position);
                                return true;
                            }
                            if (itemId == R.id.menu_mensagem_chat_template_excluir) {
                                removerMensagem(objMensagemChatTemplate.getMensagemChatTemplateID(), position);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }
    };

    /**
     * A tap on a field that already has focus fires no focus change, so this re-runs
     * showButtons(true) to close an open template panel.
     */
    private View.OnClickListener editMensagemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showButtons(true);
        }
    };

    private View.OnFocusChangeListener editMensagemFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            showButtons(hasFocus);
        }
    };

    private TextWatcher editMensagemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The whole text length decides, not count (the characters inserted by this edit), so
            // deleting one character from "abc" keeps the send button while text remains.
            if (s.length() > 0) {
                btnLista.setVisibility(View.INVISIBLE);
                btnEnviar.setVisibility(View.VISIBLE);
            } else {
                btnLista.setVisibility(View.VISIBLE);
                btnEnviar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Focus closes the template panel, and the send button shows only when focused with non-empty
     * text; for example, unfocused with "hi" typed still shows the list button.
     */
    private void showButtons(boolean hasFocus) {
        if (hasFocus) {
            layoutMsgChTmp.setVisibility(View.GONE);
        }

        if (hasFocus && !TextUtils.isEmpty(editMensagem.getText())) {
            btnLista.setVisibility(View.INVISIBLE);
            btnEnviar.setVisibility(View.VISIBLE);
        } else {
            btnLista.setVisibility(View.VISIBLE);
            btnEnviar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Input stays disabled until loadMessages re-enables it; the error view's retry re-enters
     * here, so each retry resets the buttons and hides the error view first.
     */
    private void carregarDados() {
        hideErrorView();

        showButtons(false);
        setMessageInputEnabled(false);

        consultarSolicitacao(solicitacaoId);
    }

    /**
     * The sender type is always the client entity; the tag passed last is the one
     * onPause_onDestroy cancels.
     */
    private void consultarSolicitacao(long solicitacaoID) {
        progress.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "MensagemChat/MensagemChatBySolicitacaoID";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoID));
        params.put("destinoID", String.valueOf(destinoId));
        params.put("deTipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        if (paraTipoEntidadeID > 0) {
            params.put("paraTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, usuariosMensagemChatVolleyCallback, "USUARIOS_MENSAGEM_CHAT_CONSULTAR");
    }

    /**
     * Resets the panel to list-visible, spinner-on and error-off, so a retry from the error view
     * brings the list back.
     */
    private void listarMensagens() {
        recyclerViewMsgChTmp.setVisibility(View.VISIBLE);
        progressMsgChTmp.setVisibility(View.VISIBLE);
        errorViewMsgChTmp.setVisibility(View.GONE);

        String url = getString(R.string.server_url_webservices) + "MensagemChatTemplate/MensagensCliente";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        if (paraTipoEntidadeID > 0) {
            params.put("paraTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, listarMensagensVolleyCallback, "MENSAGEM_CHAT_TEMPLATE_LISTAR");
    }

    /**
     * Sends no EXTRA_POSITION, so the result's position defaults to -1 and onActivityResult
     * appends instead of replacing.
     */
    private void inserirMensagem() {
        Intent it = new Intent(activity, MensagemChatTemplateActivity.class);
        it.putExtra("EXTRA_PARA_TIPO_ENTIDADE_ID", paraTipoEntidadeID);
        startActivityForResult(it, REQUEST_MENSAGEM_CHAT_TEMPLATE);
    }

    /**
     * Sends the row position so onActivityResult can replace that row; this works only if the
     * editor puts EXTRA_POSITION back into its result intent.
     */
    private void alterarMensagem(MensagemChatTemplate objMensagemChatTemplate, int position) {
        Intent it = new Intent(activity, MensagemChatTemplateActivity.class);
        it.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
        it.putExtra("EXTRA_POSITION", position);
        startActivityForResult(it, REQUEST_MENSAGEM_CHAT_TEMPLATE);
    }

    /**
     * The template ID goes in the URL path and the params are empty; the position travels in
     * objParam so the success callback knows which row to drop.
     */
    private void removerMensagem(long mensagemChatTemplateID, int position) {
        progressMsgChTmp.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "MensagemChatTemplate/" + mensagemChatTemplateID;

        HashMap<String, String> params = new HashMap<>();

        Map<String, Object> objParam = new HashMap<>();
        objParam.put("position", position);

        VolleyController.getInstance(activity).makeRequest(Request.Method.DELETE, url, params, removerMensagemVolleyCallback, objParam, "MENSAGEM_CHAT_TEMPLATE_EXCLUIR");
    }

    /**
     * Non-mobility requests always load the chat; mobility requests load it only while awaiting a
     * driver or in trip, and otherwise only the spinner is hidden, leaving input disabled from
     * carregarDados.
     */
    private void exibirDados() {
        if (tipoSolicitacao != Constantes.Tipos.SOLICITACAO_MOBILIDADE
                || (objUsuariosMensagemChat.getStatusSolicitacaoID() == Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA
                || objUsuariosMensagemChat.getStatusSolicitacaoID() == Constantes.Status.SOLICITACAO_EM_VIAGEM)) {

            // The toolbar shows the provider for a client/provider chat and the administrator for
            // an admin chat.
            if (tipoChat == ChatActivity.CHAT) {
                activity.setToolbarData(objUsuariosMensagemChat.getPrestadorFoto(),
                        objUsuariosMensagemChat.getPrestadorNome(), getString(R.string.tab_item_chat_clienteprestador));

            } else if (tipoChat == ChatActivity.CHAT_ADM) {
                activity.setToolbarData(objUsuariosMensagemChat.getAdministradorFoto(),
                        objUsuariosMensagemChat.getAdministradorNome(), getString(R.string.tab_item_chat_admin));
            }

            loadMessages(objUsuariosMensagemChat.getLstMensagemChat());
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * A null list leaves adapter null, so the first message later added builds it in
     * onMessageAdded; input is re-enabled either way.
     */
    private void loadMessages(List<MensagemChat> listMensagem) {
        if (listMensagem != null) {
            adapter = new ChatAdapter(activity, listMensagem);
            recyclerView.setAdapter(adapter);

            // Rows are laid out only once the next draw is about to happen, so the scroll to the
            // last message waits for pre-draw; the listener removes itself so it runs once, and
            // returning true lets the draw proceed.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() -1);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }

        setMessageInputEnabled(true);
        progress.setVisibility(View.GONE);
    }

    /**
     * The send button swaps for a spinner until a callback restores it; the sender type goes in
     * the query string while the other fields go in the params map.
     */
    private void sendMessage(String mensagem) {
        btnEnviar.setVisibility(View.INVISIBLE);
        progressBtn.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) + "MensagemChat/EnviarMensagem";
        url += "?deTipoEntidadeID=1";

        if (paraTipoEntidadeID > 0) {
            url += "&paraTipoEntidadeID=" + paraTipoEntidadeID;
        }

        Map<String, String> params = new HashMap<>();
        params.put("ClienteID", String.valueOf(usuarioId));
        params.put("SolicitacaoID", String.valueOf(solicitacaoId));
        params.put("Mensagem", mensagem);
        // DestinoID is omitted when 0, whereas the participants request always sends destinoID.
        if (destinoId > 0) {
            params.put("DestinoID", String.valueOf(destinoId));
        }

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, enviarMensagemVolleyCallback, "ENVIAR_MENSAGEM_CHAT");
    }

    /**
     * Posts the change to the UI thread; when already on it, runOnUiThread runs the Runnable
     * immediately.
     */
    private void setMessageInputEnabled(final boolean enabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnLista.setEnabled(enabled);
                btnEnviar.setEnabled(enabled);
                editMensagem.setEnabled(enabled);
            }
        });
    }

    /**
     * Maps the chat type to the receiving entity: provider for CHAT, platform for CHAT_ADM.
     */
    private void getTipoEntidade() {
        if (tipoChat == ChatActivity.CHAT) {
            paraTipoEntidadeID = Constantes.Tipos.ENTIDADE_PRESTADOR;
        } else if (tipoChat == ChatActivity.CHAT_ADM) {
            paraTipoEntidadeID = Constantes.Tipos.ENTIDADE_PLATAFORMA;
        }
    }

    public int getTipoChat() {
        return tipoChat;
    }

    /**
     * Undoes the registration from onCreateView and detaches the watcher so the views stop calling
     * back into this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mChatReceiver);

        if (editMensagem != null) {
            editMensagem.removeTextChangedListener(editMensagemTextWatcher);
        }
    }

    /**
     * Cancels by the same four tags the requests were made with.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(
                "USUARIOS_MENSAGEM_CHAT_CONSULTAR",
                "MENSAGEM_CHAT_TEMPLATE_LISTAR",
                "MENSAGEM_CHAT_TEMPLATE_EXCLUIR",
                "ENVIAR_MENSAGEM_CHAT");
    }

    /**
     * Handles only successful results from the template editor; position -1 means a new template,
     * which is appended and scrolled to the last row, and any other value replaces that row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MENSAGEM_CHAT_TEMPLATE && resultCode == Activity.RESULT_OK) {
            int position = data.getIntExtra("EXTRA_POSITION", -1);
            MensagemChatTemplate objMensagemChatTemplate = (MensagemChatTemplate) data.getSerializableExtra(MensagemChatTemplate.EXTRA_KEY);
            if (position > -1) {
                adapterMsgChTmp.changeItem(position, objMensagemChatTemplate);
            } else {
                adapterMsgChTmp.addMensagem(objMensagemChatTemplate);
                recyclerViewMsgChTmp.scrollToPosition(adapterMsgChTmp.getItemCount() - 1);
            }
        }
    }

    /**
     * BroadcastReceiver to receive chat messages
     */
    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_CHAT_MENSAGEM")) {
                MensagemChat objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
                int tipoChatReceiver = intent.getIntExtra(ChatFragment.EXTRA_CHAT_TIPO, 0);

                // Verifica se a mensagem pertence a esse obj
                if (solicitacaoId == objMensagemChat.getSolicitacaoID()
                        && destinoId == objMensagemChat.getDestinoID()
                        && tipoChat == tipoChatReceiver) {
                    onMessageAdded(objMensagemChat);
                }
            }
        }
    };

    /**
     * Shared by incoming broadcasts and the send callback. With no adapter yet it builds one
     * holding just this message; otherwise it appends and smooth-scrolls, e.g. 5 messages become 6
     * and it scrolls to index 5.
     */
    public void onMessageAdded(MensagemChat objMensagemChat) {
        if (adapter == null) {
            List<MensagemChat> listMensagem = new ArrayList<>();
            listMensagem.add(objMensagemChat);
            adapter = new ChatAdapter(activity, listMensagem);
            recyclerView.setAdapter(adapter);

            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() -1);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        } else {
            adapter.add(objMensagemChat);
            recyclerView.smoothScrollToPosition(adapter.getList().size() - 1);
        }
    }

    /**
     * Parses the nested "UsuariosMensagemChat" object with a Gson date format of local date-time
     * with no zone, stores it, and hands off to exibirDados.
     */
    private VolleyCallback usuariosMensagemChatVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            final Gson gson = gsonBuilder.create();

            JSONObject jsonArray = result.getJSONObject("UsuariosMensagemChat");
            objUsuariosMensagemChat = gson.fromJson(jsonArray.toString(), UsuariosMensagemChat.class);

            exibirDados();
        }

        // An empty server message falls back to the default text, and the retry reruns
        // carregarDados.
        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "usuariosMensagemChatVolleyCallback: onError: " + error);

            progress.setVisibility(View.GONE);

            String msg = error.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_mensagem_erro_default);
            }

            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * The saved message is read from the "MensagemChat" string field and appended locally, so the
     * sender's view does not wait for a broadcast.
     */
    private VolleyCallback enviarMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            // Recebe o resultado em JSONObject
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            final Gson gson = gsonBuilder.create();

            String objMensagemChatToRequest = result.getString("MensagemChat");
            MensagemChat objMensagemChat = gson.fromJson(objMensagemChatToRequest, MensagemChat.class);

            onMessageAdded(objMensagemChat);

            progressBtn.setVisibility(View.INVISIBLE);

            // Clearing the text fires the watcher with empty text, which swaps the send button back
            // for the list button.
            editMensagem.setText(null);
            editMensagem.clearFocus();
        }

        // Restores the send button and keeps the typed text, so the user can tap send again.
        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "enviarMensagemVolleyCallback: onError: " + error);

            String msg = error.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_enviar_mensagem_erro_erro_default);
            }

            btnEnviar.setVisibility(View.VISIBLE);
            progressBtn.setVisibility(View.INVISIBLE);
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds a fresh adapter on every success, replacing the previous one, and adds the
     * add-template button after the templates so it is the last row.
     */
    private VolleyCallback listarMensagensVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressMsgChTmp.setVisibility(View.GONE);

            JSONArray jsonArray = result.getJSONArray("MensagemChatTemplate");

            Type list = new TypeToken<ArrayList<MensagemChatTemplate>>() {
            }.getType();

            Gson gson = new Gson();
            List<MensagemChatTemplate> lstMensagemChatTemplate = gson.fromJson(jsonArray.toString(), list);

            if (activity != null && lstMensagemChatTemplate != null) {
                adapterMsgChTmp = new MensagemChatTemplateAdapter(activity, lstMensagemChatTemplate, listMsgChTmpClickListener, listMsgChTmpLongClickListener);
                recyclerViewMsgChTmp.setAdapter(adapterMsgChTmp);

                adapterMsgChTmp.add(GenericObject.createButtonNew(getString(R.string.chat_mensagem_chat_template_listar_btn_ins)));
            }
        }

        // Swaps the list for the panel's own error view, leaving the main chat usable; the retry
        // reruns listarMensagens, which hides this error view again.
        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "listarMensagensVolleyCallback: onError: " + error);

            progressMsgChTmp.setVisibility(View.GONE);

            String msg = error.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_chat_mensagem_chat_template_listar_erro_default);
            }

            recyclerViewMsgChTmp.setVisibility(View.GONE);

            errorViewMsgChTmp.setVisibility(View.VISIBLE);
            errorViewMsgChTmp.setSubtitle(msg);
            errorViewMsgChTmp.setRetryText(R.string.app_error_view_retry);
            errorViewMsgChTmp.setRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarMensagens();
                }
            });
        }
    };

    /**
     * Removes the row only after the server confirms, using the position captured at long-press
     * time.
     */
    private VolleyCallbackParams removerMensagemVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> objParam) throws JSONException {
            progressMsgChTmp.setVisibility(View.GONE);

            // The position was stored as an Integer, so this cast unboxes it.
            int position = (int) objParam.get("position");

            // Remove o item da lista
            adapterMsgChTmp.removeItem(position);
        }

        // On failure the row stays in the list, and only the spinner is hidden and a toast shown.
        @Override
        public void onError(ErrorMessage error, Map<String, Object> objParam) {
            LogUtil.d(TAG, "removerMensagemVolleyCallback: onError: " + error);

            progressMsgChTmp.setVisibility(View.GONE);

            String msg = error.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_chat_mensagem_chat_template_excluir_erro_default);
            }

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };
}
