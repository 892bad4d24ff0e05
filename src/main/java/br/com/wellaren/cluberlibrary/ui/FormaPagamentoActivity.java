/*
 * Shows the signed-in client's payment methods, fetched from the web service, in two modes:
 * picking a method for a service request, where an approved method is returned as the activity
 * result, or managing cards and the wallet balance. onCreate reads the extras, loads ads and calls
 * verificarDados, which starts a chain of requests. Outside request mode the balance is fetched
 * first, and both modes then check the credit payment type, then the debit type, then list the
 * methods. The two card flags set during that chain decide which "new card" rows are appended and
 * what the empty view offers. Every request carries a tag so onPause_onDestroy can cancel it.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.FormaPagamentoAdapter;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.TipoPagamentoRecarga;
import br.com.wellaren.cluberlibrary.generic.GenericObject;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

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

/**
 * Request data such as the service item, provider, coordinates, value and pix flag is read from
 * the launching Intent once, in onCreate, and reused in every URL built later.
 */
public class FormaPagamentoActivity extends BaseActivity {

    public static final String TAG = "FormaPagamentoActivity";

    /**
     * When this extra is true, tapping an approved method returns it with RESULT_OK and finishes,
     * and the wallet layout is hidden.
     */
    public static final String EXTRA_SOLICITACAO = "EXTRA_SOLICITACAO";

    /**
     * A positive service item ID switches the listing to the per-provider endpoint and is added to
     * the type checks. In request mode, zero or less shows an empty message and no request is
     * made.
     */
    public static final String EXTRA_SERVICO_ITEM_ID = "EXTRA_SERVICO_ITEM_ID";
    public static final String EXTRA_PRESTADOR_ID = "EXTRA_PRESTADOR_ID";
    public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    public static final String EXTRA_VALOR = "EXTRA_VALOR";
    public static final String EXTRA_TIPO_SOLICITACAO = "EXTRA_TIPO_SOLICITACAO";
    public static final String EXTRA_PIX = "EXTRA_PIX";

    /**
     * Key in the params map handed to tipoPagamentoVolleyCallback, so the one callback can tell
     * whether it is answering the credit check or the debit check.
     */
    private static final String PARAM_TIPO_PAGAMENTO_ID = "PARAM_TIPO_PAGAMENTO_ID";

    /**
     * A RESULT_OK from card registration reloads the list, and a RESULT_OK from adding balance
     * reloads the balance (see onActivityResult).
     */
    public static final int REQUEST_CRUD = 1001;
    public static final int REQUEST_SALDO = 1002;

    /**
     * These flags stay false until the type checks answer. They control the appended new-card
     * rows, how many rows the delete callback discounts, and which empty view is shown.
     */
    private boolean flagCartaoCredito = false;
    private boolean flagCartaoDebito = false;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ModelAnuncios objModelAnuncios;
    private FormaPagamentoAdapter adapter;

    private boolean flagSolicitacao;
    private long servicoItemID;
    private String latitude;
    private String longitude;
    private long prestadorID;
    private double valor;
    private boolean flagPix;
    private int tipoSolicitacao;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private AnuncioView anuncioView;
    private ViewGroup layoutCarteira;
    private TextView textSaldo;
    private Button btnSaldo;

