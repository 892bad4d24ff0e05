/*
 * Shows the signed-in client's past return requests. onCreateView sets up the views and calls
 * listarHistorico, which clears the list, shows the spinner and sends a tagged Volley GET answered
 * by historicoVolleyCallback. Rows go into a DevolucaoAdapter, an empty result shows a message
 * with no action, and a failure shows an error view whose retry repeats the request. Tapping a row
 * opens DevolucaoDetalheActivity with the tapped item, but its result is not acted on, so only a
 * new view or a retry reloads the list.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DevolucaoAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DevolucaoHistoricoFragment extends BaseFragment {

    private static final String TAG = DevolucaoHistoricoFragment.class.getSimpleName();

    /**
     * Host activity from onCreateView; it is the context for intents, the adapter and Volley, and
     * onSuccess checks it.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DevolucaoAdapter adapter;

    /**
     * Passes the whole SolicitacaoCliente to the detail screen; onActivityResult does not check
     * request code 1001.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {

        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente solicitacao) {
            Intent intent = new Intent(activity, DevolucaoDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacao);
            startActivityForResult(intent, 1001);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + jsonObject.toString());
            progressBar.setVisibility(View.GONE);

            // getString throws JSONException if the SolicitacaoCliente key is absent; by then the
            // spinner is already hidden.
            List<SolicitacaoCliente> lista = SolicitacaoCliente.decodeJsonList(jsonObject.getString("SolicitacaoCliente"));
            // Without an activity or a decoded list, nothing more is shown.
            if (activity != null && lista != null) {

                // A non-empty list fills the adapter; an empty one gets only a message, with no
                // start action as the open-requests screen has.
                if (!lista.isEmpty()) {

                    // Each load creates a fresh adapter; listarHistorico set the previous one to
                    // null before sending.
                    adapter = new DevolucaoAdapter(activity, lista, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {

                    // Lista vazia
                    showEmptyView(
                            getString(R.string.msg_devolucao_historico_listar_vazio)
                    );

                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // Uses the server's text when it has one, and otherwise the history default.
            String errorText = errorMessage.getMessage();
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_devolucao_historico_listar_erro_default);
            }

            showErrorView(
                    errorText,
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            // Repeats the same request; listarHistorico hides the error view
                            // first.
                            listarHistorico();
                        }
                    }
            );
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devolucao_historico, container, false);

        // Gives BaseFragment the error-view and data-view ids used by the show and hide helpers,
        // so this must come before listarHistorico.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // listarHistorico, called at the end of this method, reads both fields, so they are set
        // first.
        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.devolucao_historico_progress);
        recyclerView = view.findViewById(R.id.devolucao_historico_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        listarHistorico();

        return view;
    }

    private void listarHistorico() {
        // 0 is sent when no USUARIO_ID is stored.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String endpoint = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // H is the only value that differs from the open-requests query, which sends A.
        params.put("acompOuHist", "H");
        params.put("solicitacaoID", String.valueOf(0));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_DEVOLUCAO));

        // Clears any earlier error and the old rows before the spinner shows.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // Tagged DEVOLUCAO_HISTORICO_LISTAR so that onPause_onDestroy can cancel it.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                endpoint,
                params,
                historicoVolleyCallback,
                "DEVOLUCAO_HISTORICO_LISTAR"
        );

    }

    /**
     * Only calls the base class, so a detail screen returning any result leaves the list
     * unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending listing request by the tag used in listarHistorico.
        VolleyController.getInstance(activity).cancelRequest("DEVOLUCAO_HISTORICO_LISTAR");
    }
}
