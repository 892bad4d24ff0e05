/*
 * Handles the step after an address is picked on the map in the inherited EnderecoActivity flow:
 * it turns the inherited geocode result into a Destino and asks the web service, via a GET to
 * Regiao/VerificarEndereco, whether delivery is possible there. On success it attaches any
 * returned Regiao and opens EntregaEnderecoComplementoActivity for more details. When that screen
 * returns RESULT_OK, its result is passed back to this activity's caller and this screen closes.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.Regiao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntregaEnderecoActivity extends EnderecoActivity implements OnMapReadyCallback {

    public static final String EXTRA_TIPO = "EXTRA_TIPO";

    public static final int REQUEST_COMPLEMENTO = 1008;

    private static String TAG = "EntregaEnderecoActivity";

    /**
     * Address type sent to the server; stays 0 when the launching intent has no EXTRA_TIPO.
     */
    private int mTipo = 0;
    /**
     * Filled only for delivery destinations; for every other type the server receives "false".
     */
    private boolean EntregaQualquerEndereco = false;

    private ProgressDialog progressDialog;

    private Destino objDestino;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTipo = getIntent().getIntExtra(EXTRA_TIPO, 0);

        if (mTipo == Constantes.Tipos.ENTREGA_DESTINO) {
            // For a delivery destination the intent must carry a SolicitacaoEntrega, or this
            // cast-and-call throws at startup.
            EntregaQualquerEndereco = ((SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY)).getEntregaQualquerEndereco();
        }
    }

    @Override
    protected void btnOkNextStep() {
        // objGeocode is the address held by the base class; the Destino built from it is what gets
        // validated and later forwarded.
        objDestino = Destino.fromGeocode(objGeocode);

        verificarEndereco();
    }

    private void verificarEndereco() {
        String url = getString(R.string.server_url_webservices) + "Regiao/VerificarEndereco";

        Map<String, String> params = new HashMap<>();
        params.put("estado", objDestino.getEstadoSigla());
        params.put("cidade", objDestino.getCidadeDesc());
        params.put("tipo", String.valueOf(mTipo));
        params.put("EntregaQualquerEndereco", String.valueOf(EntregaQualquerEndereco));
        // The CEP is sent as raw digits, with the mask characters removed.
        params.put("cep", MaskUtil.unmask(objDestino.getCEP()));

        // The dialog is indeterminate and not cancelable, so the user waits until one of the
        // callbacks or onPause_onDestroy dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_pedido_ins_endereco_validar_processando), true, false);

        // The tag lets onPause_onDestroy cancel this request by name.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, verificarEnderecoVolleyCallback, "VERIFICAR_ENDERECO");
    }

    private VolleyCallback verificarEnderecoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Server dates use a pattern with a literal 'T' between date and time and no time
            // zone; a different format would fail to parse into Regiao's date fields.
            Gson objGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // A missing or JSON-null Regiao is not an error: the flow continues with the
            // destination left without a region.
            if (response.has("Regiao") && !response.isNull("Regiao")) {
                Regiao objRegiao = objGson.fromJson(response.getJSONObject("Regiao").toString(), Regiao.class);

                objDestino.setObjRegiao(objRegiao);
            }

            Intent i = new Intent(activity, EntregaEnderecoComplementoActivity.class);
            // Copies all of this activity's own extras (type, request) so the next screen sees the
            // same context, then adds the checked Destino.
            i.putExtras(getIntent());
            i.putExtra(Destino.EXTRA_KEY, objDestino);

            startActivityForResult(i, REQUEST_COMPLEMENTO);
        }

        @Override
        public void onError(ErrorMessage objError) {
            LogUtil.d(TAG, "verificarEnderecoVolleyCallback: onError: " + objError);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message is replaced by the default validation error text.
            String msgErro = objError.getMessage().isEmpty() ? getString(R.string.msg_pedido_ins_endereco_validar_erro_default) : objError.getMessage();

            Toast.makeText(activity, msgErro, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_COMPLEMENTO:
                // Any other result, such as the user backing out, keeps this screen open so
                // another address can be chosen.
                if (resultCode == Activity.RESULT_OK) {
                    Intent i = new Intent();
                    // The caller receives exactly the extras returned by the complement screen.
                    i.putExtras(data);
                    setResult(RESULT_OK, i);

                    finish();
                }
                break;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancelling by tag stops a pending callback from opening the next screen after this one
        // has left the foreground.
        VolleyController.getInstance(activity).cancelRequest("VERIFICAR_ENDERECO");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