    /**
     * Rows are told apart by runtime type. FormaPagamento rows handle the delete button, or
     * selection in request mode; outside request mode a tap on the row body does nothing. Methods
     * that are not approved are ignored on selection.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener() {
        @Override
        public void onClickListener(View view, int position, Object object) {

            int id = view.getId();

            if (object instanceof FormaPagamento) {
                if (id == R.id.item_forma_pagamento_btn_cartao_excluir) {
                    // Only the adapter position is passed here; excluirCartao captures the item at
                    // that position so the callback can find it again later.
                    excluirCartao(((FormaPagamento)object).getCartao().getCartaoID(), position);
                } else if (flagSolicitacao) {
                    FormaPagamento formaPagamento = (FormaPagamento) object;
                    if (formaPagamento.isAprovado()) {
                        Intent intent = new Intent();
                        intent.putExtra(FormaPagamento.EXTRA_KEY, formaPagamento);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            } else {
                // Any row that is not a FormaPagamento is cast to GenericObject; the only such
                // rows this class adds are the two new-card rows.
                GenericObject genericObject = (GenericObject) object;

                if (genericObject.getId() == GenericObject.GenericObjectID.NEW_CARTAO_CREDITO) {
                    // "C" and "D" are the card type codes sent to CartaoCadastroActivity as
                    // EXTRA_TIPO_CARTAO, the same values tipoCartaoDialog uses.
                    startActivityCadastroCartao("C");
                } else if (genericObject.getId() == GenericObject.GenericObjectID.NEW_CARTAO_DEBITO) {
                    startActivityCadastroCartao("D");
                }
            }
        }
    };

    private View.OnClickListener btnSaldoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Started for a result so that a RESULT_OK triggers consultarSaldo in
            // onActivityResult.
            startActivityForResult(
                    new Intent(activity, SaldoAdicionarActivity.class),
                    REQUEST_SALDO);
        }
    };

    private View.OnClickListener textSaldoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, SaldoHistoricoActivity.class));
        }
    };

    /**
     * Refreshes only the footer ads when an ACTION_ANUNCIO_GET broadcast arrives. It is registered
     * at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                ModelAnuncios objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosFormaPagamento();
                // When the model has no payment-screen ad list, null is passed on to the view.
                anuncioView.setAnuncios(listaAnuncios == null ? null : listaAnuncios.getListaRodape());
            }
        }
    };

    /**
     * Final step of the request chain, and also the shared error handler for the other callbacks.
     * The "FormaPagamento" array is parsed with Gson into a typed list.
     */
    private VolleyCallback formaPagamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            progressBar.setVisibility(View.GONE);

            JSONArray array = response.getJSONArray("FormaPagamento");
            Type typeFormaPagamento = new TypeToken<ArrayList<FormaPagamento>>(){}.getType();

            List<FormaPagamento> lista = new Gson().fromJson(array.toString(), typeFormaPagamento);

            if (activity == null) {
                return;
            }

            if (lista == null) {
                return;
            }

