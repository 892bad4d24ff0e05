/*
 * Shows the user's balance history for a date range and loads it from the server in pages.
 * carregarTela fills the range with the last seven days and calls listarSaldoHistorico. That
 * request sends the range, a page size of 50 and the ID of the last loaded row, where zero starts
 * a fresh list. Scrolling to the last fully visible row asks for the next page, and changing
 * either date starts again from the first page. mTasking keeps a second request from starting
 * while one is pending, and mAllItemsLoaded stops paging once a page comes back empty.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SaldoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.SaldoHistorico;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.DateEditText;

import com.android.volley.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SaldoHistoricoActivity extends BaseActivity {

    private static final String TAG = SaldoHistoricoActivity.class.getSimpleName();

    /**
     * Sent as qtdRetorno; paging goes on until a page is empty, not merely shorter than this.
     */
    private static final int LIMIT_ITENS = 50; // QUANTIDADE DE ITENS POR PAGINAÇÃO

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DateEditText editFiltroDataInicio, editFiltroDataFim;
    private Button btnFiltro;
    private TextView labelItemValor, labelItemSaldo;

    private SaldoHistoricoAdapter adapter;

    /**
     * True from the moment listarSaldoHistorico sends a request until its callback runs; it is
     * also cleared when date validation fails.
     */
    private boolean mTasking = false;
    /**
     * Set when a page returns no rows, and cleared whenever a fresh list starts.
     */
    private boolean mAllItemsLoaded = false;

    private long usuarioId;
    /**
     * Paging cursor: 0 asks for the first page and clears the list, otherwise it holds the ID of
     * the last row already shown.
     */
    private long ultimoId;

    private DateEditText.OnDateSelectedListener editFiltroDateSelectedListener = new DateEditText.OnDateSelectedListener() {
        @Override
        public void onDateSelectedListener(View view, Date date) {
            // A date change resets the cursor so the list reloads from the first page. Any running
            // request is cancelled by listarSaldoHistorico, so the guard is cleared here.
            ultimoId = 0;
            mTasking = false;
            listarSaldoHistorico();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            //VERIFICA SE NÃO HÁ UMA REQUISIÇÃO OU SE AINDA EXISTEM ITENS PARA SEREM CARREGADOS
            if (adapter != null) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                List<SaldoHistorico> list = adapter.getList();
                if (list != null) {
                    // The bottom is reached when the last completely visible position is the last
                    // index; e.g. with 50 rows, position 49 gives 50 == 49 + 1, so the next page
                    // is requested after the 50th row's ID.
                    if (list.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) {
                        if (!mTasking && !mAllItemsLoaded) {
                            ultimoId = list.get(list.size() - 1).getSaldoHistoricoID();
                            listarSaldoHistorico();
                        }
                    }
                }
            }
        }
    };

    private VolleyCallback saldoHistoricoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject json) throws JSONException {

            progressBar.setVisibility(View.GONE);
            mTasking = false;

            String listResult = json.getString("SaldoHistorico");

            List<SaldoHistorico> result = SaldoHistorico.decodeJsonList(listResult);

            if (activity != null && result != null) {
                // Every non-null reply updates the end flag, so one empty page stops further
                // scroll requests.
                mAllItemsLoaded = result.size() == 0;

                // An existing adapter means this is a later page, so its rows are appended.
                // Otherwise this is the first page, which builds the adapter and shows the empty
                // view when it has no rows.
                if (adapter != null && adapter.getList() != null) {
                    if (!result.isEmpty())
                        adapter.addAll(result);
                } else {

                    adapter = new SaldoHistoricoAdapter(activity, result);

                    //setup recyclerView
                    recyclerView.setAdapter(adapter);

                    if (result.isEmpty())
                        showEmptyView(getString(R.string.msg_saldo_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "valoresVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);
            mTasking = false;

            String msg = error.getMessage();

            if (msg.isEmpty())
                msg = getString(R.string.msg_saldo_historico_listar_erro_default);

            // Retry keeps the current ultimoId, so a failed later page is requested again rather
            // than the first one.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarSaldoHistorico();
                }
            });
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_historico);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.saldo_historico_progress);
        recyclerView = (RecyclerView) findViewById(R.id.saldo_historico_recyclerView);

        labelItemValor = (TextView) findViewById(R.id.saldo_historico_text_valor_label);
        labelItemSaldo = (TextView) findViewById(R.id.saldo_historico_text_saldo_label);

        editFiltroDataInicio = (DateEditText) findViewById(R.id.saldo_historico_edit_filtro_data_inicio);
        editFiltroDataFim = (DateEditText) findViewById(R.id.saldo_historico_edit_filtro_data_fim);

        editFiltroDataInicio.setOnDateSelectedListener(editFiltroDateSelectedListener);
        editFiltroDataFim.setOnDateSelectedListener(editFiltroDateSelectedListener);

        //configura o RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);

        // Obtem o ID do usuario
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        carregarTela();
    }

    private void carregarTela() {
        String moeda = getString(R.string.moeda);
        labelItemValor.setText(getString(R.string.saldo_historico_item_valor, moeda));
        labelItemSaldo.setText(getString(R.string.saldo_historico_item_saldo, moeda));

        // DATA FIM = DATA ATUAL
        // DATA INICIO = DATA ATUAL - 7 DIAS
        Calendar c = Calendar.getInstance();
        // Subtracts seven days, e.g. the 10th gives the 3rd; Calendar moves back across month
        // ends.
        c.add(Calendar.DAY_OF_MONTH, -7);
        editFiltroDataInicio.setText(AppUtil.formatDate(c.getTime()));
        editFiltroDataFim.setText(AppUtil.formatDate(new Date()));

        mTasking = false;

        listarSaldoHistorico();
    }

    private void listarSaldoHistorico() {

        // Calls made while a request is pending are ignored, which is why the date listener and
        // carregarTela clear mTasking before calling.
        if (!mTasking) {
            mTasking = true;

            //Cancela a tag
            VolleyController.getInstance(activity).cancelRequest("SALDO_HISTORICO");
            hideErrorView();

            // Only the first page clears the list, checks the dates and shows the progress bar;
            // later pages load below the current rows without them.
            if (ultimoId == 0) {
                // limpa
                mAllItemsLoaded = false;
                adapter = null;
                recyclerView.setAdapter(null);

                //Valida a Data
                if (!validar()) {
                    // The guard is released because no request is sent.
                    mTasking = false;
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
            }

            // Dates are converted from the display format to the web format; for the first page,
            // validar has already rejected dates that do not parse.
            String dataInicioWeb = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataInicio.getText().toString()));
            String dataFimWeb = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataFim.getText().toString()));

            //URL
            String url = getString(R.string.server_url_webservices) + "SaldoClienteHistorico";

            //PARAMS
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("dataInicio", dataInicioWeb);
            params.put("dataFim", dataFimWeb);
            params.put("qtdRetorno", String.valueOf(LIMIT_ITENS));
            params.put("ultimoID", String.valueOf(ultimoId));

            //TAG
            String tag_json = "SALDO_HISTORICO";

            //EXECUTA REQUISIÇAO
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, saldoHistoricoVolleyCallback, tag_json);
        }
    }

    /**
     * The range is invalid when either date fails to parse or the start is after the end; equal
     * dates pass. The message goes to the empty view in place of the list.
     */
    private boolean validar() {
        Date dataInicio = AppUtil.parseDate(editFiltroDataInicio.getText().toString());
        Date dataFim = AppUtil.parseDate(editFiltroDataFim.getText().toString());

        boolean valido = true;
        String msg = "";

        if (dataInicio == null || dataFim == null || dataInicio.after(dataFim)) {
            valido = false;
            msg = getString(R.string.msg_saldo_historico_periodo_invalido);
        }

        if (!TextUtils.isEmpty(msg))
            showEmptyView(msg);

        return valido;
    }

    /**
     * Cancels the history request by its tag so no reply reaches the callback after the screen
     * pauses.
     */
    @Override
    protected void onPause_onDestroy() {
        //Cancela a tag
        VolleyController.getInstance(activity).cancelRequest("SALDO_HISTORICO");
    }
}
