/*
 * Shows the signed-in client's open delivery requests. onCreateView sets up the list and calls
 * listarAcompanhar, which clears it, shows the spinner and sends a tagged Volley GET for
 * delivery-type requests. acompanharVolleyCallback then fills a SolicitacaoEntregaAdapter, shows
 * an empty message, or shows an error view whose retry repeats the call. Tapping a row opens
 * EntregaSolicitacaoDetalheActivity with only the request's ID and without asking for a result, so
 * returning from it does not reload the list.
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

public class EntregaAcompanharFragment extends BaseFragment {

    private static final String TAG = EntregaAcompanharFragment.class.getSimpleName();

    /**
     * Host activity from onCreateView; it is the context for intents, the adapter and Volley, and
     * onSuccess checks it.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoEntregaAdapter adapter;

    /**
     * Sends only getObjSolicitacao().getSolicitacaoID() rather than the whole item, so that ID is
     * all the detail screen receives from this list.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {

        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente solicitacao) {
            Intent intent = new Intent(activity, EntregaSolicitacaoDetalheActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacao.getObjSolicitacao().getSolicitacaoID());
            // Started with startActivity, not startActivityForResult, so nothing here reloads when
            // the detail screen closes.
            startActivity(intent);
        }
    };

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // Throws JSONException when the SolicitacaoCliente key is missing; the spinner has
            // already been hidden by then.
            List<SolicitacaoCliente> lista = SolicitacaoCliente.decodeJsonList(jsonObject.getString("SolicitacaoCliente"));
            // Nothing more is shown if the activity or the decoded list is null.
            if (activity != null && lista != null) {

                if (!lista.isEmpty()) {

                    // Each load builds a new adapter after listarAcompanhar set the old one to
                    // null; an empty result gets a message with no action.
                    adapter = new SolicitacaoEntregaAdapter(activity, lista, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {

                    // Lista vazia
                    showEmptyView(
                            getString(R.string.msg_entrega_acompanhar_listar_vazio)
                    );

                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // An empty server message is replaced by the delivery screen's default error text.
            String errorText = errorMessage.getMessage();
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_entrega_acompanhar_listar_erro_default);
            }

            showErrorView(
                    errorText,
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            // Repeats the request; listarAcompanhar hides this error view itself
                            // before showing the spinner.
                            listarAcompanhar();
                        }
                    }
            );
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entrega_acompanhar, container, false);

        // Gives BaseFragment the error-view and data-view ids used by the show and hide helpers,
        // so this must come before listarAcompanhar.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // listarAcompanhar, called at the end of this method, reads sharedPreferences and
        // activity, so they are set here first.
        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.entrega_acompanhar_progress);
        recyclerView = view.findViewById(R.id.entrega_acompanhar_recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        listarAcompanhar();

        return view;
    }

    private void listarAcompanhar() {
        // 0 is sent when no USUARIO_ID is stored.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String endpoint = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("acompOuHist", "A");
        params.put("solicitacaoID", String.valueOf(0));
        // These are the same parameters as the open-returns query except for the delivery type; A
        // selects open requests, as opposed to H for history.
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_ENTREGA));

        // Clears any earlier error and the old rows before the spinner appears, so neither shows
        // during loading.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // onPause_onDestroy cancels this request by the tag ENTREGA_ACOMPANHAR_LISTAR.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                endpoint,
                params,
                acompanharVolleyCallback,
                "ENTREGA_ACOMPANHAR_LISTAR"
        );

    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending request by the tag set in listarAcompanhar.
        VolleyController.getInstance(activity).cancelRequest("ENTREGA_ACOMPANHAR_LISTAR");
    }
}
