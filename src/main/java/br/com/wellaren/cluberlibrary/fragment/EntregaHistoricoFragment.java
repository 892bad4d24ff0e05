/*
 * Shows the client's delivery history. onCreateView sets up the list and calls listarHistorico.
 * That method GETs Cliente/Solicitacoes with the stored user id, the history flag H and the
 * delivery type. The callback fills a SolicitacaoEntregaAdapter or shows an empty view; on failure
 * it shows an error view whose retry runs listarHistorico again. Tapping a row opens
 * EntregaSolicitacaoDetalheActivity for that request. The request carries a tag so
 * onPause_onDestroy can cancel it.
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
import br.com.wellaren.cluberlibrary.adapter.SolicitacaoEntregaAdapter;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.EntregaSolicitacaoDetalheActivity;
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

/**
 * Lists the client's finished delivery requests (tipoSolicitacao 4, history); a row opens the
 * delivery detail.
 */
public class EntregaHistoricoFragment extends BaseFragment {

    private static final String TAG = EntregaHistoricoFragment.class.getSimpleName();

    /**
     * Set in onCreateView. The success callback checks it for null before building the adapter.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Handed to every adapter built in the success callback. Each row tap arrives here with the
     * SolicitacaoCliente at that position.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {

        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente solicitacao) {
            Intent intent = new Intent(activity, EntregaSolicitacaoDetalheActivity.class);
            // Only the request id goes into the extras, not the whole object.
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacao.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            // Hidden before the response is read, so the spinner stops even when getString throws
            // for a missing key.
            progressBar.setVisibility(View.GONE);

            List<SolicitacaoCliente> lista = SolicitacaoCliente.decodeJsonList(jsonObject.getString("SolicitacaoCliente"));
            // With a null list, neither the rows nor the empty view appear; only the progress bar
            // goes away.
            if (activity != null && lista != null) {
                if (!lista.isEmpty()) {
                    recyclerView.setAdapter(new SolicitacaoEntregaAdapter(activity, lista, listClickListener, null));
                } else {
                    showEmptyView(getString(R.string.msg_entrega_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "historicoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String errorText = errorMessage.getMessage();
            // An empty server message falls back to this screen's default error text.
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_entrega_historico_listar_erro_default);
            }

            // Retry repeats the whole load, which also hides this error view again.
            showErrorView(errorText, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entrega_historico, container, false);

        // Gives BaseFragment the error and data view ids used by showErrorView, showEmptyView and
        // hideErrorView below.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getLifecycleActivity();
        // Needs activity from the line above. The preferences supply USUARIO_ID for every request.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.entrega_historico_progress);
        recyclerView = view.findViewById(R.id.entrega_historico_recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The list's size does not depend on the contents of its rows.
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The history is loaded again each time the view is created.
        listarHistorico();

        return view;
    }

    private void listarHistorico() {
        String endpoint = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        // With no stored user the id falls back to 0, and 0 is sent.
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("acompOuHist", "H");
        params.put("solicitacaoID", String.valueOf(0));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_ENTREGA));

        // Resets the screen before each load, including a retry. The old adapter is cleared so
        // rows from an earlier load do not stay under the spinner.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // The tag must match the one cancelled in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, endpoint, params, historicoVolleyCallback, "ENTREGA_HISTORICO_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest("ENTREGA_HISTORICO_LISTAR");
    }
}
