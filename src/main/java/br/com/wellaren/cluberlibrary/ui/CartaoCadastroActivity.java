/*
 * Runs a form screen that registers a payment card together with a billing address for the
 * logged-in client. onCreate binds the views, installs input masks, decides whether the anti-fraud
 * section is shown, and then starts a loading chain: card brands, then states, then the client
 * record, then the cities of the client's state. Each step's success callback starts the next
 * step, and any failure shows an error view whose retry restarts the chain from carregarDados. The
 * single progressDialog field is shared across these steps and across the CEP lookup, and is
 * dismissed wherever a chain ends. On submit, validar checks every field, then sensitive values
 * are encrypted one by one and POSTed, and the activity finishes with RESULT_OK on success.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.BandeiraCartao;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.Endereco;
import br.com.wellaren.cluberlibrary.classe.Estado;
import br.com.wellaren.cluberlibrary.interfaces.TextFinishCallback;
import br.com.wellaren.cluberlibrary.location.CepWebApi;
import br.com.wellaren.cluberlibrary.location.CepWebApiRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CartaoCadastroActivity extends BaseActivity {

    private static final String TAG = "CartaoCadastroActivity";

    /**
     * Intent extra key whose value is read into tipoCartao in onCreate and sent unencrypted as the
     * TipoCartao parameter.
     */
    public static final String EXTRA_TIPO_CARTAO = "EXTRA_TIPO_CARTAO";

    /**
     * Set to this in onCreate and used as the Context for dialogs, toasts and Volley calls; the
     * CEP callbacks only act while it is non-null.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null when the launching intent carries no EXTRA_TIPO_CARTAO; it is passed through to the
     * request as is.
     */
    private String tipoCartao;

    /**
     * Only created when the country default is Brazil, otherwise it stays null.
     * usuarioVolleyCallback detaches it while it fills the CEP programmatically, so that setText
     * does not start a new address lookup.
     */
    private TextWatcher cepTextWatcher;

    private TextInputLayout textInputBandeira;
    private TextInputLayout textInputNumeroCartao;
    private TextInputLayout textInputNome;
    private TextInputLayout textInputValidade;
    private TextInputLayout textInputCvv;
    private TextInputLayout textInputDocumento;
    private TextInputLayout textInputNomeDaMae;
    private TextInputLayout textInputDataNascimento;
    private TextInputLayout textInputLogradouro;
    private TextInputLayout textInputNumero;
    private TextInputLayout textInputBairro;
    private TextInputLayout textInputCep;
    private TextInputLayout textInputEstado;
    private TextInputLayout textInputCidade;

    /**
     * Its items are filled by bandeirasVolleyCallback, and validar requires a selection.
     */
    private ClickToSelectEditText<BandeiraCartao> editBandeira;
    private EditText editNumeroCartao;
    private EditText editNome;
    private EditText editValidade;
    private EditText editCvv;
    private EditText editDocumento;
    private EditText editNomeDaMae;
    private EditText editDataNascimento;
    private EditText editLogradouro;
    private EditText editNumero;
    private EditText editComplemento;
    private EditText editBairro;
    private EditText editCep;
    /**
     * Selecting a state clears the city picker and reloads cities through
     * estadoItemSelectedListener.
     */
    private ClickToSelectEditText<Estado> editEstado;
    private ClickToSelectEditText<Cidade> editCidade;
    private Button btnCadastro;

    private View separator;
    /**
     * Its visibility is set once in onCreate and later read as a flag: validar then demands a CPF,
     * and the submit handler adds NomeDaMae only while it is VISIBLE.
     */
    private CardView antifraudeCard;

    /**
     * Read from shared preferences in onCreate with a default of 0. It is used in the client URL,
     * in the Endereco sent on submit and as ClienteID.
     */
    private long usuarioId;

    /**
     * Each ProgressDialog.show replaces this reference. The loading chain keeps one dialog open
     * across several requests, and listarCidades reuses it while it is showing.
     */
    private ProgressDialog progressDialog;

    private View.OnClickListener editDataNascimentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The chosen date is written into editDataNascimento, which the submit handler later
            // parses back.
            AppUtil.showDatePickerSpinner(activity, editDataNascimento);
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless every field passes validar, so the substrings and
            // selected-item ids below can rely on its checks.
            if (validar()) {
                String numeroCartao = MaskUtil.unmask(editNumeroCartao.getText().toString());
                String nomeNoCartao = editNome.getText().toString().trim();
                String validade = MaskUtil.unmask(editValidade.getText().toString());
                String cvv = editCvv.getText().toString().trim();
                String tipo = tipoCartao;
                String documento = MaskUtil.unmask(editDocumento.getText().toString());

                // The displayed birth date goes through AppUtil.parseDate and is rendered again in
                // the dd/MM/yyyy pattern before it is encrypted.
                String dataNascimentoFormatada = AppUtil.formatDateTime(AppUtil.parseDate(editDataNascimento.getText().toString()), "dd/MM/yyyy");

                Long bandeiraCartaoID = editBandeira.getSelectedItem() == null ? null : editBandeira.getSelectedItem().getId();
                // validar requires at least 5 masked characters. The first two unmasked characters
                // become the month and the next two the year, so a value that unmasks to 0827
                // gives month 08 and year 27.
                String validadeMes = validade.substring(0, 2);
                String validadeAno = validade.substring(2, 4);

                String logradouro = editLogradouro.getText().toString().trim();
                String numero = editNumero.getText().toString().trim();
                String complemento = editComplemento.getText().toString().trim();
                String bairro = editBairro.getText().toString().trim();
                String cep = MaskUtil.unmask(editCep.getText().toString());
                Long cidadeId = editCidade.getSelectedItem() == null ? null : editCidade.getSelectedItem().getId();
                Long estadoId = editEstado.getSelectedItem() == null ? null : editEstado.getSelectedItem().getId();
                // The first argument is null and usuarioId ties the address to the client; the
                // object is sent as a Gson JSON string in the Endereco parameter.
                Endereco endereco = new Endereco(null, logradouro, numero, complemento, bairro, cep, cidadeId, estadoId, usuarioId);

                String CARTAO_URL = getString(R.string.server_url_webservices) + "Cartao/CartaoComEndereco";

                Map<String, String> params = new HashMap<>();
                // Card number, name, CVV, expiry parts, document and birth date are each encrypted
                // separately. The brand id, card type, client id and address JSON go as plain
                // strings.
                params.put("NumeroCartao", CryptoSecurity.encrypt(numeroCartao));
                params.put("BandeiraCartaoID", String.valueOf(bandeiraCartaoID));
                params.put("NomeNoCartao", CryptoSecurity.encrypt(nomeNoCartao));
                params.put("CvvCartao", CryptoSecurity.encrypt(cvv));
                params.put("ValidadeMes", CryptoSecurity.encrypt(validadeMes));
                params.put("ValidadeAno", CryptoSecurity.encrypt(validadeAno));
                params.put("TipoCartao", tipo);
                params.put("CPFouCNPJ", CryptoSecurity.encrypt(documento));
                params.put("DataNascimento", CryptoSecurity.encrypt(dataNascimentoFormatada));
                params.put("ClienteID", String.valueOf(usuarioId));
                params.put("Endereco", new Gson().toJson(endereco));

                // The anti-fraud card's visibility decides whether NomeDaMae is sent at all; when
                // the card is hidden the key is absent rather than empty.
                if (antifraudeCard.getVisibility() == View.VISIBLE){
                    String nomeDaMae = editNomeDaMae.getText().toString().trim();
                    params.put("NomeDaMae", CryptoSecurity.encrypt(nomeDaMae));
                }

                // The last argument makes this dialog non-cancelable, so it stays up until
                // cartaoCadastrarVolleyCallback dismisses it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cartao_cadastro_processando), true, false);
                // The CARTAO_CADASTRAR tag lets onPause_onDestroy cancel this POST.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, CARTAO_URL, params, cartaoCadastrarVolleyCallback, "CARTAO_CADASTRAR");
            }
        }
    };

    /**
     * Called by the CEP mask watcher, which is installed only for Brazil, once it reports the
     * field as finished. It clears old field errors and shows a cancelable dialog, and
     * cepWebApiCallback dismisses that dialog later.
     */
    private TextFinishCallback cepWatcherCallback = new TextFinishCallback() {
        @Override
        public void onFinish(EditText editText) {
            limparErros();
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cep), true, true, null);
            // The unmasked CEP is sent, and the result goes to cepWebApiCallback.
            CepWebApiRequest.getInstance(activity).requestEndereco(MaskUtil.unmask(editCep.getText().toString()), cepWebApiCallback, null);
        }
    };

    private ClickToSelectEditText.OnItemSelectedListener<Estado> estadoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Estado>() {
        @Override
        public void onItemSelectedListener(Estado item, int selectedIndex) {
            // City list and selection are cleared first so a city of the previously chosen state
            // cannot stay selected.
            editCidade.setItems(null);
            editCidade.setSelectedItem(null);

            if (item != null) {
                // A cidadeID of 0 and a null description mean the city list loads with nothing
                // preselected.
                listarCidades(item.getEstadoID(), 0, null);
            }
        }
    };

    private VolleyCallback cartaoCadastrarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "cartaoCadastrarVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Returns RESULT_OK to the caller; the response body is only logged.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cartaoCadastrarVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMsg = error.getMessage();
            // Falls back to a default message when the server error carries none.
            if (errorMsg.isEmpty()) errorMsg = getString(R.string.msg_cartao_cadastro_erro_default);
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * First step of the loading chain started by carregarDados; on success it goes on to
     * listarEstados.
     */
    private VolleyCallback bandeirasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Bandeiras de cartão
            JSONArray bandeirasJsonArray = response.getJSONArray("BandeiraCartao");
            Type typeBandeiras = new TypeToken<ArrayList<BandeiraCartao>>(){}.getType();
            List<BandeiraCartao> bandeiras = new Gson().fromJson(bandeirasJsonArray.toString(), typeBandeiras);
            // The brand picker is filled before the next request starts, so brands are available
            // even if a later step fails.
            editBandeira.setItems(bandeiras);

            // Em caso de sucesso, prosseguir para consulta dos estados:
            listarEstados();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "bandeirasVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMsg = error.getMessage();
            if (errorMsg.isEmpty()) errorMsg = getString(R.string.msg_cadastro_upd_itens_erro_default);

            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Second step of the chain. The states must be loaded before consultarUsuario, because the
     * client's saved EstadoID is resolved against these items.
     */
    private VolleyCallback estadosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "estadosVolleyCallback: onSuccess: " + response.toString());

            // Estados
            JSONArray estadosJsonArray = response.getJSONArray("Estado");
            Type typeEstados = new TypeToken<ArrayList<Estado>>(){}.getType();
            List<Estado> estados = new Gson().fromJson(estadosJsonArray.toString(), typeEstados);
            editEstado.setItems(estados);

            // Em caso de sucesso, prosseguir para consulta do usuário:
            consultarUsuario();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "estadosVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMsg = error.getMessage();
            if (errorMsg.isEmpty()) errorMsg = getString(R.string.msg_cadastro_upd_itens_erro_default);

            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Receives back the paramsMap built in listarCidades, which tells it which city, if any, to
     * preselect after the list loads.
     */
    private VolleyCallbackParams cidadesVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "cidadesVolleyCallback: onSuccess: " + response.toString());

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Cidades
            JSONArray cidadesJsonArray = response.getJSONArray("Cidade");
            Type typeCidades = new TypeToken<ArrayList<Cidade>>(){}.getType();
            List<Cidade> cidades = new Gson().fromJson(cidadesJsonArray.toString(), typeCidades);
            editCidade.setItems(cidades);

            // cidadeID is stored boxed as a long and unboxed here. A positive id selects by id
            // (client prefill); otherwise a non-empty cidadeDesc selects by name (CEP lookup);
            // with 0 and null nothing is selected (manual state change).
            long cidadeIdParam = (long)params.get("cidadeID");
            String cidadeDescParam = (String)params.get("cidadeDesc");
            if (cidadeIdParam > 0) {
                // Selecionar cidade pelo ID passado no parâmetro:
                editCidade.setSelectedItem(cidadeIdParam);
            }
            else if (!TextUtils.isEmpty(cidadeDescParam)) {
                // Selecionar cidade pela descrição passada no parâmetro:
                for (Cidade cidade : editCidade.getItems()) {
                    // The name comparison ignores case and special characters, and the first
                    // matching city wins.
                    if (cidade != null && AppUtil.equalsIgnoreCaseAndSpecial(cidade.getCidadeDesc(), cidadeDescParam)) {
                        editCidade.setSelectedItem(cidade);
                        break;
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A positive cidadeID only comes from the client-prefill call in
            // usuarioVolleyCallback, so this failure belongs to the loading chain and gets the
            // full error view with retry. Other city failures only show a toast and leave the form
            // usable.
            long cidadeIdParam = (long)params.get("cidadeID");
            if (cidadeIdParam > 0) {
                estadosVolleyCallback.onError(error);
                return;
            }

            String errorMsg = error.getMessage();
            if (errorMsg.isEmpty()) errorMsg = getString(R.string.msg_cadastro_upd_cidade_erro_default);

            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Third step of the chain. It fills the address fields from the client record and, when a
     * state matches, starts the final city request.
     */
    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "usuarioVolleyCallback: onSuccess: " + response.toString());

            // Usuário
            String usuarioJson = response.getString("Cliente");
            // The Cliente field is read as a string and parsed by Gson into the client object.
            Cliente usuario = new Gson().fromJson(usuarioJson, Cliente.class);

            // Atualizar formulário com dados do Usuário
            if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                // Remover listener do campo CEP para evitar carregar novo endereço ao setar o EditText
                editCep.removeTextChangedListener(cepTextWatcher);
            }

            // When the client has no saved address, the address fields keep whatever they already
            // hold.
            Endereco endereco = usuario.getEndereco();

            if (endereco != null) {
                editLogradouro.setText(endereco.getLogradouro());
                editNumero.setText(endereco.getNumero());
                editComplemento.setText(endereco.getComplemento());
                editBairro.setText(endereco.getBairro());

                if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                    // In Brazil the stored CEP is shown masked; elsewhere it is shown as stored.
                    editCep.setText(MaskUtil.mask(MaskUtil.MaskType.CEP, endereco.getCEP()));
                }
                else {
                    editCep.setText(endereco.getCEP());
                }

                // Selects the state whose id matches the saved EstadoID among the items loaded by
                // the states step.
                editEstado.setSelectedItem(endereco.getEstadoID());
            }

            // A selected state means the address exists and matched a loaded state. The open
            // dialog is left up, and cidadesVolleyCallback dismisses it after preselecting the
            // saved city.
            if (editEstado.getSelectedItem() != null) {
                // O endereço possui estado selecionado. Prosseguir para consulta da cidade:
                listarCidades(endereco.getEstadoID(), endereco.getCidadeID(), null);
            }
            else {
                // Esconder ProgressDialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            // Re-attached only after the synchronous setText above, so later user edits of the CEP
            // trigger lookups again.
            if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                // Adicionar listener de volta ao campo CEP
                editCep.addTextChangedListener(cepTextWatcher);
            }

            // Preencher documento quando o cliente ainda não foi verificado
            if (!sharedPreferences.getBoolean("CLIENTE_VERIFICADO", false)) {
                // The document is prefilled only for an unverified client in the severe anti-fraud
                // mode; otherwise the user types it.
                if (sharedPreferences.getInt("MODO_ANTIFRAUDE", 0) == Constantes.Tipos.MODO_ANTIFRAUDE_SEVERO) {
                    editDocumento.setText(usuario.getCPFouCNPJ());
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String errorMsg = error.getMessage();
            if (errorMsg.isEmpty()) errorMsg = getString(R.string.msg_cadastro_upd_usuario_erro_default);

            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private CepWebApiRequest.CepWebApiCallback cepWebApiCallback = new CepWebApiRequest.CepWebApiCallback() {
        @Override
        public void onSuccess(final CepWebApi cepWebApi, Map<String, Object> params) {
            LogUtil.d(TAG, "cepWebApiCallback: onSuccess: " + cepWebApi);

            // The activity check guards against a callback that arrives after the screen has gone.
            if (activity != null) {
                String logradouro = cepWebApi.getLogradouro();
                String bairro = cepWebApi.getBairro();
                String cidadeDesc = cepWebApi.getCidade();
                String estadoSiglaOuDesc = cepWebApi.getEstado();

                // Atualizar formulário com dados do CEP
                editLogradouro.setText(logradouro);
                editBairro.setText(bairro);
                editCidade.setSelectedItem(null);
                editEstado.setSelectedItem(null);
                // The city list is emptied so cities of a previous state cannot be picked while
                // the new ones load.
                editCidade.setItems(null);

                // Selecionar estado automaticamente
                for (Estado estado : editEstado.getItems()) {
                    // The service's state value is matched against either the abbreviation or the
                    // full description, ignoring case, and the first match is used.
                    if (estado != null && (estado.getSigla().equalsIgnoreCase(estadoSiglaOuDesc) || estado.getEstadoDesc().equalsIgnoreCase(estadoSiglaOuDesc))) {
                        editEstado.setSelectedItem(estado);

                        // Consultar cidades
                        listarCidades(estado.getId(), 0, cidadeDesc);
                        break;
                    }
                }

                // With no matching state no city request was made, so nothing else would dismiss
                // the dialog.
                if (editEstado.getSelectedItem() == null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                // Focus goes to the street when the service returned none; otherwise it moves on
                // to the house number.
                if (logradouro.isEmpty()) {
                    editLogradouro.requestFocus();
                }
                else {
                    editNumero.requestFocus();
                }
            }
        }

        @Override
        public void notFound() {
            LogUtil.d(TAG, "cepWebApiCallback: notFound");

            if (activity != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String errorMsg = getString(R.string.msg_cadastro_upd_cep_nao_encontrado);
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_cadastro);

        setDisplayHomeAsUpEnabled(true, true);
        // Registers the error view and data view ids with the base class, which showErrorView and
        // hideErrorView rely on.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        // The same preferences supply USUARIO_ID, MODO_ANTIFRAUDE and CLIENTE_VERIFICADO.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        tipoCartao = getIntent().getStringExtra(EXTRA_TIPO_CARTAO);
        textInputNome = (TextInputLayout)findViewById(R.id.cartao_cadastro_textInput_nome);
        textInputNumeroCartao = (TextInputLayout)findViewById(R.id.cartao_cadastro_textInput_numero_cartao);
        textInputBandeira = (TextInputLayout)findViewById(R.id.cartao_cadastro_textInput_bandeira);
        textInputValidade = (TextInputLayout)findViewById(R.id.cartao_cadastro_textInput_validade);
        textInputCvv = (TextInputLayout)findViewById(R.id.cartao_cadastro_textInput_cvv);
        textInputDocumento = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_documento);
        textInputDataNascimento = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_data_nascimento);
        textInputLogradouro = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_logradouro);
        textInputNumero = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_numero);
        textInputBairro = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_bairro);
        textInputCep = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_cep);
        textInputCidade = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_cidade);
        textInputEstado = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_estado);
        editNome = (EditText)findViewById(R.id.cartao_cadastro_edit_nome);
        editNumeroCartao = (EditText)findViewById(R.id.cartao_cadastro_edit_numero_cartao);
        // Unchecked generic cast; the layout view must be a ClickToSelectEditText for these
        // lookups to work.
        editBandeira = (ClickToSelectEditText<BandeiraCartao>)findViewById(R.id.cartao_cadastro_edit_bandeira);
        editValidade = (EditText)findViewById(R.id.cartao_cadastro_edit_validade);
        editCvv = (EditText)findViewById(R.id.cartao_cadastro_edit_cvv);
        editDocumento = (EditText) findViewById(R.id.cartao_cadastro_edit_documento);
        editDataNascimento = (EditText)findViewById(R.id.cartao_cadastro_edit_data_nascimento);
        editLogradouro = (EditText) findViewById(R.id.cartao_cadastro_edit_logradouro);
        editNumero = (EditText) findViewById(R.id.cartao_cadastro_edit_numero);
        editComplemento = (EditText) findViewById(R.id.cartao_cadastro_edit_complemento);
        editBairro = (EditText) findViewById(R.id.cartao_cadastro_edit_bairro);
        editCep = (EditText) findViewById(R.id.cartao_cadastro_edit_cep);
        editCidade = (ClickToSelectEditText) findViewById(R.id.cartao_cadastro_edit_cidade);
        editEstado = (ClickToSelectEditText) findViewById(R.id.cartao_cadastro_edit_estado);
        btnCadastro = (Button)findViewById(R.id.cartao_cadastro_btn);
        textInputNomeDaMae = (TextInputLayout) findViewById(R.id.cartao_cadastro_textInput_nome_da_mae);
        editNomeDaMae = (EditText) findViewById(R.id.cartao_cadastro_edit_nome_da_mae);
        separator = (View) findViewById(R.id.cartao_cadastro_view_separador_antifraude);
        antifraudeCard = (CardView) findViewById(R.id.antifraude_card);

        // TextWatcher para número do cartão:
        editNumeroCartao.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CC, editNumeroCartao));
        // TextWatcher para validade do cartão:
        editValidade.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CC_VALIDADE, editValidade));
        // Receives editCvv and 5, the same masked length validar requires for the expiry.
        editValidade.addTextChangedListener(AppUtil.nextField(editCvv, 5));
        // OnClickListener para data de nascimento:
        editDataNascimento.setOnClickListener(editDataNascimentoClickListener);
        // ItemSelectedListener para o EditText de estados:
        editEstado.setOnItemSelectedListener(estadoItemSelectedListener);
        // OnClickListener para o botão de cadastro:
        btnCadastro.setOnClickListener(btnClickListener);

        // Brazil gets a numeric CPF/CNPJ mask and a CEP watcher that fires the address lookup.
        // Other countries get upper-case text input and no CEP watcher, so cepTextWatcher stays
        // null.
        if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
            // TextWatcher para CPF/CNPJ:
            editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento));
            // Tipo de input para CPF/CNPJ:
            editDocumento.setInputType(InputType.TYPE_CLASS_NUMBER);
            // TextWatcher para CEP:
            cepTextWatcher = MaskUtil.insert(MaskUtil.MaskType.CEP, editCep, cepWatcherCallback);
            editCep.addTextChangedListener(cepTextWatcher);
        }
        else {
            // Tipo de input para documento:
            editDocumento.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Exibir dados de antifraude quando ativo e o cliente ainda não foi verificado
        if (sharedPreferences.getInt("MODO_ANTIFRAUDE", 0) != Constantes.Tipos.MODO_ANTIFRAUDE_LIVRE && !sharedPreferences.getBoolean("CLIENTE_VERIFICADO", false)){
            antifraudeCard.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            textInputDocumento.setHint(getString(R.string.cartao_cadastro_cpf_hint));
        } else {
            antifraudeCard.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            textInputDocumento.setHint(getString(R.string.cartao_cadastro_documento_hint));
        }

        // Starts the chained load; the form is filled as each callback completes.
        carregarDados();
    }

    /**
     * Checks every field, marks all failures at once instead of stopping at the first, and returns
     * false if any check failed. Card fields share one toast message, while document, birth date
     * and address fields show their own inline messages.
     */
    private boolean validar() {
        limparErros();

        String nome = editNome.getText().toString().trim();
        String numeroCartao = editNumeroCartao.getText().toString().trim();
        String validade = editValidade.getText().toString().trim();
        String cvv = editCvv.getText().toString().trim();
        String documento = editDocumento.getText().toString().trim();
        String dataNascimento = editDataNascimento.getText().toString().trim();
        Long bandeiraId = editBandeira.getSelectedItem() == null ? null : editBandeira.getSelectedItem().getId();

        String logradouro = editLogradouro.getText().toString().trim();
        String numero = editNumero.getText().toString().trim();
        String bairro = editBairro.getText().toString().trim();
        String cep = MaskUtil.unmask(editCep.getText().toString());
        Long cidadeId = editCidade.getSelectedItem() == null ? null : editCidade.getSelectedItem().getId();
        Long estadoId = editEstado.getSelectedItem() == null ? null : editEstado.getSelectedItem().getId();

        String errorMsg = null;
        boolean result = true;

        if (numeroCartao.isEmpty()) {
            // A single-space error puts the field in its error state without inline text; the
            // shared toast carries the explanation.
            textInputNumeroCartao.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }

        if (bandeiraId == null) {
            textInputBandeira.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }

        if (nome.isEmpty()) {
            textInputNome.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }

        if (validade.isEmpty()) {
            textInputValidade.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }
        else if (validade.length() < 5) {
            textInputValidade.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }

        if (cvv.isEmpty()) {
            textInputCvv.setError(" ");

            errorMsg = getString(R.string.msg_cartao_cadastro_dados_vazio);
            result = false;
        }

        if (documento.isEmpty()) {
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_vazio));
            result = false;
        }
        else {
            //PESSOA FISICA
            if (antifraudeCard.getVisibility() == View.VISIBLE && !ValidationUtil.isValidCPF(documento)) {
                textInputDocumento.setError(getString(R.string.msg_cadastro_cpf_invalido));
                result = false;
            } else if (!ValidationUtil.isValidDocument(documento)) {
                textInputDocumento.setError(getString(R.string.msg_cadastro_documento_invalido));
                result = false;
            }
        }

        if (dataNascimento.isEmpty()) {
            textInputDataNascimento.setError(getString(R.string.msg_cartao_cadastro_data_nascimento_vazio));
            result = false;
        }

        if (logradouro.isEmpty()) {
            textInputLogradouro.setError(getString(R.string.msg_cadastro_upd_logradouro_vazio));
            result = false;
        }

        if (numero.isEmpty()) {
            textInputNumero.setError(getString(R.string.msg_cadastro_upd_numero_vazio));
            result = false;
        }

        if (bairro.isEmpty()) {
            textInputBairro.setError(getString(R.string.msg_cadastro_upd_bairro_vazio));
            result = false;
        }

        if (cep.isEmpty()) {
            textInputCep.setError(getString(R.string.msg_cadastro_upd_cep_vazio));
            result = false;
        }

        if (cidadeId == null) {
            textInputCidade.setError(getString(R.string.msg_cadastro_upd_cidade_vazio));
            result = false;
        }

        if (estadoId == null) {
            textInputEstado.setError(getString(R.string.msg_cadastro_upd_estado_vazio));
            result = false;
        }

        // errorMsg is only set by the card-field checks, so a toast appears just when one of those
        // failed.
        if (errorMsg != null) {
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * setErrorEnabled(false) after clearing the text also hides each field's error area; it runs
     * before each validation and each CEP lookup.
     */
    private void limparErros() {
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);

        textInputNumeroCartao.setError(null);
        textInputNumeroCartao.setErrorEnabled(false);

        textInputBandeira.setError(null);
        textInputBandeira.setErrorEnabled(false);

        textInputValidade.setError(null);
        textInputValidade.setErrorEnabled(false);

        textInputCvv.setError(null);
        textInputCvv.setErrorEnabled(false);

        textInputDocumento.setError(null);
        textInputDocumento.setErrorEnabled(false);

        textInputDataNascimento.setError(null);
        textInputDataNascimento.setErrorEnabled(false);

        textInputLogradouro.setError(null);
        textInputLogradouro.setErrorEnabled(false);

        textInputNumero.setError(null);
        textInputNumero.setErrorEnabled(false);

        textInputBairro.setError(null);
        textInputBairro.setErrorEnabled(false);

        textInputCep.setError(null);
        textInputCep.setErrorEnabled(false);

        textInputCidade.setError(null);
        textInputCidade.setErrorEnabled(false);

        textInputEstado.setError(null);
        textInputEstado.setErrorEnabled(false);
    }

    /**
     * Entry point of the loading chain, used by onCreate and by every retry. Cancelling its dialog
     * finishes the activity, so the user can leave while data is loading.
     */
    private void carregarDados() {
        hideErrorView();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_usuario), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // Only the first request is started here; each success callback starts the next one.
        listarBandeiras();
    }

    private void listarBandeiras() {
        // GET with no parameters; the response must hold a BandeiraCartao array.
        String CONS_BANDEIRAS_URL = getString(R.string.server_url_webservices) + "BandeiraCartao";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, CONS_BANDEIRAS_URL, params, bandeirasVolleyCallback, "BANDEIRA_CARTAO_LISTAR");
    }

    private void listarEstados() {
        // GET with no parameters; the response must hold an Estado array.
        String CONS_ESTADOS_URL = getString(R.string.server_url_webservices) + "Estado";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, CONS_ESTADOS_URL, params, estadosVolleyCallback, "ESTADO_LISTAR");
    }

    private void listarCidades(long estadoID, long cidadeID, String cidadeDesc) {
        // An already showing dialog, from the loading chain or the CEP lookup, is reused so one
        // dialog spans the sequence. Otherwise a new non-cancelable dialog is opened for a state
        // chosen by hand.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cidade_processando), true, false);
        }

        String CONS_CIDADES_POR_ESTADO_URL = getString(R.string.server_url_webservices) + "Cidade/CidadePorEstado";

        // params is sent to the server, while paramsMap only travels back to cidadesVolleyCallback
        // to steer preselection and error handling.
        Map<String, String> params = new HashMap<>();
        params.put("estadoID", String.valueOf(estadoID));

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("cidadeID", cidadeID);
        paramsMap.put("cidadeDesc", cidadeDesc);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, CONS_CIDADES_POR_ESTADO_URL, params, cidadesVolleyCallback, paramsMap, "CIDADE_LISTAR");
    }

    private void consultarUsuario() {
        // The client id is placed in the URL path; with no stored id this is 0.
        String CONS_USUARIO_URL = getString(R.string.server_url_webservices) + "Cliente/" + usuarioId;
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, CONS_USUARIO_URL, params, usuarioVolleyCallback, "USUARIO_CONSULTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(getApplicationContext()).cancelRequest("BANDEIRA_CARTAO_LISTAR", "ESTADO_LISTAR", "CIDADE_LISTAR", "USUARIO_CONSULTAR", "CEP_CONSULTAR", "CARTAO_CADASTRAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
