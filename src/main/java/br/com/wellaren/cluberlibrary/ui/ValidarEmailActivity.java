/*
 * Runs the e-mail confirmation flow against the webservice. The user can type the code sent to the
 * stored e-mail, ask for it again, or switch to the edit view to submit a new address, which is
 * sent to the same code-sending endpoint. The user id, name and e-mail come from the app's shared
 * preferences. A successful change writes the new e-mail back there, and a successful validation
 * sets EMAIL_VALIDO and restarts the task at NavigationActivity. Each request shows a
 * non-cancelable progress dialog that its callback dismisses. onPause_onDestroy cancels the three
 * request tags and dismisses the dialog.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the user's e-mail with a code sent to it, as ValidarActivity does for the phone: a
 * validate view (code entry) and an edit view (e-mail entry), one visible at a time.
 */
public class ValidarEmailActivity extends BaseActivity {

    /**
     * Prefix for the debug log lines written by the callbacks.
     */
    private static final String TAG = ValidarEmailActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Reassigned by each request. The callbacks and onPause_onDestroy dismiss whichever dialog was
     * shown last.
     */
    private ProgressDialog progressDialog;

    /**
     * Exactly one of these is visible at a time. carregarDados shows the validate view, and the
     * e-mail button shows the edit view.
     */
    private ViewGroup layoutEditar, layoutValidar;
    private TextView textNome, textEmail;
    private EditText editEmail, editCodigo;
    /**
     * Kept as a field so onBackPressed can trigger the same cancel action.
     */
    private ImageButton btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar_email);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        layoutEditar = findViewById(R.id.validar_email_layout_email_edit);
        layoutValidar = findViewById(R.id.validar_email_layout_validar);
        textNome = findViewById(R.id.validar_email_text_nome);
        textEmail = findViewById(R.id.validar_email_text_email);
        editEmail = findViewById(R.id.validar_email_edit_email);
        editCodigo = findViewById(R.id.validar_email_edit_codigo);
        btnCancelar = findViewById(R.id.validar_email_btn_cancel);

        findViewById(R.id.validar_email_btn_email).setOnClickListener(btnEmailClickListener);
        findViewById(R.id.validar_email_btn_ok).setOnClickListener(btnEmailOkClickListener);
        btnCancelar.setOnClickListener(btnEmailCancelarClickListener);
        findViewById(R.id.validar_email_btn).setOnClickListener(btnClickListener);
        findViewById(R.id.validar_email_btn_reenviar).setOnClickListener(btnReenviarClickListener);
        findViewById(R.id.validar_email_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cliente.logout(activity, null);
            }
        });

        carregarDados();
    }

    /**
     * Resets the screen to the validate view, using the name and e-mail stored in preferences. It
     * runs at start, on cancel and after a successful change, so textEmail always shows the
     * currently stored address.
     */
    private void carregarDados() {
        textNome.setText(sharedPreferences.getString("NOME", null));
        textEmail.setText(sharedPreferences.getString("EMAIL", null));
        layoutEditar.setVisibility(View.GONE);
        layoutValidar.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String codigo = editCodigo.getText().toString();
            // An empty code does nothing: no request and no message.
            if (!codigo.isEmpty()) {
                long id = sharedPreferences.getLong("USUARIO_ID", 0L);
                // The id and the URI-encoded code travel as query parameters. The POST body is an
                // empty map.
                String url = getString(R.string.server_url_webservices) + "Cliente/VerificaCodigoEmail?id=" + id + "&codigo=" + Uri.encode(codigo);
                // The last argument, false, makes the dialog non-cancelable, so back cannot
                // dismiss it. Only the callbacks or onPause_onDestroy do.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_processando), true, false);
                // The tag lets onPause_onDestroy cancel this request.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), validarVolleyCallback, "USUARIO_EMAIL_VALIDAR");
            }
        }
    };

    private View.OnClickListener btnEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears any partly typed code, so returning to the validate view starts empty.
            editCodigo.setText(null);
            layoutValidar.setVisibility(View.GONE);
            layoutEditar.setVisibility(View.VISIBLE);
            // Pre-fills the edit field with the stored address so the user edits it rather than
            // retyping it.
            editEmail.setText(sharedPreferences.getString("EMAIL", null));
            editEmail.requestFocus();
            KeyboardUtils.showKeyboard(activity);
        }
    };

    private View.OnClickListener btnEmailOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The input is trimmed, so a blank entry counts as empty and sends nothing. Passing
            // true means the address is stored once the server accepts it.
            String email = editEmail.getText().toString().trim();
            if (!email.isEmpty()) enviaCodigoEmail(email, true);
        }
    };

    private View.OnClickListener btnEmailCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboard(activity);
            editEmail.setText(null);
            carregarDados();
        }
    };

    private View.OnClickListener btnReenviarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resends to the address shown in the validate view, which carregarDados keeps equal
            // to the stored e-mail. Passing false leaves preferences unchanged.
            String email = textEmail.getText().toString();
            if (!email.isEmpty()) enviaCodigoEmail(email, false);
        }
    };

    private VolleyCallback validarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "validarVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();

            // commit writes synchronously, so the flag is saved before the task is replaced below.
            sharedPreferences.edit().putBoolean("EMAIL_VALIDO", true).commit();

            // The phone is validated before the e-mail, so the main screen comes next.
            Intent mainIntent = new Intent(activity, NavigationActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
            // back from the main screen cannot return here.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "validarVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();
            String errorMessage = error.getMessage();
            // Uses the server's message when it is non-empty, otherwise the generic validation
            // error text.
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallbackParams alterarEmailVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "alterarEmailVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();

            // The e-mail is read from the params map sent with the request, not from editEmail, so
            // the stored value is exactly the trimmed address that was submitted.
            sharedPreferences.edit().putString("EMAIL", (String) params.get("email")).commit();
            Toast.makeText(getApplicationContext(), R.string.msg_validar_email_upd_ok, Toast.LENGTH_LONG).show();

            KeyboardUtils.hideKeyboard(activity);
            editEmail.setText(null);
            // Returns to the validate view, which now shows the new address.
            carregarDados();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "alterarEmailVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();
            String errorMessage = error.getMessage();
            // Uses the server's message when it is non-empty, otherwise the generic change-error
            // text.
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_email_upd_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback reenviarEmailVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "reenviarEmailVolleyCallback: onSuccess: " + result.toString());
            if (progressDialog != null) progressDialog.dismiss();
            // A resend changes no stored state. It only confirms with a toast.
            Toast.makeText(getApplicationContext(), R.string.msg_validar_email_reenviar_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "reenviarEmailVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();
            String errorMessage = error.getMessage();
            // Uses the server's message when it is non-empty, otherwise the generic resend-error
            // text.
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_email_reenviar_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Changing the e-mail and resending the code call the same endpoint; atualizar decides whether
     * the e-mail is stored once the server accepts it.
     */
    private void enviaCodigoEmail(String email, boolean atualizar) {
        long id = sharedPreferences.getLong("USUARIO_ID", 0L);
        // The e-mail is URI-encoded into the query. The params body stays empty on both paths.
        String url = getString(R.string.server_url_webservices) + "Cliente/EnviaCodigoEmail?id=" + id + "&email=" + Uri.encode(email);
        HashMap<String, String> params = new HashMap<>();

        if (atualizar) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_email_upd_processando), true, false);
            Map<String, Object> emailParams = new HashMap<>();
            emailParams.put("email", email);
            // emailParams is handed back to alterarEmailVolleyCallback, which reads its "email"
            // key when storing the new address.
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, alterarEmailVolleyCallback, emailParams, "USUARIO_ALTERAR");
        } else {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_email_reenviar_processando), true, false);
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, reenviarEmailVolleyCallback, "USUARIO_REENVIAR_EMAIL");
        }
    }

    @Override
    public void onBackPressed() {
        // Back while editing acts like the cancel button: it hides the keyboard and returns to the
        // validate view instead of leaving the screen.
        if (layoutEditar.getVisibility() == View.VISIBLE) {
            btnCancelar.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same three tags passed to makeRequest, so every request this screen starts is
        // cancelled when it pauses or is destroyed.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("USUARIO_ALTERAR", "USUARIO_REENVIAR_EMAIL", "USUARIO_EMAIL_VALIDAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
