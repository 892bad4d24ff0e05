/*
 * Lists the user's payment methods for settlements and manages the credit cards among them.
 * Loading runs as two chained GETs: verificarTipoPagamento asks whether the credit-card payment
 * type is active and stores the answer in flagCartaoCredito, and only then listarFormaPagamento
 * fetches the methods, so the list callback can decide whether to add an add-card row. A tap
 * deletes a card, returns an approved method to the caller when started with EXTRA_PARCERIA, or
 * opens CartaoCadastroActivity, whose OK result reloads the list. Each request and callback
 * switches the progress bar, error view and empty view, and onPause_onDestroy cancels pending
 * requests by tag.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.FormaPagamentoAcertoAdapter;
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.classe.TipoPagamentoAcerto;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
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

public class FormaPagamentoAcertoActivity extends BaseActivity {

    public static final String TAG = FormaPagamentoAcertoActivity.class.getSimpleName();

    /**
     * Request code for CartaoCadastroActivity; onActivityResult reloads the list only for this
     * code together with RESULT_OK.
     */
    public final static int REQUEST_CRUD = 1001;

    /**
     * Boolean intent extra. When true, tapping an approved method ends the screen with that method
     * as the result.
     */
    public final static String EXTRA_PARCERIA = "EXTRA_PARCERIA";

    /**
     * Key under which verificarTipoPagamento passes the queried type id to its callback through
     * the extra params map.
     */
    private static final String PARAM_TIPO_PAGAMENTO_ID = "PARAM_TIPO_PAGAMENTO_ID";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private FormaPagamentoAcertoAdapter adapter;

    /**
     * False until a type check succeeds with an active type; both the list callback and
     * showEmptyView read it to decide whether to offer adding a card.
     */
    private boolean flagCartaoCredito = false;
    private boolean flagParceria;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);
        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Defaults to false, so without the extra the list only supports deleting and adding
        // cards.
        flagParceria = getIntent().getBooleanExtra(EXTRA_PARCERIA, false);

        progressBar = (ProgressBar) findViewById(R.id.forma_pagamento_progress);
        recyclerView = (RecyclerView) findViewById(R.id.forma_pagamento_recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity,
                DividerItemDecoration.VERTICAL, 16, 16));

        // Starts the chain; the list itself is requested later, from the type callback.
        verificarDados();
    }

    /**
     * Anything that is not a FormaPagamentoAcerto is handled as a GenericObject, which here is
     * only the add-card row.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Object>() {
        @Override
        public void onClickListener(View v, int position, Object object) {
            int id = v.getId();

            if (object instanceof FormaPagamentoAcerto) {
                // The delete button is checked first, so it works in both modes; the position lets
                // excluirCartao look up the tapped item.
                if (id == R.id.item_forma_pagamento_btn_cartao_excluir) {
                    excluirCartao(((FormaPagamentoAcerto)object).getCartao().getCartaoID(), position);
                } else if (flagParceria) {
                    FormaPagamentoAcerto formaPagamentoAcerto = (FormaPagamentoAcerto) object;
                    // Methods that are not approved are ignored in partnership mode, so the tap
                    // does nothing.
                    if (formaPagamentoAcerto.isAprovado()) {
                        Intent it = new Intent();
                        it.putExtra(FormaPagamentoAcerto.EXTRA_KEY, formaPagamentoAcerto);
                        setResult(Activity.RESULT_OK, it);
                        finish();
                    }
                }

            } else if (((GenericObject)object).getId() == GenericObject.GenericObjectID.NEW_CARTAO_CREDITO) {
                startActivityCadastroCartao("C");
            }
        }
    };

    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onSuccess: "+result.toString());

            progressBar.setVisibility(View.GONE);

            // getJSONArray throws JSONException if the key is missing, which leaves the method
            // before any list is built.
            JSONArray jsonArray = result.getJSONArray("FormaPagamento");

            Type type = new TypeToken<ArrayList<FormaPagamentoAcerto>>() {}.getType();

            Gson gson = new Gson();
            List<FormaPagamentoAcerto> lista = gson.fromJson(jsonArray.toString(), type);

            // A null activity or a null list skips every UI change, leaving only the progress bar
            // hidden.
            if (activity != null && lista != null) {
                if (!lista.isEmpty()) {
                    adapter = new FormaPagamentoAcertoAdapter(activity, lista, listClickListener, null);
                    // Each load replaces the adapter; the add-card row is appended afterwards, so
                    // it is always the last item.
                    recyclerView.setAdapter(adapter);

                    if (flagCartaoCredito) {
                        adapter.add(new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_CREDITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito)));
                    }
                } else {
                    // An empty list goes to the empty view instead, which offers the add-card
                    // action itself when cards are enabled.
                    showEmptyView();
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: "+errorMessage);

            progressBar.setVisibility(View.GONE);

            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_forma_pagamento_listar_erro_default);
            }
            // Retry restarts from the type check rather than from the list, so flagCartaoCredito
            // is refreshed as well.
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    verificarTipoPagamento(Constantes.Tipos.PAGAMENTO_ACERTO_CARTAO_CREDITO);
                }
            });
        }
    };

    private VolleyCallbackParams tipoPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "tipoPagamentoVolleyCallback: onSuccess: "+result.toString());

            Gson gson = new Gson();
            TipoPagamentoAcerto tipoPagamento = gson.fromJson(result.getString("TipoPagamentoAcerto"), TipoPagamentoAcerto.class);

            if (activity != null) {
                long tipoPagamentoId = (Long) params.get(PARAM_TIPO_PAGAMENTO_ID);

                // e.g. a type whose isAtivo() is true enables the add-card row, while a missing or
                // inactive type disables it.
                boolean cartaoCreditoAtivo = (tipoPagamento != null && tipoPagamento.isAtivo());

                flagCartaoCredito = cartaoCreditoAtivo;

                // The list is requested only here, after the flag is set, so the first list load
                // always sees the value from this response.
                listarFormaPagamento();
            }
         }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "tipoPagamentoVolleyCallback: onError: "+errorMessage);

            // A failed type check is reported the same way as a failed list load, including its
            // retry.
            formaPagamentoVolleyCallback.onError(errorMessage);
        }
    };

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "excluirVolleyCallback: onSuccess: "+result.toString());

            // Only the spinner is hidden, because the list stayed attached during the delete.
            progressBar.setVisibility(View.GONE);

            // The row tapped is found again by its item, as other deletes may have moved it since.
            int position = adapter.getList().indexOf(params.get("item"));
            if (position >= 0) adapter.removeItem(position);

            int itemCount = adapter.getItemCount();
            // While the add-card row is present the count never reaches 0; e.g. one card plus that
            // row leaves 1 after the card is deleted, so the empty view appears here only when
            // cards are disabled.
            if (itemCount <= 0) {
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: "+errorMessage);

            progressBar.setVisibility(View.GONE);

            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_cartao_excluir_erro_default);
            }
            // Nothing is removed on failure, so the card stays in the list.
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    private void verificarDados() {
        verificarTipoPagamento(Constantes.Tipos.PAGAMENTO_ACERTO_CARTAO_CREDITO);
    }

    private void listarFormaPagamento() {
        // Defaults to 0 when no user id is stored.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String serverUrl = getString(R.string.server_url_webservices) +
                "TipoPagamentoAcerto/FormasPagamento";
        // With usuarioId 42 the URL ends in
        // FormasPagamento?tipoClientePrestador=1&usuarioID=42&pix=true; everything travels in the
        // query, so the params map stays empty.
        serverUrl = serverUrl+"?tipoClientePrestador="+ 1;
        serverUrl = serverUrl+"&usuarioID="+usuarioId;
        serverUrl = serverUrl+"&pix=true";

        Map<String, String> params = new HashMap<>();

        hideErrorView();

        progressBar.setVisibility(View.VISIBLE);
        // The old adapter is detached so its rows cannot be tapped while the new list loads.
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, serverUrl, params, formaPagamentoVolleyCallback, "FORMA_PAGAMENTO_LISTAR");
    }

    private void verificarTipoPagamento(long tipoPagamentoId) {
        String serverUrl = getString(R.string.server_url_webservices) +
                "TipoPagamentoAcerto/"+tipoPagamentoId;

        Map<String, String> params = new HashMap<>();
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put(PARAM_TIPO_PAGAMENTO_ID, tipoPagamentoId);

        hideErrorView();

        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, serverUrl, params, tipoPagamentoVolleyCallback, extraParams, "TIPO_PAGAMENTO_CONSULTAR");
    }

    private void excluirCartao(long cartaoID, int position) {
        String serverUrl = getString(R.string.server_url_webservices) +
                "Cartao/"+cartaoID;

        Map<String, String> params = new HashMap<>();
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("item", adapter.getList().get(position));

        // Unlike the loads, the delete leaves the list attached, so further taps still reach
        // listClickListener.
        progressBar.setVisibility(View.VISIBLE);

        VolleyController.getInstance(activity).makeRequest(Request.Method.DELETE, serverUrl, params, excluirVolleyCallback, extraParams, "CARTAO_CREDITO_EXCLUIR");
    }

    private void showEmptyView() {
        // With cards enabled, the empty view's button opens card registration; otherwise the empty
        // view shows only the message.
        if (flagCartaoCredito) {
            showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio),
                    getString(R.string.forma_pagamento_listar_btn_vazio),
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            startActivityCadastroCartao("C");
                        }
                    });
        } else {
            showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio));
        }
    }

    private void startActivityCadastroCartao(String tipoCartao) {
        Intent intent = new Intent(activity, CartaoCadastroActivity.class)
                .putExtra("EXTRA_TIPO_CARTAO", tipoCartao);
        startActivityForResult(intent, REQUEST_CRUD);
    }

    /**
     * Uses the same three tags that the makeRequest calls in this class pass.
     */
    @Override
    protected void onPause_onDestroy() {
        //cancelar chamadas pendentes
        VolleyController.getInstance(activity).cancelRequest("FORMA_PAGAMENTO_LISTAR",
                "TIPO_PAGAMENTO_CONSULTAR",
                "CARTAO_CREDITO_EXCLUIR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CRUD:
                //retorno do cadastro de cartao
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads only the list, so flagCartaoCredito keeps the value from the earlier
                    // type check.
                    listarFormaPagamento();
                }
                break;
        }
    }
}
