/*
 * Shows a saved payment card passed in the launching intent and asks the user to type its number
 * and CVV again, so that the server can register a token for that card. onCreate binds the views,
 * attaches a card-number mask and fills the card preview through carregarDados. When OK is
 * pressed, validar checks the form, and then both values are encrypted and posted to the
 * webservice with the branch and card ids. A blocking progress dialog stays up until the callback
 * dismisses it and then either closes with RESULT_OK or shows the error.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartaoTokenActivity extends BaseActivity {

    /**
     * Log tag, used only by the error callback.
     */
    private static final String TAG = "CartaoTokenActivity";

    /**
     * Intent key for the branch id, which is read with a default of 0 when the caller leaves it
     * out.
     */
    public static final String EXTRA_FILIAL_ID = "EXTRA_FILIAL_ID";

    private ProgressDialog progressDialog; // Para mostrar o "Aguarde..." enquanto o servidor responde

    private Cartao objCartao;
    private long filialId;

    /**
     * Kept as the Context for Glide, dialogs, toasts and Volley; both callbacks check it before
     * touching the UI.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ImageView imgBandeira;
    private TextView textCartaoNumero;
    private TextView textCartaoNome;
    private TextView textCartaoValidade;

    private TextInputLayout textInputNumeroCartao;
    private TextInputLayout textInputCvv;

    private EditText editNumeroCartao;
    private EditText editCvv;

    private Button btnOK;
    private Button btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_token);

        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // The caller must put a Cartao under Cartao.EXTRA_KEY, because carregarDados reads from it
        // without a null check.
        this.objCartao = (Cartao) getIntent().getSerializableExtra(Cartao.EXTRA_KEY);
        this.filialId = getIntent().getLongExtra(EXTRA_FILIAL_ID, 0);

        imgBandeira = (ImageView) findViewById(R.id.cartao_token_img_bandeira);

        textCartaoNumero = (TextView) findViewById(R.id.cartao_token_text_cartao_numero);
        textCartaoNome = (TextView) findViewById(R.id.cartao_token_text_cartao_nome);
        textCartaoValidade = (TextView) findViewById(R.id.cartao_token_text_cartao_validade);

        textInputNumeroCartao = (TextInputLayout) findViewById(R.id.cartao_token_textInput_numero_cartao);
        textInputCvv = (TextInputLayout) findViewById(R.id.cartao_token_textInput_cvv);

        editNumeroCartao = (EditText) findViewById(R.id.cartao_token_edit_numero_cartao);
        editCvv = (EditText) findViewById(R.id.cartao_token_edit_cvv);

        btnOK = (Button) findViewById(R.id.cartao_token_btn_ok);
        btnCancelar = (Button) findViewById(R.id.cartao_token_btn_cancelar);

        editNumeroCartao.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CC, editNumeroCartao));

        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        // Runs last so that every view it fills is already bound.
        carregarDados();
    }


    /**
     * Copies the card's masked number, type, holder name and expiry into the preview, then loads
     * the brand logo.
     */
    private void carregarDados() {

        textCartaoNumero.setText(objCartao.getNumeroCartao());

        textCartaoNome.setText(getString(R.string.cartao_descricao, objCartao.getTipoCartaoText(getResources()), objCartao.getNomeNoCartao()));

        textCartaoValidade.setText(getString(R.string.cartao_validade, objCartao.getValidadeMes(), objCartao.getValidadeAno()));


        // Cleared first so that a card with no logo URL shows no image instead of a stale one.
        imgBandeira.setImageDrawable(null);
        if (!TextUtils.isEmpty(objCartao.getBandeiraCartaoImg())) {

            // The 0.5f thumbnail shows a half-size preview while the full image loads, and
            // RESOURCE caches the decoded result on disk.
            Glide
                    .with(activity)
                    .load(objCartao.getBandeiraCartaoImg())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgBandeira);
        }

    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    // VALIDAR

    private boolean validar() {

        // Both fields are checked even if the first one fails, so every empty field gets marked in
        // the same pass.
        boolean formValido = true;
        String msg = null;

        // Clears the marks from the previous attempt, so a field the user has since filled no
        // longer shows as wrong.
        limparErros();

        String numerocartao = editNumeroCartao.getText().toString().trim();
        String cvv = editCvv.getText().toString().trim();

        if (numerocartao.isEmpty()) {
            // A single-space error turns the field red without any inline text, because the reason
            // is shown in the toast below.
            textInputNumeroCartao.setError(" ");
            msg = getString(R.string.msg_cartao_token_dados_vazio);
            formValido = false;
        }

        // Both empty checks set the same string, so at most one toast appears, however many fields
        // are empty.
        if (cvv.isEmpty()) {
            textInputCvv.setError(" ");
            msg = getString(R.string.msg_cartao_token_dados_vazio);
            formValido = false;
        }


        if(msg != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        return formValido;
    }


    private void limparErros() {

        textInputNumeroCartao.setError(null);
        // Disabling the error also removes the space the layout kept for error text.
        textInputNumeroCartao.setErrorEnabled(false);

        textInputCvv.setError(null);
        textInputCvv.setErrorEnabled(false);
    }

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    // BOTAO OK

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing is sent and no dialog opens unless both fields are filled.
            if(validar()) {

                // The unmasked digits are encrypted, and the CVV is trimmed the same way validar
                // checked it.
                String numeroCartao = MaskUtil.unmask(editNumeroCartao.getText().toString());
                String cvv = editCvv.getText().toString().trim();

                String url = getString(R.string.server_url_webservices) + "Cartao/CadastrarToken";

                Map<String, String> params = new HashMap<>();
                params.put("FilialID", String.valueOf(filialId));
                params.put("CartaoID", String.valueOf(objCartao.getCartaoID()));
                // Only the card number and CVV are encrypted; the branch and card ids go as plain
                // decimal strings.
                params.put("NumeroCartao", CryptoSecurity.encrypt(numeroCartao));
                params.put("CvvCartao", CryptoSecurity.encrypt(cvv));

                // Mostra uma caixa de diálogo de espera enquanto o servidor processa o pedido
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cartao_token_processando), true, false);

                // The request is tagged "CARTAO_CADASTRAR", and the callback below handles both
                // outcomes.
                VolleyController.getInstance(activity).makeRequest(
                        Request.Method.POST,
                        url,
                        params,
                        cadastrarTokenVolleyCallback,
                        "CARTAO_CADASTRAR");
            }
        }
    };

    ///////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////
    // BOTAO Cancelar

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Finishing without setResult hands the caller the default RESULT_CANCELED.
            CartaoTokenActivity.this.finish();
        }
    };

    private VolleyCallback cadastrarTokenVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject json) throws JSONException {

            // The dialog is dismissed before the screen finishes, so it is not left attached to a
            // closing activity.
            if (progressDialog!=null) {
                progressDialog.dismiss();
            }

            if (activity!=null) {

                // The success body is not read; RESULT_OK alone tells the caller that the token
                // was registered.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onError(ErrorMessage error) {

            LogUtil.d(TAG, "cadastrarTokenVolleyCallback: onError: " + error);

            if (progressDialog!=null) {
                progressDialog.dismiss();
            }

            if (activity!=null) {

                String message = error.getMessage();
                // An empty server message is replaced with the default error text, so the toast is
                // never blank. The screen then stays open so the user can correct the data and
                // retry.
                if(message.isEmpty()) message = getString(R.string.msg_cartao_token_erro_default);

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }

        }
    };

}
