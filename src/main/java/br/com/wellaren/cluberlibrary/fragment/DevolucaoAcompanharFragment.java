/*
 * Shows the signed-in client's open return requests. onCreateView wires the views and calls
 * listarAcompanhar, which clears the list, shows the spinner and sends a tagged Volley GET
 * answered by acompanharVolleyCallback. On success the decoded SolicitacaoCliente list fills a
 * DevolucaoAdapter. An empty list shows an empty view whose action starts a new return, and a
 * failure shows an error view whose retry repeats the request. Tapping a row opens
 * DevolucaoDetalheActivity and the start button opens DevolucaoInsActivity, both under request
 * code 1000, so onActivityResult reloads the list when either returns RESULT_OK.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import br.com.wellaren.cluberlibrary.ui.DevolucaoInsActivity;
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

public class DevolucaoAcompanharFragment extends BaseFragment {

    private static final String TAG = DevolucaoAcompanharFragment.class.getSimpleName();

    /**
     * Host activity taken in onCreateView; it is the context for intents, the adapter and the
     * Volley controller, and onSuccess checks it before building the list.
     */
    private Activity activity;
    /**
     * App preferences; listarAcompanhar reads the stored USUARIO_ID from them.
     */
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DevolucaoAdapter adapter;
    private Button btnIniciar;

    /**
     * Hands the tapped SolicitacaoCliente to the detail screen as an extra; request code 1000 lets
     * onActivityResult reload the list if that screen returns RESULT_OK.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {

        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente solicitacao) {
            Intent intent = new Intent(activity, DevolucaoDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacao);
            startActivityForResult(intent, 1000);
        }
    };

    /**
     * Opens the new-return screen; the empty view's action also fires this through callOnClick, so
     * both routes share request code 1000 and the reload in onActivityResult.
     */
    private View.OnClickListener btnIniciarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DevolucaoInsActivity.class);
            startActivityForResult(intent, 1000);
        }
    };

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "acompanharVolleyCallback: onSuccess: " + jsonObject.toString());
            progressBar.setVisibility(View.GONE);

            // getString throws JSONException when the response has no SolicitacaoCliente key, and
            // the exception leaves onSuccess with the spinner already hidden and no list or
            // message shown.
            List<SolicitacaoCliente> lista = SolicitacaoCliente.decodeJsonList(jsonObject.getString("SolicitacaoCliente"));
            // With no activity or a null decoded list, the screen keeps the hidden spinner and
            // shows neither rows, empty view nor error view.
            if (activity != null && lista != null) {

                if (!lista.isEmpty()) {

                    // Each load builds a new adapter instead of updating the old one;
                    // listarAcompanhar already set the adapter to null before sending the request.
                    adapter = new DevolucaoAdapter(activity, lista, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {

                    // Lista vazia
                    showEmptyView(
                            getString(R.string.msg_devolucao_acompanhar_listar_vazio),
                            getString(R.string.devolucao_ins_btn_iniciar),
                            new ErrorView.RetryListener() {
                                @Override
                                public void onRetry() {
                                    // Reuses the start button's listener, so the empty-state
                                    // action and the button open DevolucaoInsActivity in the same
                                    // way.
                                    btnIniciar.callOnClick();
                                }
                            }
                    );

                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // When the server message is empty, the screen's default error text is shown instead.
            String errorText = errorMessage.getMessage();
            if (errorText.isEmpty()) {
                errorText = getString(R.string.msg_devolucao_acompanhar_listar_erro_default);
            }

            showErrorView(
                    errorText,
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            // Sends the same request again; listarAcompanhar hides this error view
                            // before showing the spinner.
                            listarAcompanhar();
                        }
                    }
            );
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devolucao_acompanhar, container, false);

        // Gives BaseFragment the error-view and data-view ids that showEmptyView, showErrorView
        // and hideErrorView act on, so this must run before listarAcompanhar.
        setupErrorView(view, R.id.error_view, R.id.view_data);

        // activity and sharedPreferences must be set here because listarAcompanhar, called at the
        // end of this method, reads both.
        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.devolucao_acompanhar_progress);
        recyclerView = view.findViewById(R.id.devolucao_acompanhar_recyclerView);

        btnIniciar = (Button) view.findViewById(R.id.devolucao_acompanhar_btn_iniciar);
        btnIniciar.setOnClickListener(btnIniciarClickListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // The list loads each time the view is created.
        listarAcompanhar();

        return view;
    }

    private void listarAcompanhar() {
        // 0 is sent when no USUARIO_ID is stored.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String endpoint = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // acompOuHist A is the only parameter that differs from the history screen's query, which
        // sends H with the same ID, solicitacaoID 0 and return type.
        params.put("acompOuHist", "A");
        params.put("solicitacaoID", String.valueOf(0));
        params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_DEVOLUCAO));

        // Clears any earlier error and the old rows before the spinner appears, so neither stays
        // visible during loading.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // onPause_onDestroy cancels this request by the tag DEVOLUCAO_ACOMPANHAR_LISTAR.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                endpoint,
                params,
                acompanharVolleyCallback,
                "DEVOLUCAO_ACOMPANHAR_LISTAR"
        );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1000 covers both the detail screen and the new-return screen; any other code or
        // result leaves the list unchanged.
        if (requestCode == 1000 &&
                resultCode == Activity.RESULT_OK) {

            listarAcompanhar();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending listing request by the tag set in listarAcompanhar.
        VolleyController.getInstance(activity).cancelRequest("DEVOLUCAO_ACOMPANHAR_LISTAR");
    }
}
