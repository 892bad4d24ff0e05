/*
 * Shows the client's history of sale requests as a vertical list loaded from the webservice.
 * onCreateView builds the list, reads the app preferences and calls listarVendas, which sends a
 * GET tagged "HISTORICO_LISTAR". vendasVolleyCallback then fills the list, shows an empty message,
 * or shows an error view whose retry calls listarVendas again. Tapping a row opens
 * VendaDetalheActivity with request code 1000, and a RESULT_OK answer reloads the list. The
 * pending request is cancelled by its tag in onPause_onDestroy.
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
import br.com.wellaren.cluberlibrary.adapter.VendaAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.VendaDetalheActivity;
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

public class VendaHistoricoFragment extends BaseFragment {

    private static final String TAG = VendaHistoricoFragment.class.getSimpleName();

    public static VendaHistoricoFragment newInstance() {

        return new VendaHistoricoFragment();
    }

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private VendaAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_venda_historico,container,false);
        // Called before listarVendas, because listarVendas hides the error view and its callback
        // may show the error or empty view.
        setupErrorView(v,R.id.error_view,R.id.view_data);

        // Kept in a field because the list, the adapter, the detail intent and VolleyController
        // all use it, and the success callback checks it for null before touching the list.
        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = (ProgressBar)v.findViewById(R.id.venda_historico_progress);
        recyclerView = (RecyclerView)v.findViewById(R.id.venda_historico_recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity,DividerItemDecoration.VERTICAL));

        listarVendas();

        return v;
    }

    private void listarVendas() {

        // With no stored "USUARIO_ID" this falls back to 0, so the request is sent with clienteID
        // "0".
        long usuarioId = sharedPreferences.getLong("USUARIO_ID",0);
        // Always 0 here, so the request sends solicitacaoID "0" together with an empty
        // acompOuHist.
        long solicitacaoID = 0;

        String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

        Map<String,String> params = new HashMap<>();
        params.put("clienteID",String.valueOf(usuarioId));
        params.put("acompOuHist","");
        params.put("solicitacaoID",String.valueOf(solicitacaoID));
        params.put("tipoSolicitacao",String.valueOf(Constantes.Tipos.SOLICITACAO_VENDA));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removes the old rows while the request runs, so an error or empty result never shows
        // stale data under it.
        recyclerView.setAdapter(null);

        // The tag "HISTORICO_LISTAR" must match the one passed to cancelRequest in
        // onPause_onDestroy.
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET,url,params,vendasVolleyCallback,"HISTORICO_LISTAR");
    }

    private VolleyCallback vendasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            LogUtil.d(TAG, "vendasVolleyCallback: onSuccess: " + jsonObject.toString());

            // Hidden first, so the spinner is gone even if parsing below throws.
            progressBar.setVisibility(View.GONE);

            // getString throws JSONException when the key is missing, and onSuccess passes that on
            // to its caller instead of showing the error view.
            String json = jsonObject.getString("SolicitacaoCliente");
            List<SolicitacaoCliente> list = SolicitacaoCliente.decodeJsonList(json);

            // A null list leaves the screen blank, with no rows and no empty message.
            if (activity != null && list != null) {

                if (!list.isEmpty()) {

                    // Each row click reaches listClickListener with the tapped SolicitacaoCliente.
                    adapter = new VendaAdapter(activity, list, listClickListener, null);
                    recyclerView.setAdapter(adapter);

                } else {

                    String emptyMessage = getString(R.string.msg_venda_historico_listar_vazio);
                    showEmptyView(emptyMessage);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "vendasVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String errorMessageTxt = errorMessage.getMessage();
            // An empty server message is replaced by the fixed default text, so the error view
            // never shows a blank message.
            if (errorMessageTxt.isEmpty()) {
                errorMessageTxt = getString(R.string.msg_venda_historico_listar_erro_default);
            }

            showErrorView(errorMessageTxt, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Runs the whole load again: it hides the error view, shows the spinner and
                    // clears the list before the new request.
                    listarVendas();
                }
            });
        }
    };

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente data) {

            Intent intent = new Intent(activity, VendaDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY,data);
            // Request code 1000 is the one onActivityResult checks before reloading.
            startActivityForResult(intent,1000);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other code or result, including a cancel, leaves the list as it is.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            listarVendas();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Drops the pending list request, so its callback does not run against a paused or
        // destroyed view.
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_LISTAR");
    }
}
