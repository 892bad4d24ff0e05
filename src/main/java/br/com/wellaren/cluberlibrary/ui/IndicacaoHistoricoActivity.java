/*
 * Lists the stored user's referral-history entries between two chosen dates, in pages of up to 50
 * loaded as the user scrolls. carregarTela fills the date fields with the range from seven days
 * ago to today and starts the first load. A change to either date resets ultimoId to 0 and
 * reloads. listarIndicacaoHistorico is guarded by mTasking so that one request runs at a time. An
 * ultimoId of 0 means a fresh first page: the adapter is dropped, the dates are validated and the
 * spinner is shown; any other value is sent as the id of the last loaded entry. The callback
 * appends each page to the existing adapter or creates one, and an empty page sets mAllItemsLoaded
 * so scrolling stops requesting.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.IndicacaoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.IndicacaoHistorico;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.DateEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class IndicacaoHistoricoActivity extends BaseActivity
{
    private static final String TAG = "IndicacaoHistoricoActivity";

    /**
     * Page size, sent to the server as qtdRetorno.
     */
    private static final int LIMIT_ITENS = 50;

    private Activity activity;

    private SharedPreferences sharedPreferences;

    private RecyclerView recyclerView;
    private IndicacaoHistoricoAdapter adapter;

    /**
     * usuarioId is read once in onCreate, while ultimoId holds the id of the last loaded entry,
     * with 0 meaning start from the first page.
     */
    private long usuarioId, ultimoId;
    /**
     * True while a request is in flight; it is cleared by both callbacks, by a date change, by
     * carregarTela and when validation fails.
     */
    private boolean mTasking = false;
    /**
     * Set when a page comes back empty and reset only when a fresh first page starts.
     */
    private boolean mAllItemsLoaded = false;

    //EventListeners
    private DateEditText.OnDateSelectedListener editFiltroDateSelectedListener = new DateEditText.OnDateSelectedListener()
    {
        @Override
        public void onDateSelectedListener(View view, Date date)
        {
            // A new date restarts paging from the first page, replacing any load in progress.
            ultimoId = 0;
            // Clearing the flag lets the call past the mTasking guard, and that method then
            // cancels the earlier request by its tag.
            mTasking = false;
            listarIndicacaoHistorico();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            // A null adapter means no first page has arrived since the last reset, so there is
            // nothing to page from.
            if(null == adapter)
                return;

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            List<IndicacaoHistorico> list = adapter.getList();

            // Bottom is reached when the last fully visible position plus one equals the list
            // size: with 50 rows, position 49 must be completely visible.
            boolean onBottom = list != null && (list.size() == (linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1));

            if (onBottom && !mTasking && !mAllItemsLoaded)
            {
                // The last row's id becomes the cursor, and since it is not 0 the next call
                // appends a page instead of resetting.
                ultimoId = list.get(list.size() - 1).getIndicacaoHistoricoID();
                listarIndicacaoHistorico();
            }
        }
    };

    //Network
    private VolleyCallback indicacaoHistoricoVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException
        {
            progressBar.setVisibility(View.GONE);
            // The guard is released before parsing so that a later scroll or date change can start
            // a new request.
            mTasking = false;

            List<IndicacaoHistorico> list = IndicacaoHistorico.decodeJsonList(jsonObject.getString("IndicacaoHistorico"));

            if(null == activity || null == list)
                return;

            // Only an empty page marks the end. A short page, for example 20 of 50, does not, so
            // one more scroll request follows and returns empty.
            mAllItemsLoaded = list.size() == 0;

            // An existing adapter means this is a later page, and its entries are appended.
            if (null != adapter && null != adapter.getList())
            {
                if (!list.isEmpty())
                    adapter.addAll(list);
            }
            else
            {
                // The adapter is created even for an empty first page. In that case
                // findLastCompletelyVisibleItemPosition gives -1, so onBottom is true, but
                // mAllItemsLoaded is also true, which keeps the scroll listener from requesting.
                adapter = new IndicacaoHistoricoAdapter(activity, list);
                recyclerView.setAdapter(adapter);

                if(list.isEmpty())
                    showEmptyView(getString(R.string.msg_indicacao_historico_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage)
        {
            LogUtil.d(TAG, "indicacaoHistoricoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);
            // Released on error too, otherwise retry and scrolling would stay blocked by the
            // guard.
            mTasking = false;

            String message = errorMessage.getMessage();
            if(message.isEmpty())
                message = getString(R.string.msg_indicacao_historico_listar_erro_default);

            showErrorView(message, new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    // Retry reuses the current ultimoId, so a failed later page is requested again
                    // without dropping the rows already loaded.
                    listarIndicacaoHistorico();
                }
            });
        }
    };

    //Views UI
    private ProgressBar progressBar;

    private DateEditText editFiltroDataInicio, editFiltroDataFim;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_indicacao_historico);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.indicacao_historico_progress);

        recyclerView = (RecyclerView) findViewById(R.id.indicacao_historico_recyclerView);

        editFiltroDataInicio = (DateEditText) findViewById(R.id.indicacao_historico_edit_filtro_data_inicio);
        editFiltroDataFim = (DateEditText) findViewById(R.id.indicacao_historico_edit_filtro_data_fim);
        editFiltroDataInicio.setOnDateSelectedListener(editFiltroDateSelectedListener);
        editFiltroDataFim.setOnDateSelectedListener(editFiltroDateSelectedListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // Drives paging: reaching the bottom of the list requests the next page.
        recyclerView.addOnScrollListener(scrollListener);

        // Falls back to 0 when no user id is stored.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        carregarTela();
    }

    //------------------------------------------------------------------------------------------------
    //Metodos Auxiliares
    //------------------------------------------------------------------------------------------------

    private void carregarTela()
    {
        Calendar calendar = Calendar.getInstance();
        // The default period starts seven days before today.
        calendar.add(Calendar.DAY_OF_MONTH, -7);

        editFiltroDataInicio.setText(AppUtil.formatDate(calendar.getTime()));
        editFiltroDataFim.setText(AppUtil.formatDate(new Date()));

        // Clears the guard so the initial load is not skipped.
        mTasking = false;
        listarIndicacaoHistorico();
    }

    //------------------------------------------------------------------------------------------------
    //Servidor
    //------------------------------------------------------------------------------------------------

    private void listarIndicacaoHistorico()
    {
        // Ignores calls while a request is running, for example repeated scroll events at the
        // bottom.
        if(mTasking)
            return;

        mTasking = true;

        // Drops any pending response with the same tag so it cannot mix with the new request.
        VolleyController.getInstance(activity).cancelRequest("INDICACAO_HISTORICO");

        hideErrorView();

        // A fresh load clears the list and the end marker before validating the dates.
        if(ultimoId == 0)
        {
            mAllItemsLoaded = false;
            adapter = null;
            recyclerView.setAdapter(null);

            // With an invalid period the list stays cleared, the message stays visible and the
            // guard is released.
            if(!validar())
            {
                mTasking = false;
                return;
            }

            // The spinner is shown only for a first page; later pages load with no spinner.
            progressBar.setVisibility(View.VISIBLE);
        }

        // The displayed dates are parsed and re-formatted into the form sent as dataInicio and
        // dataFim.
        String dataInicio = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataInicio.getText().toString()));
        String dataFim = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataFim.getText().toString()));

        String url = getString(R.string.server_url_webservices) + "IndicacaoHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("usuarioID", String.valueOf(usuarioId));
        params.put("dataInicio", dataInicio);
        params.put("dataFim", dataFim);
        params.put("qtdRetorno", String.valueOf(IndicacaoHistoricoActivity.LIMIT_ITENS));
        // Sent as 0 for a first page, otherwise as the id of the last row loaded.
        params.put("ultimoID", String.valueOf(ultimoId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                                                           url,
                                                           params,
                                                           indicacaoHistoricoVolleyCallback,
                                                           "INDICACAO_HISTORICO");
    }

    // Validacao
    //----------------------------------------------------------------------------------------------

    private boolean validar()
    {
        boolean valid = true;
        String errorMessage = null;

        Date dataInicio = AppUtil.parseDate(editFiltroDataInicio.getText().toString());
        Date dataFim = AppUtil.parseDate(editFiltroDataFim.getText().toString());
        // Rejects either field that cannot be parsed, or a start after the end; equal dates pass
        // because after is strict.
        if(dataInicio == null || dataFim == null || dataInicio.after(dataFim))
        {
            valid = false;
            errorMessage = getString(R.string.msg_indicacao_historico_periodo_invalido);
        }

        // The error is shown through the empty view, not the error view, so no retry button
        // appears.
        if(!TextUtils.isEmpty(errorMessage))
            showEmptyView(errorMessage);

        return valid;
    }

    //------------------------------------------------------------------------------------------------
    //Ativity LifeCicle
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onPause_onDestroy()
    {
        // Cancels the pending page request by tag so its callback does not run after the screen
        // has paused or been destroyed.
        VolleyController.getInstance(activity).cancelRequest("INDICACAO_HISTORICO");
    }
}
