/*
 * Checks the three password fields on the device and, only when all of them pass, posts the
 * current and new password to Cliente/AlterarSenha with the stored user id. A non-cancelable
 * progress dialog covers the request. On success the callback dismisses it, shows the server's or
 * the default text and closes the screen; on error it shows the error text and leaves the fields
 * for another try. onPause_onDestroy cancels the request by its tag and dismisses the dialog.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the signed-in client's password: the current one, the new one and its confirmation.
 */
public class AlterarSenhaActivity extends BaseActivity {

    private static final String TAG = AlterarSenhaActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Set on each submit and dismissed by the callback or by onPause_onDestroy. It is null until
     * the first submit, hence the null checks.
     */
    private ProgressDialog progressDialog;

    private TextInputLayout textInputSenhaAtual, textInputSenhaNova, textInputSenhaConfirmar;
    private EditText editSenhaAtual, editSenhaNova, editSenhaConfirmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        textInputSenhaAtual = findViewById(R.id.alterar_senha_textInput_atual);
        textInputSenhaNova = findViewById(R.id.alterar_senha_textInput_nova);
        textInputSenhaConfirmar = findViewById(R.id.alterar_senha_textInput_confirmar);
        editSenhaAtual = findViewById(R.id.alterar_senha_edit_atual);
        editSenhaNova = findViewById(R.id.alterar_senha_edit_nova);
        editSenhaConfirmar = findViewById(R.id.alterar_senha_edit_confirmar);
        Button btnOk = findViewById(R.id.alterar_senha_btn);

        btnOk.setOnClickListener(btnClickListener);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent while any field fails, and the errors that validar set stay on
            // screen.
            if (validar()) {
                // The user id is read at each tap and goes in the URL, not in the body.
                long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
                String url = getString(R.string.server_url_webservices) + "Cliente/AlterarSenha?clienteID=" + usuarioId;
                Map<String, String> params = new HashMap<>();
                // Both passwords are trimmed, just as validar checks them, so the length check
                // applies to exactly what is sent.
                params.put("senhaAtual", editSenhaAtual.getText().toString().trim());
                params.put("novaSenha", editSenhaNova.getText().toString().trim());
                // The dialog is indeterminate and not cancelable, so the user can't submit again
                // while the request runs.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_alterar_senha_processando), true, false);
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, alterarSenhaVolleyCallback, "REDEFINIR_SENHA");
            }
        }
    };

    private VolleyCallback alterarSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();
            // An absent or empty mensagem member falls back to the built-in success text;
            // optString returns an empty string instead of throwing.
            String msg = jsonObject.optString("mensagem");
            if (msg.isEmpty()) msg = getString(R.string.msg_alterar_senha_ok);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            // The screen closes only on success.
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "alterarSenhaVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            String msg = errorMessage.getMessage();
            if (msg.isEmpty()) msg = getString(R.string.msg_alterar_senha_erro_default);
            // On error the fields are kept, so the user can correct them and resend.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    private boolean validar() {
        // Every check runs even after one fails, so each wrong field shows its error at once
        // rather than only the first.
        boolean ok = true;
        // Errors from the last attempt are cleared first, so a field fixed since then loses its
        // message.
        textInputSenhaAtual.setError(null);
        textInputSenhaNova.setError(null);
        textInputSenhaConfirmar.setError(null);
        // Trimmed as LoginActivity trims the password it sends.
        String senhaNova = editSenhaNova.getText().toString().trim();

        if (editSenhaAtual.getText().toString().trim().isEmpty()) {
            textInputSenhaAtual.setError(getString(R.string.msg_login_senha_vazio));
            ok = false;
        }
        // The length counted is that of the trimmed text, so "  abc  " counts as 3 characters.
        if (senhaNova.length() < Constantes.SENHA_MIN_LENGTH) {
            textInputSenhaNova.setError(getString(R.string.msg_senha_min_length, Constantes.SENHA_MIN_LENGTH));
            ok = false;
        }
        // Both values are compared after trimming, so "abc123 " confirms "abc123". An empty new
        // password with an empty confirmation passes this check but fails the length check.
        if (!senhaNova.equals(editSenhaConfirmar.getText().toString().trim())) {
            textInputSenhaConfirmar.setError(getString(R.string.msg_senha_confirmar_diferente));
            ok = false;
        }
        return ok;
    }

    @Override
    protected void onPause_onDestroy() {
        // Dismissing here keeps the dialog from outliving the screen, since a cancelled request
        // never calls back to close it.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("REDEFINIR_SENHA");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
