/*
 * listar fetches the campaigns and the client's stored code in one GET, hiding the data behind a
 * progress bar until the reply. The reply fills the list, or shows the empty text when there are
 * none, and passes the code to exibirCodigo. exibirCodigo is the one place that stores the code
 * and switches between the generate button and the share button. A successful GerarCodigo post
 * also goes through it. A failed listing shows a retry view, and a failed generation shows a
 * toast.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.CampanhaIndicacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.CampanhaIndicacao;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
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
 * Referral ("Indique e ganhe", drawer header): the active campaigns and the client's referral code,
 * generated on request and shared as text; the history of referrals is one tap away.
 */
public class CampanhaIndicacaoActivity extends BaseActivity {

    private static final String TAG = CampanhaIndicacaoActivity.class.getSimpleName();

    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * The logged-in user's ID from stored preferences, or 0 when none is stored. It is sent as is
     * in both requests.
     */
    private long usuarioId;
    /**
     * Set only by exibirCodigo. The share button is visible only while this holds a non-empty
     * code.
     */
    private String codigo;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView textCodigo, textVazio;
    private Button btnGerar, btnCompartilhar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campanha_indicacao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        progressBar = findViewById(R.id.campanha_indicacao_progress);
        recyclerView = findViewById(R.id.campanha_indicacao_recyclerView);
        textCodigo = findViewById(R.id.campanha_indicacao_text_codigo);
        textVazio = findViewById(R.id.campanha_indicacao_text_vazio);
        btnGerar = findViewById(R.id.campanha_indicacao_btn_gerar);
        btnCompartilhar = findViewById(R.id.campanha_indicacao_btn_compartilhar);
        Button btnHistorico = findViewById(R.id.campanha_indicacao_btn_historico);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        btnGerar.setOnClickListener(btnGerarClickListener);
        btnCompartilhar.setOnClickListener(btnCompartilharClickListener);
        btnHistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, IndicacaoHistoricoActivity.class));
            }
        });

        // Loads at once. listar is also the retry action of the error view.
        listar();
    }

    private void listar() {
        hideErrorView();
        // The data stays hidden while loading, so old content is not left under the progress bar.
        setViewDataVisible(false);
        progressBar.setVisibility(View.VISIBLE);
        String url = getString(R.string.server_url_webservices) + "CampanhaIndicacao";
        Map<String, String> params = new HashMap<>();
        // Entity type and user select whose campaigns and code come back.
        params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("usuarioID", String.valueOf(usuarioId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, listarVolleyCallback, "CAMPANHA_INDICACAO_LISTAR");
    }

    private void exibirCodigo(String codigo) {
        this.codigo = codigo;
        // TextUtils.isEmpty treats null and empty alike, so both show the no-code text together
        // with the generate button.
        boolean temCodigo = !TextUtils.isEmpty(codigo);
        textCodigo.setText(temCodigo ? codigo : getString(R.string.campanha_indicacao_sem_codigo));
        btnGerar.setVisibility(temCodigo ? View.GONE : View.VISIBLE);
        btnCompartilhar.setVisibility(temCodigo ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener btnGerarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog cannot be dismissed until the generation reply arrives.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_campanha_indicacao_codigo_processando), true, false);
            // Entity type and user go in the query string of a POST that has no body parameters.
            String url = getString(R.string.server_url_webservices) + "CampanhaIndicacao/GerarCodigo?tipoEntidadeID=1&usuarioID=" + usuarioId;
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), gerarCodigoVolleyCallback, "CAMPANHA_INDICACAO_CODIGO_GERAR");
        }
    };

    private View.OnClickListener btnCompartilharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The shared text is built from the app name and the code currently stored.
            AppUtil.shareText(activity, getString(R.string.app_name), getString(R.string.campanha_indicacao_compartilhar_texto, getString(R.string.app_name), codigo));
        }
    };

    private VolleyCallback listarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // The campaign array arrives as a string field and is decoded by
            // CampanhaIndicacao.decodeJsonList.
            List<CampanhaIndicacao> list = CampanhaIndicacao.decodeJsonList(jsonObject.getString("CampanhaIndicacao"));
            setViewDataVisible(true);
            // A JSON null becomes a Java null. Without the isNull check, getString would return
            // the text "null" and show it as a code.
            exibirCodigo(jsonObject.isNull("CodigoIndicacao") ? null : jsonObject.getString("CodigoIndicacao"));
            // A null or empty list shows the empty text and leaves the adapter unset.
            boolean vazio = list == null || list.isEmpty();
            textVazio.setVisibility(vazio ? View.VISIBLE : View.GONE);
            if (!vazio) recyclerView.setAdapter(new CampanhaIndicacaoAdapter(activity, list));
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "listarVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_campanha_indicacao_listar_erro_default);
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listar();
                }
            });
        }
    };

    private VolleyCallback gerarCodigoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();
            // The new code replaces the no-code state directly, without reloading the list.
            exibirCodigo(jsonObject.getString("CodigoIndicacao"));
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "gerarCodigoVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_campanha_indicacao_codigo_erro_default);
            // A failed generation leaves the generate button visible, so the user can try again.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels the listing and generation requests by tag and closes any open dialog.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("CAMPANHA_INDICACAO_LISTAR", "CAMPANHA_INDICACAO_CODIGO_GERAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
