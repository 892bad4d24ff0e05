/*
 * Collects the observation and optional contact details for one pickup or delivery address and
 * sends them to the web service. onCreate reads the request, the chosen address and, for a
 * destination, an existing destination from the intent extras; the EXTRA_TIPO value decides
 * whether the screen edits the origin or a destination. When the next button is pressed, validar
 * checks the contact fields, the data is written into objDestino, and the origin path creates or
 * alters the request while the destination path includes a destination. Each POST runs behind a
 * progress dialog and carries a tag so onPause_onDestroy can cancel it; on success the object
 * built from the server reply is returned to the caller as the activity result and the screen
 * closes.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntregaEnderecoComplementoActivity extends BaseActivity {
    /**
     * Prefix for the debug log lines written by both error callbacks.
     */
    private static final String TAG = EntregaEnderecoComplementoActivity.class.getSimpleName();

    private Activity activity;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedPreferences;

    private ViewGroup layoutContato;
    private TextView textTipo, textEndereco;
    private EditText editCelular, editEmail, editObs, editContato;
    private TextInputLayout textInputCelular, textInputEmail;
    private CheckBox checkContato;
    private Button btnProximo;

    /**
     * Request being built: in origin mode its stored origin prefills the form and its id picks
     * create or alter; in destination mode it supplies the request id and the origin coordinates
     * for the distance estimate.
     */
    private SolicitacaoEntrega objSolicitacaoEntrega;
    /**
     * Address chosen before this screen; it is shown, receives the typed complementary data and is
     * the source of every value sent, so it must be present in the extras.
     */
    private Destino objDestino;
    /**
     * Existing destination when one is being edited, or null for a new one; when present, its
     * destination id is copied into objDestino before sending.
     */
    private DestinoMercadoria objDestinoMercadoria;
    /**
     * Read from EXTRA_TIPO with 0 as default; only a value equal to
     * Constantes.Tipos.ENTREGA_ORIGEM selects origin mode, and any other value is treated as a
     * destination.
     */
    private int mTipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endereco_complemento);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        objSolicitacaoEntrega = (SolicitacaoEntrega) getIntent().getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);
        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
        mTipo = getIntent().getIntExtra("EXTRA_TIPO", 0);

        objDestino = (Destino) getIntent().getSerializableExtra(Destino.EXTRA_KEY);

        layoutContato = findViewById(R.id.endereco_complemento_layout_contato);

        textTipo = findViewById(R.id.endereco_complemento_text_tipo);
        textInputCelular = findViewById(R.id.endereco_complemento_textInput_celular);
        textInputEmail = findViewById(R.id.endereco_complemento_textInput_email);
        textEndereco = findViewById(R.id.endereco_complemento_text_endereco);
        editObs = findViewById(R.id.endereco_complemento_edit_obs);
        editContato = findViewById(R.id.endereco_complemento_edit_contato);
        editCelular = findViewById(R.id.endereco_complemento_edit_celular);
        editEmail = findViewById(R.id.endereco_complemento_edit_email);
        checkContato = findViewById(R.id.endereco_complemento_check_contato);
        btnProximo = findViewById(R.id.endereco_complemento_btn_proximo);

        // The mask formats the phone while it is typed, so every read of this field strips it
        // again with MaskUtil.unmask.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));

        // Attached before carregarDados so that when the checked state set there changes the box,
        // the contact block is shown or hidden to match.
        checkContato.setOnCheckedChangeListener(checkContatoCheckedChangeListener);
        btnProximo.setOnClickListener(btnProximoClickListener);

        // Runs after every view is bound because it writes into those views.
        carregarDados();
    }

    @Override
    protected void onPause_onDestroy() {
        // Both tags are cancelled because only one of the two requests can be pending, depending
        // on the mode.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CRIAR", "ENTREGA_DESTINO_INSERIR");

        // No callback will run for a cancelled request, so its progress dialog is closed here.
        if (progressDialog != null) progressDialog.dismiss();
    }

    private boolean isOrigem() {
        return (mTipo == Constantes.Tipos.ENTREGA_ORIGEM);
    }

    /**
     * Prefills the form: origin mode reads the request's stored origin, destination mode reads the
     * edited destination if there is one. The address line always comes from objDestino. The
     * contact box ends checked when any of contact, phone or email has text, e.g. only an email
     * filled still checks it.
     */
    private void carregarDados() {
        int tipoResId = R.string.pedido_ins_origem;

        Destino objOrigemEndereco = null;

        if (isOrigem()) {
            objOrigemEndereco = objSolicitacaoEntrega.getObjOrigemEndereco();
        } else {
            tipoResId = R.string.pedido_ins_destino;

            if (objDestinoMercadoria != null) {
                objOrigemEndereco = objDestinoMercadoria.getObjDestino();
            }
        }

        textTipo.setText(tipoResId);
        textEndereco.setText(objDestino.getDestinoEndereco());

        if (objOrigemEndereco != null) {
            editObs.setText(objOrigemEndereco.getObservacao());
            editContato.setText(objOrigemEndereco.getNomeContato());
            // The stored phone is masked for display so it matches what the typing mask produces.
            editCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, objOrigemEndereco.getCelularContato()));
            editEmail.setText(objOrigemEndereco.getEmailContato());
        }

        if (TextUtils.isEmpty(editContato.getText()) && TextUtils.isEmpty(editCelular.getText()) && TextUtils.isEmpty(editEmail.getText())) {
            checkContato.setChecked(false);
        } else {
            checkContato.setChecked(true);
        }
    }

    /**
     * Returns true only when every enabled check passes. With the contact box unchecked nothing is
     * checked and it returns true. An empty phone or email is accepted; both checks run, so both
     * errors can show at once.
     */
    private boolean validar() {
        // Clears errors from a previous press first, so a field fixed since then no longer shows
        // its old error.
        limparErros();

        String celular = editCelular.getText().toString().trim();
        String email = editEmail.getText().toString().trim();

        boolean ok = true;

        if (checkContato.isChecked()) {
            if (!celular.isEmpty()) {
                String numero = MaskUtil.unmask(celular);
                int length = numero.length();

                // After unmasking the phone must be 10 or 11 characters long; 9 or 12 is rejected.
                if (length != 10 && length != 11) {
                    textInputCelular.setError(getString(R.string.msg_endereco_complemento_celular_invalido));
                    ok = false;
                }
            }

            if (!email.isEmpty() && !isEmail(email)) {
                textInputEmail.setError(getString(R.string.msg_endereco_complemento_email_invalido));
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Besides clearing the text, disabling the error removes the space the layout reserves for it.
     */
    private void limparErros() {
        textInputCelular.setError(null);
        textInputCelular.setErrorEnabled(false);

        textInputEmail.setError(null);
        textInputEmail.setErrorEnabled(false);
    }

    private boolean isEmail(String str) {
        // matches() tests the whole string against Android's built-in email pattern, so a valid
        // address followed by extra text fails.
        return Patterns.EMAIL_ADDRESS.matcher(str).matches();
    }

    /**
     * Origin path. A request id above 0 means the request exists, so only its id goes to
     * AlterarOrigemSolicitacaoEntrega; otherwise CriarSolicitacaoEntrega gets the client id from
     * preferences (0 if none is stored), Ambiente "A" and the vehicle grouping id. Both share the
     * origin fields taken from objDestino.
     */
    private void criarOuAlterarSolicitacao() {
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        boolean alteracao = (objSolicitacaoEntrega.getSolicitacaoId() > 0);

        String urlWebService = getString(R.string.server_url_webservices) + "Solicitacao/";
        String metodo;

        Map<String, String> params = new HashMap<>();

        if (alteracao) {
            metodo = "AlterarOrigemSolicitacaoEntrega";
            params.put("SolicitacaoID", String.valueOf(objSolicitacaoEntrega.getSolicitacaoId()));
        } else {
            metodo = "CriarSolicitacaoEntrega";
            params.put("ClienteID", String.valueOf(clienteId));
            params.put("Ambiente", "A");
            params.put("AgrupamentoVeiculoID", String.valueOf(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().getAgrupamentoVeiculoID()));
        }

        params.put("OrigemEndereco", objDestino.getDestinoEndereco());
        params.put("OrigemLat", objDestino.getLat());
        params.put("OrigemLon", objDestino.getLon());
        params.put("OrigemCEP", objDestino.getCEP());
        params.put("OrigemPlaceID", objDestino.getPlaceID());
        params.put("OrigemObservacao", objDestino.getObservacao());
        params.put("NomeContato", objDestino.getNomeContato());
        params.put("EmailContato", objDestino.getEmailContato());
        params.put("CelularContato", objDestino.getCelularContato());
        params.put("MapsApiID", String.valueOf(objDestino.getMapsApiID()));
        params.put("CidadeDesc", objDestino.getCidadeDesc());
        params.put("EstadoSigla", objDestino.getEstadoSigla());
        // Requires objDestino to carry a region, which is dereferenced here.
        params.put("EntregaQualquerEndereco", String.valueOf(objDestino.getObjRegiao().getEntregaQualquerEndereco()));

        String url = urlWebService + metodo;

        // Indeterminate and not cancelable, so the user cannot dismiss it while the request runs;
        // the callbacks or onPause_onDestroy close it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_criar_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, criarSolicitacaoVolleyCallback, "SOLICITACAO_CRIAR");
    }

    /**
     * Destination path: links objDestino to the request, adds a distance and time estimate and
     * sends the whole object as one JSON form field.
     */
    private void inserirOuAlterarDestino() {
        if (objDestinoMercadoria != null) {
            objDestino.setDestinoID(objDestinoMercadoria.getObjDestino().getDestinoID());
        }

        objDestino.setSolicitacaoID(objSolicitacaoEntrega.getSolicitacaoId());

        // computeDistanceBetween returns the great-circle distance in metres, so dividing by 1000
        // gives kilometres; the request must hold an origin address with coordinates.
        double distanciaKm = SphericalUtil.computeDistanceBetween(objSolicitacaoEntrega.getObjOrigemEndereco().getLatLng(), objDestino.getLatLng()) / 1000;//Convertendo em KM
        distanciaKm = distanciaKm * 1.3;//Fator reta x estrada
        // Worked example: 10 km in a straight line becomes 13 km after the 1.3 factor, and 13 × 3
        // gives a time of 39.
        double tempo = distanciaKm * 3;//Tempo estimado
        objDestino.setDistanciaETempo(distanciaKm, tempo);

        String metodo = "Destino/IncluirDestinoMercadoria";
        String url = getString(R.string.server_url_webservices) + metodo;

        Map<String, String> params = new HashMap<>();
        params.put("objDestino", new Gson().toJson(objDestino));

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_mercadorias_destino_ins_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, inserirDestinoVolleyCallback, "ENTREGA_DESTINO_INSERIR");
    }

    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing is saved or sent unless validation passes.
            if (validar()) {
                // The contact values stay null when the box is unchecked, so any contact data
                // loaded earlier is cleared in objDestino; the observation is always saved.
                String contato = null;
                String celular = null;
                String email = null;

                if (checkContato.isChecked()) {
                    contato = editContato.getText().toString().trim();
                    // The phone is stored without the mask.
                    celular = MaskUtil.unmask(editCelular.getText().toString().trim());
                    email = editEmail.getText().toString().trim();
                }

                objDestino.setDadosComplementares(editObs.getText().toString().trim(), contato, celular, email);

                if (isOrigem()) {
                    criarOuAlterarSolicitacao();
                } else {
                    inserirOuAlterarDestino();
                }
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener checkContatoCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // GONE also frees the block's space in the layout, unlike INVISIBLE.
            layoutContato.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * On success the request is rebuilt from the server's SolicitacaoClienteEntrega JSON and
     * returned as RESULT_OK; on error the dialog closes and the screen stays open so the user can
     * retry.
     */
    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // getString throws JSONException when the key is missing, which leaves onSuccess
            // before the result is set.
            objSolicitacaoEntrega = SolicitacaoEntrega.fromSolicitacaoCliente(SolicitacaoClienteEntrega.decodeJson(result.getString("SolicitacaoClienteEntrega")));

            Intent returnIntent = new Intent();
            returnIntent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();

            // An empty server message is replaced by the screen's default error text.
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_solicitacao_criar_erro_default);
            }

            AppUtil.showAlertDialogOK(activity, msg);
        }
    };

    /**
     * On success the DestinoMercadoria decoded from the reply is returned as RESULT_OK; errors
     * behave as in the request callback.
     */
    private VolleyCallback inserirDestinoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            DestinoMercadoria obj = DestinoMercadoria.decodeJson(result.getString("DestinoMercadoria"));

            Intent returnIntent = new Intent();
            returnIntent.putExtra(DestinoMercadoria.EXTRA_KEY, obj);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "inserirDestinoVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();

            if (msg.isEmpty()) {
                msg = getString(R.string.msg_mercadorias_destino_ins_erro_default);
            }

            AppUtil.showAlertDialogOK(activity, msg);
        }
    };
}