            // A fresh adapter is built and the new-card rows go after the methods. For example,
            // two cards with both flags true gives four rows: card, card, new credit, new debit.
            if (!lista.isEmpty()) {

                adapter = new FormaPagamentoAdapter(activity, lista, listClickListener, null);
                recyclerView.setAdapter(adapter);

                if (flagCartaoCredito) {
                    GenericObject objCartaoCredito = new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_CREDITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito));
                    adapter.add(objCartaoCredito);
                }

                if (flagCartaoDebito) {
                    GenericObject objCartaoDebito = new GenericObject(GenericObject.GenericObjectID.NEW_CARTAO_DEBITO, getString(R.string.forma_pagamento_listar_btn_ins_cartao_debito));
                    adapter.add(objCartaoDebito);
                }

            } else {
                // EMPTY view
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_forma_pagamento_listar_erro_default);
            }

            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    verificarDados();
                }
            });
        }
    };

    /**
     * Runs twice per chain. The credit answer sets flagCartaoCredito and the recharge button, then
     * asks about debit; the debit answer sets flagCartaoDebito and lists the methods. Any ID other
     * than credit is handled as the debit step.
     */
    private VolleyCallbackParams tipoPagamentoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {

            String tipoPagamentoJson = response.getString("TipoPagamento");
            TipoPagamentoRecarga tipoPagamentoRecarga = new Gson().fromJson(tipoPagamentoJson, TipoPagamentoRecarga.class);

            if (activity == null) {
                return;
            }

            // The ID was boxed as a Long when verificarTipoPagamento put it into the map, so this
            // cast unboxes it.
            long tipoPagamentoID = (long) params.get(PARAM_TIPO_PAGAMENTO_ID);

            // A null or missing TipoPagamento object leaves both values false, so that card type
            // gets no new-card row and the recharge button is hidden.
            boolean flagAtivo = (tipoPagamentoRecarga != null && tipoPagamentoRecarga.isAtivo());
            boolean flagRecargaAtiva = (tipoPagamentoRecarga != null && tipoPagamentoRecarga.isRecargaAtiva());

            // é pago por serviço, prossegue para DÉBITO
            if (tipoPagamentoID == Constantes.Tipos.PAGAMENTO_CARTAO_CREDITO) {
                flagCartaoCredito = flagAtivo;

                // In request mode this visibility has no visible effect, because verificarDados
                // has already hidden the whole wallet layout.
                btnSaldo.setVisibility(flagRecargaAtiva ? View.VISIBLE : View.GONE);

                verificarTipoPagamento(Constantes.Tipos.PAGAMENTO_CARTAO_DEBITO);

            } else {
                // verificar se é pago por serviço DÉBITO, para então prosseguir para listarFormaPagamento()
                flagCartaoDebito = flagAtivo;

                listarFormaPagamento();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "tipoPagamentoVolleyCallback: onError: " + errorMessage);

            // Errors reuse the list's error view, so the user sees one retry screen whichever step
            // failed.
            formaPagamentoVolleyCallback.onError(errorMessage);
        }
    };

    private VolleyCallbackParams excluirVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {

            progressBar.setVisibility(View.GONE);

            // remove item from list, found again by its item as other deletes may have moved it
            int position = adapter.getList().indexOf(params.get("item"));
            if (position >= 0) adapter.removeItem(position);
            // The appended new-card rows are not cards, so they are discounted. For example, one
            // card plus both new-card rows is 3 items; after the delete it is 2, and 2 - 2 = 0
            // shows the empty view.
            int novoCartaoCount = (flagCartaoCredito ? 1 : 0) + (flagCartaoDebito ? 1 : 0);
            if (adapter.getItemCount() - novoCartaoCount <= 0) {
                showEmptyView();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "excluirVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_cartao_excluir_erro_default);
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Used only outside request mode, as the first step of the chain. On success it updates the
     * label, stores the balance as a float under "SALDO", broadcasts ACTION_ATUALIZAR_USUARIO and
     * then starts the credit type check. A failure leaves the list unloaded and shows the retry
     * view.
     */
    private VolleyCallback saldoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            String clienteJson = response.getString("Cliente");
            Cliente cliente = new Gson().fromJson(clienteJson, Cliente.class);

            // saldo
            exibirSaldo(cliente.getSaldo());

            // commit writes synchronously on this thread, so the stored balance is in place before
            // the broadcast is sent.
            sharedPreferences.edit()
                    .putFloat("SALDO", (float) cliente.getSaldo())
                    .commit();

            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(new Intent("ACTION_ATUALIZAR_USUARIO"));

            verificarTipoPagamento(Constantes.Tipos.PAGAMENTO_CARTAO_CREDITO);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "dashboardVolleyCallback: onError: " + errorMessage);

            formaPagamentoVolleyCallback.onError(errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pagamento);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        // Kept as the Context for adapters, dialogs and Volley; the callbacks return early when it
        // is null.
        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Missing extras fall back to null, false or 0, and a 0 service item ID selects the plain
        // listing endpoint.
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);
        flagSolicitacao = getIntent().getBooleanExtra(EXTRA_SOLICITACAO, false);

        servicoItemID = getIntent().getLongExtra(EXTRA_SERVICO_ITEM_ID, 0);
        latitude = getIntent().getStringExtra(EXTRA_LATITUDE);
        longitude = getIntent().getStringExtra(EXTRA_LONGITUDE);

        prestadorID = getIntent().getLongExtra(EXTRA_PRESTADOR_ID, 0);
        valor = getIntent().getDoubleExtra(EXTRA_VALOR, 0);
        tipoSolicitacao = getIntent().getIntExtra(EXTRA_TIPO_SOLICITACAO, 0);
        flagPix = getIntent().getBooleanExtra(EXTRA_PIX, false);

        progressBar = (ProgressBar) findViewById(R.id.forma_pagamento_progress);
        recyclerView = (RecyclerView) findViewById(R.id.forma_pagamento_recyclerView);
        anuncioView = (AnuncioView) findViewById(R.id.forma_pagamento_anuncio_view);
        layoutCarteira = (ViewGroup) findViewById(R.id.forma_pagamento_layout_carteira);
        textSaldo = (TextView) findViewById(R.id.forma_pagamento_text_saldo);
        btnSaldo = (Button) findViewById(R.id.forma_pagamento_btn_saldo);

        btnSaldo.setOnClickListener(btnSaldoClickListener);
        textSaldo.setOnClickListener(textSaldoClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The divider is created by RecyclerViewListenerHack.createDivider with arguments 16 and
        // 16.
        RecyclerView.ItemDecoration divider = RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 16, 16);
        recyclerView.addItemDecoration(divider);

        carregarAnuncio();
        verificarDados();

        // Anúncio
        IntentFilter anuncioIntentFilter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(mAnuncioReceiver, anuncioIntentFilter);
    }

    /**
     * Three cases. Request mode without a service item shows a message and sends no request.
     * Request mode hides the wallet and goes straight to the credit check. Otherwise the wallet is
     * shown and the balance is queried first.
     */
    private void verificarDados() {
        if (flagSolicitacao && servicoItemID <= 0) {
            showEmptyView(getString(R.string.msg_forma_pagamento_lista_listar_servico_vazio));
        } else if (flagSolicitacao) {
            layoutCarteira.setVisibility(View.GONE);

            verificarTipoPagamento(Constantes.Tipos.PAGAMENTO_CARTAO_CREDITO);
        } else {
            layoutCarteira.setVisibility(View.VISIBLE);
            // The recharge button stays hidden until the credit type answer sets it from
            // isRecargaAtiva.
            btnSaldo.setVisibility(View.GONE);

            // CONSULTAR SALDO
            consultarSaldo();
        }
    }

    /**
     * Uses only the ads passed in the launching Intent. The footer list goes to the view, and the
     * screen list goes to AnuncioActivity.shouldAndOpenActivity together with this TAG.
     */
    private void carregarAnuncio() {
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null) {
            ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosFormaPagamento();
            if (listaAnuncios != null) {
                anuncioView.setAnuncios(listaAnuncios.getListaRodape());

                AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
            }
        }
    }

    /**
     * The client ID comes from shared preferences under "USUARIO_ID", defaulting to 0. A positive
     * service item selects the provider endpoint with all request parameters; otherwise only
     * clienteID is sent.
     */
    private void listarFormaPagamento() {
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices);

        if (servicoItemID > 0) {
            url += "Cliente/FormaPagamentoPrestador";
            url += "?clienteID=" + clienteID;
            url += "&servicoItemID=" + servicoItemID;
            url += "&latitude=" + latitude;
            url += "&longitude=" + longitude;
            url += "&prestadorID=" + prestadorID;
            url += "&valor=" + valor;
            url += "&tipoSolicitacao=" + tipoSolicitacao;
        } else {
            url += "Cliente/FormaPagamento";
            url += "?clienteID=" + clienteID;
        }

        // Both branches already opened the query with "?clienteID=", so pix is appended with "&".
        // For example, client 7 with no service item and no pix gives
        // Cliente/FormaPagamento?clienteID=7&pix=false.
        url += "&pix=" + flagPix;

        HashMap<String, String> headers = new HashMap<>();

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The list is emptied while loading, but the adapter field still points to the old adapter
        // until the success callback replaces it.
        recyclerView.setAdapter(null);

        VolleyController volleyController = VolleyController.getInstance(activity);
        volleyController.makeRequest(Request.Method.GET, url, headers, formaPagamentoVolleyCallback, "FORMA_PAGAMENTO_LISTAR");
    }

    /**
     * Sends the type ID both in the URL and in params, because the shared callback reads it from
     * params to decide the next step. The service item is added only when it is positive.
     */
    private void verificarTipoPagamento(long tipoPagamentoID) {
        String url = getString(R.string.server_url_webservices);
        url += "TipoPagamento/PagamentoPorServico";
        url += "?tipoPagamentoID=" + tipoPagamentoID;

        if (servicoItemID > 0) {
            url += "&servicoItemID=" + servicoItemID;
        }

        HashMap<String, String> headers = new HashMap<>();

        HashMap<String, Object> params = new HashMap<>();
        params.put(PARAM_TIPO_PAGAMENTO_ID, tipoPagamentoID);

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        VolleyController volleyController = VolleyController.getInstance(activity);
        volleyController.makeRequest(Request.Method.GET, url, headers, tipoPagamentoVolleyCallback, params, "TIPO_PAGAMENTO_CONSULTAR");
    }

    private void excluirCartao(long cartaoID, int position) {
        String url = getString(R.string.server_url_webservices);
        url += "Cartao/" + cartaoID;

        HashMap<String, String> headers = new HashMap<>();

        HashMap<String, Object> params = new HashMap<>();
        // The item object is stored rather than the position, because the delete callback looks it
        // up again with indexOf, which compares by equals.
        params.put("item", adapter.getList().get(position));

        // Unlike the other requests, this one does not hide the error view or clear the adapter,
        // so the list stays visible while the delete runs.
        progressBar.setVisibility(View.VISIBLE);

        VolleyController volleyController = VolleyController.getInstance(activity);
        volleyController.makeRequest(Request.Method.DELETE, url, headers, excluirVolleyCallback, params, "CARTAO_CREDITO_EXCLUIR");
    }

    /**
     * If any card type is enabled, the empty view gets an add button: with both enabled it opens a
     * dialog, and with one it goes straight to registration. Otherwise only a message is shown,
     * which differs when a service item is set.
     */
    private void showEmptyView() {
        if (flagCartaoCredito || flagCartaoDebito) {
            showEmptyView(getString(R.string.msg_forma_pagamento_listar_vazio)
                    , getString(R.string.forma_pagamento_listar_btn_vazio), new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            if (flagCartaoCredito && flagCartaoDebito) {
                                tipoCartaoDialog();
                            } else if (flagCartaoCredito) {
                                startActivityCadastroCartao("C");
                            } else if (flagCartaoDebito) {
                                startActivityCadastroCartao("D");
                            }
                        }
                    });
        } else {
            int messageResID = servicoItemID > 0 ? R.string.msg_forma_pagamento_listar_por_servico_vazio : R.string.msg_forma_pagamento_listar_vazio;
            showEmptyView(getString(messageResID));
        }
    }

    private void tipoCartaoDialog() {
        // items and values are parallel arrays: the dialog's index "which" picks the label and the
        // card code at the same position, 0 for credit "C" and 1 for debit "D".
        final CharSequence[] items = {
                getString(R.string.forma_pagamento_item_cartao_credito),
                getString(R.string.forma_pagamento_item_cartao_debito)};
        final CharSequence[] values = {"C", "D"};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityCadastroCartao(values[which].toString());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startActivityCadastroCartao(String tipoCartao) {
        Intent intent = new Intent(activity, CartaoCadastroActivity.class);
        intent.putExtra("EXTRA_TIPO_CARTAO", tipoCartao);
        startActivityForResult(intent, REQUEST_CRUD);
    }

    /**
     * Resets the label to the bare currency symbol in the neutral color while the request runs.
     * The request is GET Cliente/{clienteID}, tagged "SALDO".
     */
    private void consultarSaldo() {
        textSaldo.setText(R.string.moeda);
        textSaldo.setTextColor(getResources().getColor(R.color.dashboard_neutro));

        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices);
        url += "Cliente/" + clienteID;

        HashMap<String, String > headers = new HashMap<>();

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, headers, saldoVolleyCallback, "SALDO");
    }

    /**
     * Formats through R.string.valor with the currency symbol and the balance. The color follows
     * the sign: 12.5 is positive, 0 is neutral and -3 keeps the negative default.
     */
    private void exibirSaldo(double saldo) {
        textSaldo.setText(getString(R.string.valor, getString(R.string.moeda), saldo));

        int colorResID = R.color.dashboard_negativo;
        if (saldo > 0) {
            colorResID = R.color.dashboard_positivo;
        } else if (saldo == 0) {
            colorResID = R.color.dashboard_neutro;
        }

        textSaldo.setTextColor(getResources().getColor(colorResID));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(mAnuncioReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity)
                .cancelRequest("FORMA_PAGAMENTO_LISTAR"
                        , "TIPO_PAGAMENTO_CONSULTAR"
                        , "CARTAO_CREDITO_EXCLUIR"
                        , "SALDO");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CRUD) {
            if (resultCode == RESULT_OK) {
                listarFormaPagamento();
            }

        } else if (requestCode == REQUEST_SALDO) {
            if (resultCode == RESULT_OK) {
                consultarSaldo();
            }
        }
    }
}
