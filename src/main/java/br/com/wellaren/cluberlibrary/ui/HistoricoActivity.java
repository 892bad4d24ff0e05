/*
 * Shows the stored client's request history as a vertical list. onCreate prepares the list and
 * calls listarHistorico, which clears the screen, shows the spinner and sends a GET tagged
 * "HISTORICO_LISTAR". The callback then fills the list, shows an empty message, or shows an error
 * view whose retry runs listarHistorico again. Tapping a row opens SolicitacaoDetalheActivity with
 * request code 1001. An OK result from that screen is passed on to this screen's caller and
 * triggers a reload, and onPause_onDestroy cancels the pending request by the same tag.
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

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.HistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class HistoricoActivity extends BaseActivity
{
    private static final String TAG = "HistoricoActivity";

    /**
     * Set to this in onCreate before the first load; it serves as the Volley context and the
     * adapter context, and the success callback returns early if it is null.
     */
    private Activity activity;

    private SharedPreferences sharedPreferences;

    private RecyclerView recyclerView;
    private HistoricoAdapter adapter;

    //EventListeners
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoLista>()
    {
        @Override
        public void onClickListener(View view, int position, SolicitacaoLista solicitacao)
        {
            // Only the request id goes in the extra, and request code 1001 is the value
            // onActivityResult matches to decide on a reload.
            Intent intent = new Intent(activity, SolicitacaoDetalheActivity.class);
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacao.getSolicitacaoID());
            startActivityForResult(intent, 1001);
        }
    };

    //Network
    private VolleyCallback historicoVolleyCallback = new VolleyCallback()
    {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException
        {
            // The spinner is hidden first, so it is gone even when the key lookup below throws
            // JSONException or the list decodes to null.
            progressBar.setVisibility(View.GONE);

            // The list arrives as a JSON string under the "SolicitacaoLista" key, and a missing
            // key throws out of onSuccess.
            List<SolicitacaoLista> list = SolicitacaoLista.decodeJsonList(jsonObject.getString("SolicitacaoLista"));

            // On a null list the method returns with the list already detached, so neither an
            // empty view nor an error view appears.
            if(null == activity || null == list)
                return;

            if(!list.isEmpty())
            {
                // A new adapter is built for each load, because listarHistorico already detached
                // the previous one.
                adapter = new HistoricoAdapter(activity, list, listClickListener, null);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                showEmptyView(getString(R.string.msg_historico_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage)
        {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            String message = errorMessage.getMessage();
            // A blank server message is replaced by the screen's default error text.
            if(message.isEmpty())
                message = getString(R.string.msg_historico_listar_erro_default);

            showErrorView(message, new ErrorView.RetryListener()
            {
                @Override
                public void onRetry()
                {
                    // Retry repeats the full load, including hiding the error view and clearing
                    // the list.
                    listarHistorico();
                }
            });
        }
    };

    //Views UI
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_historico);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        // Must run before listarHistorico, which passes this field to VolleyController.
        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.historico_progress);

        recyclerView = (RecyclerView) findViewById(R.id.historico_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        listarHistorico();
    }

    //------------------------------------------------------------------------------------------------
    //Servidor
    //------------------------------------------------------------------------------------------------

    private void listarHistorico()
    {
        // If no id is stored, 0 is used and sent as clienteID "0".
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/ListaSolicitacoesHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioID));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Detaching the adapter stops stale rows from showing while the reload or its error view
        // is up.
        recyclerView.setAdapter(null);

        // The tag is what onPause_onDestroy uses to cancel this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                                                           url,
                                                           params,
                                                           historicoVolleyCallback,
                                                           "HISTORICO_LISTAR");
    }

    //------------------------------------------------------------------------------------------------
    //Ativity Aux
    //------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results from the detail screen cause a reload; any other result leaves the list
        // as it is.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK)
        {
            // Passes the change on so the activity that opened this history also gets RESULT_OK.
            setResult(Activity.RESULT_OK);

            listarHistorico();
        }
    }

    //------------------------------------------------------------------------------------------------
    //Ativity LifeCicle
    //------------------------------------------------------------------------------------------------

    @Override
    protected void onPause_onDestroy()
    {
        // Cancels by tag so a response does not arrive after the screen has paused or been
        // destroyed.
        VolleyController.getInstance(activity).cancelRequest("HISTORICO_LISTAR");
    }
}
