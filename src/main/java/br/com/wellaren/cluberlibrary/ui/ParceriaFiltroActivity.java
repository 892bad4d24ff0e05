/*
 * Lets the user pick a city, a partner type and a name to filter partners, and returns the choice
 * to the caller. Loading is a chain: carregarFiltros opens a progress dialog, and listarCidades
 * fetches cities. On success it fills the city selector and starts listarTipos, whose success
 * closes the dialog, fills the type selector and only then applies the preselected values from the
 * launch intent. Applying puts the current selections into a RESULT_OK intent, while leaving any
 * other way sets no result. Both requests are tagged so the pause/destroy hook can cancel them.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.TipoParceiro;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ParceriaFiltroActivity extends BaseActivity {

    private static final String TAG = ParceriaFiltroActivity.class.getSimpleName();
    /**
     * Key used both for the incoming name and for the name returned in the result.
     */
    public static final String EXTRA_PARCEIRO_NOME = "EXTRA_PARCEIRO_NOME";

    private Activity activity;

    /**
     * Initial filter values from the caller, any of which may be null. They are applied only after
     * both lists have loaded.
     */
    private Cidade objCidade;
    private TipoParceiro objTipoParceiro;
    private String strNome;

    private ClickToSelectEditText editCidade;
    private ClickToSelectEditText editTipoParceiro;
    private EditText editNome;
    private Button btnAplicar;
    private Button btnLimpar;

    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_filtro);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        objCidade = (Cidade) getIntent().getSerializableExtra(Cidade.EXTRA_KEY);
        objTipoParceiro = (TipoParceiro) getIntent().getSerializableExtra(TipoParceiro.EXTRA_KEY);
        strNome = getIntent().getStringExtra(EXTRA_PARCEIRO_NOME);

        editCidade = findViewById(R.id.parceria_filtro_edit_cidade);
        editTipoParceiro = findViewById(R.id.parceria_filtro_edit_tipo_parceiro);
        editNome = findViewById(R.id.parceria_filtro_edit_nome);
        btnAplicar = findViewById(R.id.parceria_filtro_btn);
        btnLimpar = findViewById(R.id.parceria_filtro_btn_limpar);

        btnAplicar.setOnClickListener(btnAplicarClickListener);
        btnLimpar.setOnClickListener(btnLimparClickListener);

        carregarFiltros();
    }

    private void carregarFiltros(){
        hideErrorView();

        // This dialog is cancelable: cancelling it, for example with back, finishes the activity
        // and abandons the filter.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_parceria_filtro_itens_processando), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });

        listarCidades();
    }

    private void listarCidades() {
        String requestUrl = getString(R.string.server_url_webservices) + "Parceiro/Cidades";

        // The endpoint takes no query parameters, so the map is passed empty.
        HashMap<String, String> paramMap = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, requestUrl, paramMap, cidadesVolleyCallback, "CIDADE_LISTAR");
    }

    private VolleyCallback cidadesVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "cidadesVolleyCallback: onSuccess: " + result.toString());

            JSONArray arrayTemp = result.getJSONArray("Cidade");
            // A TypeToken is used so Gson builds a list of Cidade objects rather than raw maps.
            Type type = new TypeToken<ArrayList<Cidade>>(){}.getType();
            List<Cidade> list = new Gson().fromJson(arrayTemp.toString(), type);

            editCidade.setItems(list);

            // Types are requested only after cities succeed, which keeps the dialog up across both
            // calls.
            listarTipos();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String msg = error.getMessage();
            if(msg.isEmpty()) msg = getString(R.string.msg_parceria_filtro_itens_erro_default);
            // A city failure restarts the whole chain, including a fresh progress dialog.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarFiltros();
                }
            });
        }
    };

    private void listarTipos() {
        String requestUrl = getString(R.string.server_url_webservices) + "TipoParceiro";

        HashMap<String, String> paramMap = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, requestUrl, paramMap, tiposVolleyCallback, "TIPO_PARCEIRO_LISTAR");
    }

    private VolleyCallback tiposVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "tiposVolleyCallback: onSuccess: " + result.toString());

            // This is the last request of the chain, so the dialog closes here.
            if (progressDialog != null) progressDialog.dismiss();

            JSONArray arrayTemp = result.getJSONArray("TipoParceiro");
            Type type = new TypeToken<ArrayList<TipoParceiro>>(){}.getType();
            List<TipoParceiro> list = new Gson().fromJson(arrayTemp.toString(), type);

            editTipoParceiro.setItems(list);

            // Selections are applied after setItems so that the selectors already hold the lists
            // the preselected items belong to.
            exibirFiltros();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "tiposVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String msg = error.getMessage();
            if(msg.isEmpty()) msg = getString(R.string.msg_parceria_filtro_itens_erro_default);
            // Cities are already loaded, so a retry here repeats only the type request and does
            // not show the progress dialog again.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarTipos();
                }
            });
        }
    };

    private void exibirFiltros(){
        editCidade.setSelectedItem(objCidade);
        editTipoParceiro.setSelectedItem(objTipoParceiro);
        editNome.setText(strNome);
    }

    /**
     * Packs the current selections into the result. City and type may be null when nothing is
     * selected, and the name is trimmed, so blank input returns an empty string. This sets the
     * result but does not close the screen.
     */
    private void filtrar() {
        Intent data = new Intent();
        data.putExtra(Cidade.EXTRA_KEY, (Cidade) editCidade.getSelectedItem());
        data.putExtra(TipoParceiro.EXTRA_KEY, (TipoParceiro) editTipoParceiro.getSelectedItem());
        data.putExtra(EXTRA_PARCEIRO_NOME, editNome.getText().toString().trim());

        setResult(Activity.RESULT_OK, data);
    }

    /**
     * Setting a text view to null leaves it empty, so the name later reads back as an empty
     * string.
     */
    private void limpar() {
        editCidade.setSelectedItem(null);
        editTipoParceiro.setSelectedItem(null);
        editNome.setText(null);
    }


    private View.OnClickListener btnAplicarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            filtrar();
            finish();
        }
    };

    private View.OnClickListener btnLimparClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            limpar();
            // Clearing applies immediately: the caller receives RESULT_OK with no city, no type
            // and an empty name, and the screen closes.
            btnAplicar.performClick();
        }
    };




    @Override
    protected void onPause_onDestroy() {
        // Both list requests are cancelled by their tags, whichever is still pending.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("CIDADE_LISTAR", "TIPO_PARCEIRO_LISTAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
