/*
 * Builds the sign-up form and loads the gender choices from the GeneroUsuario service, unless a
 * fixed gender is configured. It checks the fields locally in validar and, only if they pass,
 * posts them to Cliente/Cadastrar. Both requests go through VolleyController, each under its own
 * tag. Both callbacks dismiss the one shared progressDialog before acting. On success the returned
 * Cliente JSON becomes a Cliente handed to loginOuContinuarCadastro. A failed gender load shows a
 * retry view and a failed sign-up shows a toast, each with the server message or a local default.
 * onPause_onDestroy cancels both tagged requests.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.GeneroUsuario;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.util.JsonUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Sign-up (login screen link, or a Google/Facebook sign-in without an account, which passes its
 * LoginOAuthModelApp to prefill name and e-mail and to link the new account). The created client is
 * logged in as LoginActivity does, through Cliente.loginOuContinuarCadastro.
 */
public class CadastroActivity extends BaseActivity {

    private static final String TAG = CadastroActivity.class.getSimpleName();

    /**
     * Holds this activity so the anonymous listeners and callbacks can pass it as a Context.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * One field serves both the gender-load dialog and the sign-up dialog, so each callback and
     * onPause_onDestroy dismiss whichever one it holds.
     */
    private ProgressDialog progressDialog;
    /**
     * Null for a plain sign-up. It is set only when a social sign-in launched this screen, and
     * then it both prefills fields and adds FacebookID and GoogleID to the post.
     */
    private LoginOAuthModelApp loginOAuthModelApp;

