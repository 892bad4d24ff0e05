/*
 * Shows the summary of a delivery request: the origin, the destinations, the service options
 * priced by the server, the payment method and the coupon, and then confirms the request. The
 * SolicitacaoEntrega arrives as an intent extra or from saved state. carregarDados either parses
 * the price list cached on it or fetches and caches one. exibirValores builds the service adapter
 * and clicks an item on first draw, and that click runs listClickListener, which updates the
 * labels and the discount and asks the server for the last payment method. Payment, promotion and
 * card screens report back through onActivityResult, and Proximo validates and then confirms
 * either directly or after the destinations-charge screen.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.adapter.ServicoItemAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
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

public class EntregaResumoActivity extends BaseActivity {

    /**
     * Key under which the service-item id of a payment lookup travels to
     * formaPagamentoVolleyCallback, so a late reply can be matched against the item still
     * selected.
     */
    private static final String PARAM_SERVICO_ITEM_ID = "PARAM_SERVICO_ITEM_ID";
    /**
     * Bundle key for the selected position in the service list; written in onSaveInstanceState,
     * read in onCreate and used on the next first draw.
     */
    private static final String STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX = "STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX";

    private static final String TAG = EntregaResumoActivity.class.getSimpleName();

    /**
     * Request codes for child screens, dispatched in onActivityResult; the destinations-charge
     * screen uses the code defined in EntregaDestinosCobrarActivity instead.
     */
    private static final int REQUEST_TIPO_PAGAMENTO = 1002;
    private static final int REQUEST_PROMOCAO = 1003;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1004;

    /**
     * Position to reselect after recreation; -1 means none, in which case the adapter's
     * getFirstSelectable position is clicked. It is reset to -1 after any item click.
     */
    private int selectedIndexRestore = -1;
    /**
     * True only during the automatic click that restores a saved selection, so that this click
     * does not clear and refetch the payment method that was restored from the bundle as well.
     */
    private boolean flagSelectedRestore = false;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Logged-in user id from shared preferences, 0 when the key is absent; sent as clienteID to
     * the server calls.
     */
    private long usuarioId;

    private ScrollView scrollView;
    private ErrorView errorView;
    private TextView textOrigem;
    private TextView textAvisoMsg;
    private Button btnAlterar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewDestinos;
    private Button btnProximo;
    private Button btnTipoPagamento;
    private View btnCupom;
    private ImageButton btnTipoServicoHelp;
    private ViewGroup layoutTipoServico;
    private TextView textTipoServico;
    private TextView textTipoServicoMensagem;
    private ViewGroup layoutValorAtualizado;
    private TextView textValorAtualizado;
    private TextView textValorAtualizadoComplemento;
    private TextView textBtnCupomCount;
    private ImageButton btnRecyclerLeft;
    private ImageButton btnRecyclerRight;

    private ServicoItemAdapter adapter;
    private EntregaDestinoDetalheAdapter adapterDestinos;

    /**
     * The request being summarised: origin, destinations, promotion and cached price JSON are read
     * from it, and route and payment are written to it before confirmation.
     */
    private SolicitacaoEntrega objSolicitacaoEntrega;
    /**
     * Payment method currently chosen; null means none, which makes validar fail and sends tipo
     * pagamento 0 to the coupon screen.
     */
    private FormaPagamento objFormaPagamento;

    /**
     * Shown during confirmation; dismissed by both confirmation callbacks and in
     * onPause_onDestroy.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_resumo);

        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        Intent intent = getIntent();
        // Read from the intent first, but replaced below when saved state exists, so the restored
        // copy, which may already hold the cached price list and a promotion, wins.
        objSolicitacaoEntrega = (SolicitacaoEntrega) intent.getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);

        scrollView = (ScrollView) findViewById(R.id.entrega_resumo_scrollview);
        errorView = (ErrorView) findViewById(R.id.entrega_resumo_error_view);
        textOrigem = (TextView) findViewById(R.id.entrega_resumo_text_origem);
        textAvisoMsg = (TextView) findViewById(R.id.entrega_resumo_text_aviso_msg);
        recyclerViewDestinos = (RecyclerView) findViewById(R.id.entrega_resumo_recyclerView_destino);
        btnAlterar = (Button) findViewById(R.id.entrega_resumo_btn_endereco_edit);
        progressBar = (ProgressBar) findViewById(R.id.entrega_resumo_progress);
        recyclerView = (RecyclerView) findViewById(R.id.entrega_resumo_recyclerView);
        btnTipoPagamento = (Button) findViewById(R.id.entrega_resumo_btn_forma_pagamento);
        btnCupom = findViewById(R.id.entrega_resumo_layout_btn_cupom);
        btnProximo = (Button) findViewById(R.id.entrega_resumo_btn_tipo_servico_proximo);
        btnTipoServicoHelp = (ImageButton) findViewById(R.id.entrega_resumo_btn_tipo_servico_help);
        textTipoServico = (TextView) findViewById(R.id.entrega_resumo_text_tipo_servico);
        textTipoServicoMensagem = (TextView) findViewById(R.id.entrega_resumo_text_tipo_servico_mensagem);
        layoutTipoServico = (ViewGroup) findViewById(R.id.entrega_resumo_view_tipo_servico);
        layoutValorAtualizado = (ViewGroup) findViewById(R.id.entrega_resumo_layout_valor_atualizado);
        textValorAtualizado = (TextView) findViewById(R.id.entrega_resumo_text_valor_atualizado);
        textValorAtualizadoComplemento = (TextView) findViewById(R.id.entrega_resumo_text_valor_atualizado_complemento);
        textBtnCupomCount = (TextView) findViewById(R.id.entrega_resumo_text_btn_cupom_count);
        btnRecyclerLeft = (ImageButton) findViewById(R.id.entrega_resumo_btn_recycler_view_left);
        btnRecyclerRight = (ImageButton) findViewById(R.id.entrega_resumo_btn_recycler_view_right);

        btnAlterar.setOnClickListener(btnAlterarClickListener);
        btnProximo.setOnClickListener(btnProximoClickListener);
        btnTipoServicoHelp.setOnClickListener(btnTipoServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnCupom.setOnClickListener(btnCupomClickListener);

        // Must run before exibirValores, because the adapter is created with isGrid taken from the
        // layout manager installed here.
        setupRecyclerView();

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        recyclerViewDestinos.setLayoutManager(layoutManager);
        recyclerViewDestinos.setHasFixedSize(true);

        // Restores the request, the payment and the selected index; carregarDados is called after
        // this so it works on the restored values.
        if (savedInstanceState != null) {
            objSolicitacaoEntrega = (SolicitacaoEntrega) savedInstanceState.getSerializable(SolicitacaoEntrega.EXTRA_KEY);
            objFormaPagamento = (FormaPagamento) savedInstanceState.getSerializable(FormaPagamento.EXTRA_KEY);
            selectedIndexRestore = savedInstanceState.getInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, -1);
        }

        carregarDados();
    }

    /**
     * A saved price list in JSON on the request avoids a server call, for example after rotation;
     * it is parsed with the same date pattern as the server reply. Without it the list is fetched
     * and shown later by the callback. The coupon badge stays hidden until carregarCupomCount
     * reports.
     */
    private void carregarDados() {
        exibirCupomCount(0);
        textOrigem.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getDestinoEndereco());

        adapterDestinos = new EntregaDestinoDetalheAdapter(activity, objSolicitacaoEntrega.getListDestinoMercadorias());
        recyclerViewDestinos.setAdapter(adapterDestinos);

        if (TextUtils.isEmpty(objSolicitacaoEntrega.getJsonLstCalculoServicoItem())) {
            calcularValores();
        } else {
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            Type listType = new TypeToken<ArrayList<CalculoServicoItem>>(){}.getType();
            List<CalculoServicoItem> list = gson.fromJson(objSolicitacaoEntrega.getJsonLstCalculoServicoItem(), listType);
            exibirValores(list);
        }

        // Shows the payment label at once, so a restored payment appears even before the prices
        // arrive; the adapter update inside is skipped while the adapter is still null.
        exibirFormaPagamento();
    }

    /**
     * With an empty list the service section is hidden and the error view with retry is shown,
     * with a message that depends on whether the vehicle group asks for products. Otherwise a new
     * adapter is set and one item is clicked programmatically, so the selection effects in
     * listClickListener run as if the user had tapped it.
     */
    private void exibirValores(List<CalculoServicoItem> list) {
        if (list.isEmpty()) {
            String msg;
            if (objSolicitacaoEntrega.getObjAgrupamentoVeiculo().isInformaProdutos()) {
                msg = getString(R.string.msg_entrega_resumo_tipo_servico_vazio_produtos);
            } else {
                msg = getString(R.string.msg_entrega_resumo_tipo_servico_vazio);
            }
            exibirErrorViewServico(msg);
        } else {
            layoutTipoServico.setVisibility(View.VISIBLE);
            // RecyclerView
            boolean isGrid = (recyclerView.getLayoutManager() instanceof GridLayoutManager);
            adapter = new ServicoItemAdapter(activity, list, listClickListener, null, isGrid, true);
            recyclerView.setAdapter(adapter);

            // The click waits for the first pre-draw, since view holders exist only after layout;
            // the listener removes itself first so it fires once.
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    try {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Example: after rotation with the third item selected,
                        // selectedIndexRestore is 2, position 2 is clicked and flagSelectedRestore
                        // becomes true; on a fresh screen it is -1 and the first selectable
                        // position is clicked with the flag false.
                        int index = (selectedIndexRestore < 0 ? adapter.getFirstSelectable(): selectedIndexRestore);
                        flagSelectedRestore = (selectedIndexRestore >= 0);

                        // findViewHolderForAdapterPosition returns null for a position that is not
                        // laid out; the exception that follows is caught and no item gets
                        // selected.
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                        holder.itemView.performClick();
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
            // Posted scroll brings the newly shown service section into view.
            scrollToBottom();

            // The coupon count is requested only once a non-empty price list is on screen.
            carregarCupomCount();
        }
    }

    /**
     * Posts with the request and client ids in the query string and an empty parameter map. The
     * reply goes to calcularValoresVolleyCallback under the tag SERVICO_ITEM_LISTAR, which
     * onPause_onDestroy cancels. Also used by the error view's retry.
     */
    private void calcularValores() {
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        String url = getString(R.string.server_url_webservices) +
                "ServicoItem/CalcularValoresEntrega?" +
                "solicitacaoID=" + objSolicitacaoEntrega.getSolicitacaoId() +
                "&clienteID=" + usuarioId;
        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, calcularValoresVolleyCallback, "SERVICO_ITEM_LISTAR");
    }

    /**
     * Alterar simply closes this screen without setting a result, returning to the screen that
     * opened it.
     */
    private View.OnClickListener btnAlterarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * After validar passes, the flow splits. Example: possePagamento 2, receberColetaOuEntrega "E"
     * and three destinations send the request to EntregaDestinosCobrarActivity first, and
     * confirmation follows in onActivityResult; with a single destination or any other value,
     * route and payment are set on the request here and it is confirmed immediately.
     */
    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (validar()) {
                // getReceberColetaOuEntrega is null-checked before equals, since a null value
                // would otherwise throw.
                boolean temEntrega = objFormaPagamento.getPossePagamento() == 2L;
                temEntrega = temEntrega && objFormaPagamento.getReceberColetaOuEntrega() != null &&
                        objFormaPagamento.getReceberColetaOuEntrega().equals("E");
                temEntrega = temEntrega && objSolicitacaoEntrega.getListDestinoMercadorias().size() > 1;

                if (temEntrega) {
                    startEntregaDestinosCobrarActivity();
                } else {
                    CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                    objSolicitacaoEntrega.setRotaPagamento(objCalculoServicoItem, objFormaPagamento);

                    confirmarSolicitacao();
                }
            }
        }
    };

    /**
     * Payment is checked before the service, so with neither chosen only the payment message
     * appears. Returns true only when a payment exists and the adapter has a selected item;
     * otherwise a long toast explains what is missing.
     */
    private boolean validar() {
        boolean valida = false;

        String msg = null;
        if (objFormaPagamento == null) {
            msg = getString(R.string.msg_entrega_resumo_forma_pagamento_nao_selecionado);
        } else if (adapter != null && adapter.getSelectedItem() != null) {
            valida = true;
        } else {
            msg = getString(R.string.msg_entrega_resumo_tipo_servico_nao_selecionado);
        }
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        return valida;
    }

    /**
     * Every view id takes the default branch. When the selected item equals
     * adapter.getPreviousSelectedItem, the tap was on the row already chosen and its detail screen
     * opens. Otherwise the scheduling notice, service name, message or help button and the
     * discount are refreshed, and, except on the restore click, the payment method is reloaded for
     * the new item.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {

        @Override
        public void onClickListener(View view, int position, CalculoServicoItem item) {

            switch (view.getId()) {
                default: {
                    CalculoServicoItem selected = adapter.getSelectedItem();

                    if (selected.equals(adapter.getPreviousSelectedItem())) {
                        // click na mesma linha

                        Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                        intent.putExtra(CalculoServicoItem.EXTRA_KEY, selected);
                        intent.putExtra("EXTRA_FLAG_DESTINO", true);
                        startActivity(intent);
                    } else {
                        // click em outra linha
                        textAvisoMsg.setText(selected.getMensagemAgendamento());
                        AppUtil.setVisibleTextView(textAvisoMsg);

                        textTipoServico.setText(selected.getServicoNome());
                        // Popup messages are kept behind the help button, which shows them in a
                        // dialog; other messages are shown inline.
                        if (selected.isExibeMensagemPopUp() && !TextUtils.isEmpty(selected.getMensagem())) {
                            btnTipoServicoHelp.setVisibility(View.VISIBLE);
                            textTipoServicoMensagem.setText(null);
                        } else {
                            btnTipoServicoHelp.setVisibility(View.GONE);
                            textTipoServicoMensagem.setText(selected.getMensagem());
                        }
                        atualizarValorDesconto(selected);

                        // On the restore click the bundle's payment is kept instead of being
                        // cleared and refetched.
                        if (!flagSelectedRestore) {
                            carregarFormaPagamento(selected);
                        }
                    }
                    // Reset after each click, so later taps act normally and the next recreation
                    // uses the index saved in onSaveInstanceState.
                    selectedIndexRestore = -1;
                    flagSelectedRestore = false;
                    break;
                }
            }
        }
    };

    /**
     * Recomputes the navigation arrows on each scroll of the service list.
     */
    private RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            showRecyclerBtnLeftRight();
        }
    };

    /**
     * Shows the selected item's message in a dialog; does nothing when nothing is selected.
     */
    private View.OnClickListener btnTipoServicoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter != null && adapter.getSelectedItem() != null) {
                AppUtil.showAlertDialog(activity, adapter.getSelectedItem().getMensagem());
            }
        }
    };

    /**
     * The TIPO_SERVICO_HORIZONTAL preference, defaulting to ClUber.Defaults, picks a horizontal
     * list; otherwise a three-column grid is used.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager;

        if (sharedPreferences.getBoolean("TIPO_SERVICO_HORIZONTAL", ClUber.Defaults.TIPO_SERVICO_HORIZONTAL)) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            layoutManager = linearLayoutManager;
        } else {
            layoutManager = new GridLayoutManager(activity, 3);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    /**
     * Both arrows start hidden. GridLayoutManager is itself a LinearLayoutManager with vertical
     * orientation, so the orientation check keeps the arrows off in grid mode. Example: five items
     * with positions 1 to 3 fully visible show both arrows; once 2 to 4 are fully visible the
     * right arrow hides.
     */
    private void showRecyclerBtnLeftRight() {
        btnRecyclerLeft.setVisibility(View.GONE);
        btnRecyclerRight.setVisibility(View.GONE);

        if (adapter != null && adapter.getList() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
                // mostra setas de navegacao
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    btnRecyclerLeft.setVisibility(View.GONE);
                } else {
                    btnRecyclerLeft.setVisibility(View.VISIBLE);
                }
                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                    btnRecyclerRight.setVisibility(View.GONE);
                } else {
                    btnRecyclerRight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Retry calls calcularValores, which hides the error view again and shows the progress bar.
     */
    private void exibirErrorViewServico(String msg) {
        layoutTipoServico.setVisibility(View.GONE);

        errorView.setVisibility(View.VISIBLE);
        errorView.setSubtitle(msg);
        errorView.setRetryListener(new ErrorView.RetryListener() {

            @Override
            public void onRetry() {
                calcularValores();
            }
        });

        scrollToBottom();
    }

    /**
     * On success the CalculoServicoItem array is parsed, and its raw JSON is stored on the
     * request, which onSaveInstanceState saves, so a recreated screen shows it without another
     * call. On error the server message is used, or a default text when it is empty.
     */
    private VolleyCallback calcularValoresVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArray = response.getJSONArray("CalculoServicoItem");
            Type listType = new TypeToken<ArrayList<CalculoServicoItem>>(){}.getType();
            List<CalculoServicoItem> list = gson.fromJson(jsonArray.toString(), listType);

            objSolicitacaoEntrega.setJsonLstCalculoServicoItem(jsonArray.toString());

            exibirValores(list);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_entrega_resumo_calcular_valores_erro_default);
            }
            exibirErrorViewServico(msg);
        }
    };

    /**
     * The reply is applied only if the item it was asked for is still selected and no payment was
     * chosen meanwhile. Example: the user taps item 10, then item 12 before the reply; the reply
     * for 10 is ignored. A choice made in FormaPagamentoActivity before the reply also stays.
     * Errors are only logged, leaving the default label.
     */
    private VolleyCallbackParams formaPagamentoVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            long servicoItemID = (long) params.get(PARAM_SERVICO_ITEM_ID);
            if (adapter != null && adapter.getSelectedItem() != null &&
                    adapter.getSelectedItem().getServicoItemID() == servicoItemID &&
                    objFormaPagamento == null) {
                Gson gson = new Gson();
                objFormaPagamento = gson.fromJson(response.getString("FormaPagamento"), FormaPagamento.class);
                exibirFormaPagamento();
                atualizarValorDesconto();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);
        }
    };

    /**
     * A null item clears the payment. An item of client type CLIENTE_FATURADO gets a payment built
     * locally by FormaPagamento.newFaturado, with the payment and coupon buttons hidden and no
     * server call. Otherwise the buttons return and the last payment method is fetched with the
     * origin coordinates and the item total, tagged FORMA_PAGAMENTO_ULTIMA.
     */
    private void carregarFormaPagamento(CalculoServicoItem objCalculoServicoItem) {
        if (objCalculoServicoItem == null) {
            objFormaPagamento = null;
            exibirFormaPagamento();
        } else {
            boolean isItemFaturado = objCalculoServicoItem.getTipoClienteID() == Constantes.Tipos.CLIENTE_FATURADO;

            if (isItemFaturado) {
                objFormaPagamento = FormaPagamento.newFaturado(getResources());
                exibirFormaPagamento();
                atualizarValorDesconto(objCalculoServicoItem);

                btnTipoPagamento.setVisibility(View.GONE);
                btnCupom.setVisibility(View.GONE);
            } else {
                // Cleared before the request so the previous item's payment is not kept and the
                // callback's null check can pass.
                objFormaPagamento = null;
                exibirFormaPagamento();

                btnTipoPagamento.setVisibility(View.VISIBLE);
                btnCupom.setVisibility(View.VISIBLE);

                String url = getString(R.string.server_url_webservices) + "Cliente/UltimaFormaPagamento";
                Map<String, String> params = new HashMap<>();
                params.put("clienteID", String.valueOf(usuarioId));
                params.put("servicoItemID", String.valueOf(objCalculoServicoItem.getServicoItemID()));
                params.put("latitude", objSolicitacaoEntrega.getObjOrigemEndereco().getLat());
                params.put("longitude", objSolicitacaoEntrega.getObjOrigemEndereco().getLon());
                params.put("valor", String.valueOf(objCalculoServicoItem.getValorTotal()));
                params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_ENTREGA));

                Map<String, Object> paramsCallback = new HashMap<>();
                paramsCallback.put(PARAM_SERVICO_ITEM_ID, objCalculoServicoItem.getServicoItemID());

                VolleyController.getInstance(activity)
                        .makeRequest(Request.Method.GET, url, params, formaPagamentoVolleyCallback, paramsCallback, "FORMA_PAGAMENTO_ULTIMA");
            }
        }
    }

    /**
     * Sets the label and the drop-down arrow on the right. When an icon URL exists, Glide loads it
     * at 16dp and, once ready, places it on the left while keeping the arrow. Without a payment
     * the default text is shown. In every case the payment is then passed to the adapter.
     */
    private void exibirFormaPagamento() {
        final Resources res = getResources();

        if (objFormaPagamento != null) {
            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null,  ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                int imgSize = AppUtil.convertDpToPx(activity, 16);

                Glide.with(activity).asDrawable().load(objFormaPagamento.getIcone())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions()
                                .override(imgSize, imgSize))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null,  ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        } else {
            btnTipoPagamento.setText(R.string.entrega_resumo_btn_forma_pagamento);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null,  ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
        }

        atualizarListaServicoItemPagamento();
    }

    /**
     * On success the returned SolicitacaoClienteEntrega opens EntregaOkActivity, and this screen
     * returns RESULT_OK and closes. On error the error object goes to Cartao.getIntentCartaoToken;
     * a non-null intent opens the card screen, and confirmation is sent again when it returns
     * RESULT_OK; otherwise a toast shows the server message or a default.
     */
    private VolleyCallbackParams confirmaVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "confirmaVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            SolicitacaoClienteEntrega objSolicitacaoClienteEntrega =
                    SolicitacaoClienteEntrega.decodeJson(response.getString("SolicitacaoClienteEntrega"));

            Intent intent = new Intent(activity, EntregaOkActivity.class);
            intent.putExtra(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoClienteEntrega);

            startActivity(intent);

            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "confirmaVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (activity != null) {
                Intent intent = Cartao.getIntentCartaoToken(activity, errorMessage.getObj());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CARTAO_COMPLEMENTO);
                } else {
                    String msg = errorMessage.getMessage();
                    if (msg.isEmpty()) {
                        msg = getString(R.string.msg_entrega_resumo_confirmar_solicitacao_erro_default);
                    }

                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Uses the current selection; does nothing when there is none.
     */
    private void atualizarValorDesconto() {
        if (adapter != null && adapter.getSelectedItem() != null) {
            atualizarValorDesconto(adapter.getSelectedItem());
        }
    }

    /**
     * Three states: without a promotion the whole block hides; with a promotion not valid for the
     * current payment only the invalid-payment message shows; otherwise the discount text for the
     * item shows, and its complement line hides when empty.
     */
    private void atualizarValorDesconto(CalculoServicoItem objSelected) {
        Promocao objPromocao = objSolicitacaoEntrega.getObjPromocao();
        if (objPromocao == null) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.GONE);
            layoutValorAtualizado.setVisibility(View.GONE);
        } else if (!objPromocao.isValido(objFormaPagamento)) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.VISIBLE);
            layoutValorAtualizado.setVisibility(View.VISIBLE);

            textValorAtualizadoComplemento.setText(R.string.msg_promocao_tipo_pagamento_invalido);
        } else {
            textValorAtualizado.setText(objPromocao.getTextDesconto(getResources(), objSelected));
            textValorAtualizadoComplemento.setText(objPromocao.getTextDescontoComplemento(getResources(), objSelected));

            textValorAtualizado.setVisibility(View.VISIBLE);
            textValorAtualizadoComplemento.setVisibility(TextUtils.isEmpty(textValorAtualizadoComplemento.getText()) ? View.GONE : View.VISIBLE);
            layoutValorAtualizado.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads service item, payment type, card, value and discount from the request, so
     * setRotaPagamento must have run first, as both callers do; the card retry reuses those
     * values. PromocaoID is 0 without a promotion. objFormaPagamento must be non-null here. The
     * progress dialog is indeterminate and not cancelable.
     */
    private void confirmarSolicitacao() {
        String url = getString(R.string.server_url_webservices) + "Solicitacao/ConfirmarSolicitacaoEntrega";
        Map<String, String> params = new HashMap<>();
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoEntrega.getSolicitacaoId()));
        params.put("ServicoItemID", String.valueOf(objSolicitacaoEntrega.getObjCalculoServicoItem().getServicoItemID()));
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoEntrega.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objSolicitacaoEntrega.getCartaoID()));
        params.put("Valor", String.valueOf(objSolicitacaoEntrega.getValor()));
        params.put("ValorDesconto", String.valueOf(objSolicitacaoEntrega.getValorDesconto()));
        params.put("RetornoSomado", String.valueOf(true));
        params.put("PromocaoID", String.valueOf(objSolicitacaoEntrega.getObjPromocao() == null ? 0L : objSolicitacaoEntrega.getObjPromocao().getPromocaoID()));
        params.put("objCalculoServicoItem", objSolicitacaoEntrega.getJsonCalculoServicoItem());

        Map<String, Object> paramsCallback = new HashMap<>();
        paramsCallback.put("tipoPagamentoID", objFormaPagamento.getTipoPagamentoID());

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_resumo_confirmar_solicitacao_processando), true, false);

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, confirmaVolleyCallback, paramsCallback, "SOLICITACAO_CONFIRMAR");
    }

    /**
     * Without a selection the payment screen receives service-item id 0 and value 0; the origin
     * coordinates are always sent. The choice returns under REQUEST_TIPO_PAGAMENTO.
     */
    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long servicoItemID = 0;
            double valor = 0;

            if (adapter != null && adapter.getSelectedItem() != null) {
                CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                servicoItemID = objCalculoServicoItem.getServicoItemID();
                valor = objCalculoServicoItem.getValorTotal();
            }

            Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            intent.putExtra("EXTRA_LATITUDE", objSolicitacaoEntrega.getObjOrigemEndereco().getLat());
            intent.putExtra("EXTRA_LONGITUDE", objSolicitacaoEntrega.getObjOrigemEndereco().getLon());
            intent.putExtra("EXTRA_VALOR", valor);
            intent.putExtra("EXTRA_TIPO_SOLICITACAO", Constantes.Tipos.SOLICITACAO_ENTREGA);

            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    /**
     * Passes the current promotion, the payment type id or 0 when none, and the origin city and
     * state; the chosen promotion returns under REQUEST_PROMOCAO.
     */
    private View.OnClickListener btnCupomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long tipoPagamentoID = (objFormaPagamento == null ? 0L : objFormaPagamento.getTipoPagamentoID());

            Intent intent = new Intent(activity, PromocaoActivity.class);
            intent.putExtra(Promocao.EXTRA_KEY, objSolicitacaoEntrega.getObjPromocao());
            intent.putExtra("EXTRA_TIPO_PAGAMENTO_ID", tipoPagamentoID);
            intent.putExtra("EXTRA_CIDADE_DESC", objSolicitacaoEntrega.getObjOrigemEndereco().getCidadeDesc());
            intent.putExtra("EXTRA_ESTADO_SIGLA", objSolicitacaoEntrega.getObjOrigemEndereco().getEstadoSigla());

            startActivityForResult(intent, REQUEST_PROMOCAO);
        }
    };

    /**
     * Posted so it runs after pending layout, when the scroll view's bottom reflects the new
     * content.
     */
    private void scrollToBottom() {
        scrollView.post(new Runnable() {

            @Override
            public void run() {
                scrollView.scrollTo(0, scrollView.getBottom());
            }
        });
    }

    /**
     * The destinations screen gets the whole request; its RESULT_OK leads to confirmation in
     * onActivityResult.
     */
    private void startEntregaDestinosCobrarActivity() {
        Intent intent = new Intent(activity, EntregaDestinosCobrarActivity.class);
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);

        startActivityForResult(intent, EntregaDestinosCobrarActivity.REQUEST_DESTINOS_COBRAR);
    }

    /**
     * The badge is hidden first so a stale count is not shown while the new one loads.
     */
    private void carregarCupomCount() {
        exibirCupomCount(0);

        String url = getString(R.string.server_url_webservices) + "Promocao/Count";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidade", objSolicitacaoEntrega.getObjOrigemEndereco().getCidadeDesc());
        params.put("estado", objSolicitacaoEntrega.getObjOrigemEndereco().getEstadoSigla());

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, cupomCountVolleyCallback, "CUPOM_COUNT");
    }

    /**
     * A positive count shows the plural text; zero or less hides the badge. optInt yields 0 when
     * the key is missing, which also hides it.
     */
    private void exibirCupomCount(int count) {
        if (count > 0) {
            textBtnCupomCount.setVisibility(View.VISIBLE);
            String text = getResources().getQuantityString(R.plurals.promocao_disponiveis, count, count);
            textBtnCupomCount.setText(text);
        } else {
            textBtnCupomCount.setVisibility(View.GONE);
            textBtnCupomCount.setText(null);
        }
    }

    private VolleyCallback cupomCountVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            int count = response.optInt("CountPromocao");
            exibirCupomCount(count);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cupomCountVolleyCallback: onError: " + errorMessage);
        }
    };

    private void atualizarListaServicoItemPagamento() {
        if (adapter != null) {
            adapter.atualizarPagamento(objFormaPagamento);
        }
    }

    /**
     * Each branch acts only on RESULT_OK. A new payment refreshes the label and discount. Return
     * from the destinations screen is validated again, then route and payment are set and
     * confirmed, as in Proximo's direct path. A new promotion is stored on the request and the
     * discount refreshed. A completed card step resends confirmation with the values already on
     * the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_TIPO_PAGAMENTO: {
                if (resultCode == Activity.RESULT_OK) {
                    objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                    exibirFormaPagamento();
                    atualizarValorDesconto();
                }
                break;
            }
            case EntregaDestinosCobrarActivity.REQUEST_DESTINOS_COBRAR: {
                if (resultCode == Activity.RESULT_OK && validar()) {
                    CalculoServicoItem objCalculoServicoItem = adapter.getSelectedItem();
                    objSolicitacaoEntrega.setRotaPagamento(objCalculoServicoItem, objFormaPagamento);

                    confirmarSolicitacao();
                }
                break;
            }
            case REQUEST_PROMOCAO: {
                if (resultCode == Activity.RESULT_OK) {
                    Promocao objPromocao = (Promocao) data.getSerializableExtra(Promocao.EXTRA_KEY);
                    objSolicitacaoEntrega.setObjPromocao(objPromocao);
                    atualizarValorDesconto();
                }
                break;
            }
            case REQUEST_CARTAO_COMPLEMENTO: {
                if (resultCode == Activity.RESULT_OK) {
                    confirmarSolicitacao();
                }
            }
        }
    }

    /**
     * Cancels the listing, payment lookup and confirmation requests by tag and dismisses the
     * progress dialog.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity)
                .cancelRequest("SERVICO_ITEM_LISTAR", "FORMA_PAGAMENTO_ULTIMA", "SOLICITACAO_CONFIRMAR");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Stores the selected index both in the field and in the bundle, next to the request, with its
     * cached price JSON, and the payment, all of which onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        selectedIndexRestore = (adapter == null ? -1: adapter.getSelectedIndex());

        outState.putSerializable(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        outState.putSerializable(FormaPagamento.EXTRA_KEY, objFormaPagamento);
        outState.putInt(STATE_CALCULO_SERVICO_ITEM_SELECTED_INDEX, selectedIndexRestore);
        super.onSaveInstanceState(outState);
    }
}
