/*
 * Lets the user choose which destination of a delivery request is charged, or none, and posts that
 * choice to the server. The destinations come from the SolicitacaoEntrega extra and fill a select
 * field. The txtNenhum label shows while index 0 is selected. OK always posts the request id and
 * adds a destination id only when an item is selected. Success finishes with RESULT_OK, and an
 * error shows a dialog and keeps the screen open.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntregaDestinosCobrarActivity extends BaseActivity {

    private static final String TAG = EntregaDestinosCobrarActivity.class.getSimpleName();

    /**
     * Request code for callers starting this screen for a result.
     */
    public static final int REQUEST_DESTINOS_COBRAR = 1007;
    public static final String EXTRA_POSITION = "EXTRA_POSITION";

    private ClickToSelectEditText<DestinoMercadoria> editDestinoMercadoria;
    private TextView txtNenhum;
    private Button btnOk;

    private Activity activity;

    private ProgressDialog progressDialog;
    private SolicitacaoEntrega objSolicitacaoEntrega;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_destinos_cobrar);

        activity = this;

        // Supplies both the destination list and the request id used in the URL.
        objSolicitacaoEntrega = (SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);

        editDestinoMercadoria = (ClickToSelectEditText<DestinoMercadoria>) findViewById(R.id.entrega_destinos_cobrar_edit_destino);
        txtNenhum = (TextView) findViewById(R.id.entrega_destinos_cobrar_label_textview_nenhum);

        btnOk = (Button) findViewById(R.id.entrega_destinos_cobrar_btn_ok);
        btnOk.setOnClickListener(btnOkClickListener);

        // Starts visible, matching the state before any selection.
        txtNenhum.setVisibility(View.VISIBLE);

        editDestinoMercadoria.setOnItemSelectedListener(editDestinoMercadoriaOnItemSelectedListener);

        // Destinos
        editDestinoMercadoria.setItems(objSolicitacaoEntrega.getListDestinoMercadorias());
        editDestinoMercadoria.setTamanhoSeparador(1);

    }

    private ClickToSelectEditText.OnItemSelectedListener editDestinoMercadoriaOnItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener() {
        @Override
        public void onItemSelectedListener(Object item, int index) {

            // Index 0 shows the txtNenhum label; any other index hides it.
            if (index == 0) {
                txtNenhum.setVisibility(View.VISIBLE);
            } else {
                txtNenhum.setVisibility(View.GONE);
            }

        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The cast is unchecked; a null selection just leaves the id parameter off.
            DestinoMercadoria objDestinoMercadoria = (DestinoMercadoria) editDestinoMercadoria.getSelectedItem();

            // For example, request 10 with destination 5 selected gives
            // ...SetDestinoCobrar?solicitacaoID=10&id=5. With nothing selected the URL ends after
            // solicitacaoID=10.
            String url = getString(R.string.server_url_webservices) + "Destino/SetDestinoCobrar?solicitacaoID=" + objSolicitacaoEntrega.getSolicitacaoId();
            Map headers = new HashMap();

            if (objDestinoMercadoria != null) {
                url += "&id=" + objDestinoMercadoria.getObjDestino().getDestinoID();
            }

            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_destino_cobrar_processando), true, false);
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, headers, definirDestinoCobrarVolleyCallback, "ENTREGA_DESTINO_COBRAR");

        }
    };

    private VolleyCallback definirDestinoCobrarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The result intent is empty, so the caller learns only that the call succeeded.
            Intent intent = new Intent();

            setResult(RESULT_OK, intent);
            finish();

        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "definirDestinoCobrarVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();

            if (msg.isEmpty()) {
                msg = getString(R.string.msg_entrega_destino_cobrar_erro_default);
            }

            // A dialog shows the message, or the default text when it is empty, and the screen
            // stays open so OK can be pressed again.
            AppUtil.showAlertDialogOK(activity, msg);

        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels pending requests by tag when leaving and closes any open spinner.
        VolleyController.getInstance(activity).cancelRequest("CATEGORIA_MERCADORIA_LISTAR", "ENTREGA_DESTINO_COBRAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

}