    /**
     * The layouts show the error messages set by validar, while the EditTexts inside them hold the
     * typed values.
     */
    private TextInputLayout textInputNome, textInputEmail, textInputDocumento, textInputCelular, textInputGenero,
            textInputSenha, textInputSenhaConfirmar, textInputIndicacao;
    private EditText editNome, editEmail, editDocumento, editCelular, editSenha, editSenhaConfirmar, editIndicacao;
    /**
     * Its selected GeneroUsuario supplies the gender ID sent with the form. It has no items until
     * the gender list arrives.
     */
    private ClickToSelectEditText<GeneroUsuario> editGenero;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);
        setDisplayHomeAsUpEnabled(true, true);
        // Gives the error view and data view IDs that showErrorView and hideErrorView later act
        // on.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        loginOAuthModelApp = (LoginOAuthModelApp) getIntent().getSerializableExtra(LoginOAuthModelApp.EXTRA_KEY);

        textInputNome = findViewById(R.id.cadastro_textInput_nome);
        textInputEmail = findViewById(R.id.cadastro_textInput_email);
        textInputDocumento = findViewById(R.id.cadastro_textInput_documento);
        textInputCelular = findViewById(R.id.cadastro_textInput_celular);
        textInputGenero = findViewById(R.id.cadastro_textInput_genero);
        textInputSenha = findViewById(R.id.cadastro_textInput_senha);
        textInputSenhaConfirmar = findViewById(R.id.cadastro_textInput_senha_confirmar);
        textInputIndicacao = findViewById(R.id.cadastro_textInput_indicacao);
        editNome = findViewById(R.id.cadastro_edit_nome);
        editEmail = findViewById(R.id.cadastro_edit_email);
        editDocumento = findViewById(R.id.cadastro_edit_documento);
        editCelular = findViewById(R.id.cadastro_edit_celular);
        editGenero = findViewById(R.id.cadastro_edit_genero);
        editSenha = findViewById(R.id.cadastro_edit_senha);
        editSenhaConfirmar = findViewById(R.id.cadastro_edit_senha_confirmar);
        editIndicacao = findViewById(R.id.cadastro_edit_indicacao);

        findViewById(R.id.cadastro_btn).setOnClickListener(btnClickListener);

        // The phone mask adds formatting characters, which MaskUtil.unmask strips both before
        // validation and before sending.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        // BRASIL
        if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
            // In Brazil the document is a CPF or CNPJ typed as masked digits. Elsewhere it is free
            // text forced to capitals.
            editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento));
            editDocumento.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editDocumento.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }
        // The referral code is asked only while referral campaigns are in use.
        textInputIndicacao.setVisibility(sharedPreferences.getBoolean("UTILIZA_INDICACAO", false) ? View.VISIBLE : View.GONE);

        // These fields are only prefilled, so the user may still change name and e-mail before
        // sending.
        if (loginOAuthModelApp != null) {
            editNome.setText(loginOAuthModelApp.getUsuarioNome());
            editEmail.setText(loginOAuthModelApp.getLogin());
        }

        // A fixed gender hides the field and needs no list.
        if (ClUber.Defaults.GENERO_ID_FIXO > 0) {
            textInputGenero.setVisibility(View.GONE);
        } else {
            // Genders are requested only when the user must pick one.
            listarGeneros();
        }
    }

    /**
     * Requests the gender list. It is also the error view's retry action, which is why it hides
     * that view before starting.
     */
    private void listarGeneros() {
        hideErrorView();
        // The dialog is cancelable, but cancelling it closes the whole screen rather than leaving
        // a form with no gender choices.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_ocorrencia_load_itens), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        String url = getString(R.string.server_url_webservices) + "GeneroUsuario";
        // A GET with no parameters. The GENERO_LISTAR tag lets onPause_onDestroy cancel it.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, new HashMap<String, String>(), generosVolleyCallback, "GENERO_LISTAR");
    }

    /**
     * Sends the sign-up only when validar passes. Otherwise the field errors stay on screen and
     * nothing is sent.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!validar()) return;

            // Takes the picked gender's ID, or null if none was picked. A GENERO_ID_FIXO above
            // zero then overrides it, so the hidden field never matters in that case.
            Long generoUsuarioId = (editGenero.getSelectedItem() == null) ? null : editGenero.getSelectedItem().getId();
            if (ClUber.Defaults.GENERO_ID_FIXO > 0) generoUsuarioId = ClUber.Defaults.GENERO_ID_FIXO;

            String url = getString(R.string.server_url_webservices) + "Cliente/Cadastrar";
            Map<String, String> params = new HashMap<>();
            params.put("ClienteNome", editNome.getText().toString().trim());
            params.put("Email", editEmail.getText().toString().trim());
            // Document and phone are sent unmasked, in the same form validar checked.
            params.put("CPFouCNPJ", MaskUtil.unmask(editDocumento.getText().toString()));
            params.put("Celular", MaskUtil.unmask(editCelular.getText().toString()));
            params.put("GeneroUsuarioID", JsonUtil.getStringFromNullable(generoUsuarioId));
            params.put("Senha", editSenha.getText().toString().trim());
            // Sends the stored FCM_ID, or an empty string when none has been saved, so the new
            // client is tied to this device's Firebase messaging token.
            params.put("fcmID", sharedPreferences.getString("FCM_ID", ""));
            params.put("Plataforma", "A");
            params.put("CodigoIndicacao", editIndicacao.getText().toString().trim());
            // The social IDs are sent only for an OAuth sign-up, so the new account is linked to
            // that sign-in.
            if (loginOAuthModelApp != null) {
                params.put("FacebookID", loginOAuthModelApp.getFacebookID());
                params.put("GoogleID", loginOAuthModelApp.getGoogleID());
            }

            // Unlike the gender dialog, this one is not cancelable, so the user cannot dismiss it
            // while the account is being created.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_processando), true, false);
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cadastroVolleyCallback, "USUARIO_CADASTRAR");
        }
    };

    private VolleyCallback generosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();
            // Gson parses the GeneroUsuario array into a typed list. The TypeToken keeps the
            // element type that a plain List.class would lose.
            List<GeneroUsuario> generos = new Gson().fromJson(jsonObject.getJSONArray("GeneroUsuario").toString(),
                    new TypeToken<ArrayList<GeneroUsuario>>() {}.getType());
            editGenero.setItems(generos);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "generosVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            String message = errorMessage.getMessage();
            // An empty server message falls back to a local default text, and the sign-up error
            // below does the same.
            if (message.isEmpty()) message = getString(R.string.msg_cadastro_upd_itens_erro_default);
            // Retry reruns listarGeneros, which hides this view and shows the loading dialog
            // again.
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarGeneros();
                }
            });
        }
    };

    private VolleyCallback cadastroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            LogUtil.d(TAG, "cadastroVolleyCallback: onSuccess: " + jsonObject.toString());
            if (progressDialog != null) progressDialog.dismiss();
            // The Cliente field holds the created client as JSON text, which Gson maps onto
            // Cliente before it is passed on.
            Cliente cliente = new Gson().fromJson(jsonObject.getString("Cliente"), Cliente.class);
            cliente.loginOuContinuarCadastro(activity);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cadastroVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_cadastro_erro_default);
            // A failed sign-up keeps the form as typed, so the user can correct it and press
            // again.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Checks every field instead of stopping at the first failure, so each wrong field shows its
     * own error at once. Returns true only when none failed. For example, an empty name plus a
     * short password marks both layouts and returns false.
     */
    private boolean validar() {
        // Errors from the previous press are cleared first, so a corrected field no longer shows
        // its old message.
        limparErros();
        boolean valido = true;
        String email = editEmail.getText().toString().trim();
        String documento = MaskUtil.unmask(editDocumento.getText().toString());
        String senha = editSenha.getText().toString().trim();

        if (editNome.getText().toString().trim().isEmpty()) {
            valido = false;
            textInputNome.setError(getString(R.string.msg_cadastro_nome_vazio));
        }
        // An empty e-mail and a malformed one get different messages. The format check uses the
        // platform's EMAIL_ADDRESS pattern.
        if (email.isEmpty()) {
            valido = false;
            textInputEmail.setError(getString(R.string.msg_cadastro_email_vazio));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valido = false;
            textInputEmail.setError(getString(R.string.msg_cadastro_email_invalido));
        }
        // The document is checked on the unmasked text, and ValidationUtil.isValidDocument judges
        // it only when it is not empty.
        if (documento.isEmpty()) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_vazio));
        } else if (!ValidationUtil.isValidDocument(documento)) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_invalido));
        }
        if (MaskUtil.unmask(editCelular.getText().toString()).isEmpty()) {
            valido = false;
            textInputCelular.setError(getString(R.string.msg_cadastro_celular_vazio));
        }
        // Length is measured after trimming. For example, if the minimum were 6, the entry " abc12
        // " would count as 5 and fail.
        if (senha.length() < Constantes.SENHA_MIN_LENGTH) {
            valido = false;
            textInputSenha.setError(getString(R.string.msg_senha_min_length, Constantes.SENHA_MIN_LENGTH));
        }
        // Both passwords are compared trimmed, which is also the form in which the password is
        // sent.
        if (!senha.equals(editSenhaConfirmar.getText().toString().trim())) {
            valido = false;
            textInputSenhaConfirmar.setError(getString(R.string.msg_senha_confirmar_diferente));
        }
        return valido;
    }

    /**
     * Resets only the six layouts validar can mark; gender and referral never get errors there.
     * Disabling the error also collapses the error area under each field.
     */
    private void limparErros() {
        TextInputLayout[] inputs = {textInputNome, textInputEmail, textInputDocumento, textInputCelular, textInputSenha, textInputSenhaConfirmar};
        for (TextInputLayout input : inputs) {
            input.setError(null);
            input.setErrorEnabled(false);
        }
    }

    /**
     * Cancels the gender and sign-up requests by tag and dismisses any open dialog, so their
     * results are not applied to a screen that is leaving.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(getApplicationContext()).cancelRequest("GENERO_LISTAR", "USUARIO_CADASTRAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
