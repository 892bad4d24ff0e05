/*
 * Lists the client's latest requests so one can be picked and handed back to the calling screen.
 * onCreate sets up a vertical RecyclerView and calls listarHistorico, which asks the server for
 * the list using the stored user id. The success callback parses the response with Gson and either
 * fills the adapter or shows the empty view, while errors show a retryable message. Tapping an
 * item's button opens a detail screen with request code 1001, and any other tap returns the item
 * with RESULT_OK and finishes.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SolicitacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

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

public class DevolucaoSolicitacaoActivity extends BaseActivity {
    private static final String TAG = DevolucaoSolicitacaoActivity.class.getSimpleName();

    private Activity activity;

    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_devolucao);
        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.devolucao_solicitacao_progress);

        // List
        recyclerView = findViewById(R.id.devolucao_solicitacao_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Item changes do not resize the RecyclerView itself, so layout can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);

        listarHistorico();
    }

    private void listarHistorico() {
        // A user id that was never stored gives 0; the id travels in the URL query, so the params
        // map stays empty.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/UltimasSolicitacoes";
        url += "?clienteID=" + usuarioId;

        Map<String, String> params = new HashMap<>();

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // The old list is removed while the new one loads, including on retry.
        recyclerView.setAdapter(null);

        // Cliente/UltimasSolicitacoes
        // GET
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, historicoVolleyCallback, "SOLICITACAO_ULTIMAS_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending list request by its tag.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_ULTIMAS_LISTAR");
    }

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        public void onClickListener(View view, int position, SolicitacaoCliente item) {
            Intent intent;

            int viewId = view.getId();
            // The item's button opens details; a tap anywhere else on the item selects it.
            if (viewId == R.id.item_solicitacao_btn) {
                intent = new Intent(activity, SolicitacaoDetalheActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, item);
                // 1001 is the code onActivityResult checks.
                startActivityForResult(intent, 1001);
            } else {
                intent = new Intent();
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, item);
                // The chosen item goes back to the caller under the same extra key the detail
                // screen receives.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + response.toString());
            progressBar.setVisibility(View.GONE);

            // Dates in the response are parsed as local date-times with no time zone.
            Gson outputGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArray = response.getJSONArray("SolicitacaoCliente");
            Type typeList = new TypeToken<ArrayList<SolicitacaoCliente>>() {
            }.getType();
            List<SolicitacaoCliente> lstSolicitacao = outputGson.fromJson(jsonArray.toString(), typeList);

            // A null parsed list shows neither the list nor the empty view.
            if (activity != null && lstSolicitacao != null) {
                if (!lstSolicitacao.isEmpty()) {
                    adapter = new SolicitacaoAdapter(activity, lstSolicitacao, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    // RecyclerView vazio
                    showEmptyView(getString(R.string.msg_devolucao_solicitacao_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            String errorMessage = error.getMessage();
            // An empty server message is replaced by a default text, and retry reruns the whole
            // load.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.msg_historico_listar_erro_default);
            }
            showErrorView(errorMessage, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // Marks this screen's result as OK with no data, so the caller sees a change
                    // even if the user later leaves without picking, and reloads the list.
                    setResult(RESULT_OK);
                    listarHistorico();
                }
                break;
        }
    }
}
