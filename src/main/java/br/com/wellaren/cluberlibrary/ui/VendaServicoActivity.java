/*
 * Lets the user choose a service for a destination and returns its server-calculated values to the
 * caller. On creation it GETs the services available at the destination's coordinates and lists
 * them. Tapping one discards the listed data and GETs the values for that item's ID at the same
 * coordinates. The first result goes back through setResult as a CalculoServicoItem and as its raw
 * JSON string. The two requests use the tags "SERVICO_LISTAR" and "SERVICO_ITEM_LISTAR", which
 * onPause_onDestroy cancels.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.VendaServicoAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class VendaServicoActivity extends BaseActivity {

    private static final String TAG = VendaServicoActivity.class.getSimpleName();
    /**
     * Result key for the raw JSON of the calculated item, so the caller can forward it unchanged
     * to the server.
     */
    public static final String EXTRA_JSON_CALCULO_SERVICO_ITEM = "EXTRA_JSON_CALCULO_SERVICO_ITEM";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private VendaServicoAdapter adapter;
    private ProgressDialog progressDialog;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * Read once from the launching intent. Both requests need it non-null for their latitude and
     * longitude.
     */
    private Destino objDestino;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_servico);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        //Extras
        Intent intent = getIntent();
        objDestino = (Destino) intent.getSerializableExtra(Destino.EXTRA_KEY);

        //Initializing Views
        progressBar = findViewById(R.id.venda_servico_progress);
        recyclerView = findViewById(R.id.venda_servico_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        listarServicos();
    }

    /**
     * Also serves as the retry action. It hides any previous error, shows the spinner and clears
     * the adapter, so a retry starts from an empty list.
     */
    private void listarServicos() {
        //Params
        final String url = getString(R.string.server_url_webservices) + "ServicoItem/ServicoVenda";
        Map<String, String> params = new HashMap<>();
        params.put("latitude", objDestino.getLat());
        params.put("longitude", objDestino.getLon());

        //Iniciando
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, servicosVolleyCallback, "SERVICO_LISTAR");
    }


    //Listener for Clicks
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {
        @Override
        public void onClickListener(View view, int position, CalculoServicoItem item) {
            // Only the tapped item's ID is used. The values come from a fresh server calculation
            // instead of the listed item.
            calcularValores(item.getServicoItemID());
        }
    };

    private VolleyCallback servicosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "servicosVolleyCallback: onSuccess: " + result.toString());

            //Link data
            progressBar.setVisibility(View.GONE);
            // A TypeToken keeps the generic element type so Gson builds CalculoServicoItem objects
            // rather than plain maps.
            final Type type = new TypeToken<ArrayList<CalculoServicoItem>>() {}.getType();
            // getString returns the text of the "ServicoItem" field, which Gson then parses as a
            // list.
            final List<CalculoServicoItem> lstServicoItem = new Gson().fromJson(result.getString("ServicoItem"), type);

            if (activity != null) {
                // A null list leaves the screen blank with the spinner hidden. An empty list shows
                // the empty-state message instead.
                if (lstServicoItem != null) {
                    if (!lstServicoItem.isEmpty()) {
                        adapter = new VendaServicoAdapter(activity, lstServicoItem, listClickListener, null);
                        recyclerView.setAdapter(adapter);
                    } else showEmptyView(getString(R.string.msg_venda_servico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "servicosVolleyCallback: onError: " + error);
            progressBar.setVisibility(View.GONE);

            String messageError = error.getMessage();
            if (messageError.isEmpty()) messageError = getString(R.string.msg_venda_servico_listar_erro_default);
            // The error view's retry button runs the whole listing again.
            showErrorView(messageError, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarServicos();
                }
            });
        }
    };

    private void calcularValores(long servicoItemID) {
        // A blocking, non-cancelable dialog keeps the user from tapping another item while the
        // calculation runs.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_venda_servico_calcular_processando), true, false);

        //Preferências
        final long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

        //Parse
        final String url = getString(R.string.server_url_webservices) + "ServicoItem/CalcularValoresVenda";

        final Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("servicoItemID", String.valueOf(servicoItemID));
        params.put("latitude", objDestino.getLat());
        params.put("longitude", objDestino.getLon());

        //Iniciando Processo
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, calcularValoresVolleyCallback, "SERVICO_ITEM_LISTAR");
    }

    private VolleyCallback calcularValoresVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();

            //Link data
            final JSONObject jsonCalculoServicoItem = result.getJSONArray("CalculoServicoItem").getJSONObject(0);
            final CalculoServicoItem calculoServicoItem = new Gson().fromJson(jsonCalculoServicoItem.toString(), CalculoServicoItem.class);

            final Intent intent = new Intent();
            intent.putExtra(CalculoServicoItem.EXTRA_KEY, calculoServicoItem);
            // The same JSON object is returned both deserialized and as text, so the caller has
            // both forms.
            intent.putExtra(EXTRA_JSON_CALCULO_SERVICO_ITEM, jsonCalculoServicoItem.toString());
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();
            String messageError = error.getMessage();
            if (messageError.isEmpty()) messageError = getString(R.string.msg_venda_servico_calcular_erro_default);
            // On failure the screen stays open with the list, so the user can tap the same or
            // another item again.
            Toast.makeText(activity, messageError, Toast.LENGTH_LONG).show();
        }
    };


    @Override
    protected void onPause_onDestroy() {
        // Cancels both this screen's requests by tag and closes the dialog so it does not outlive
        // the window.
        VolleyController.getInstance(activity).cancelRequest("SERVICO_LISTAR", "SERVICO_ITEM_LISTAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
