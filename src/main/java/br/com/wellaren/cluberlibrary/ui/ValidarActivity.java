/*
 * Lets the user whose id is stored in shared preferences confirm a phone number with an SMS code,
 * change that number, ask for a new code, or log out. The screen switches between two panels: a
 * validation panel showing the stored name and masked phone, and an edit panel for typing a new
 * number. The validate, change-number and resend buttons each POST to the web service through
 * VolleyController and open a blocking progress dialog held in one shared field, which the
 * matching callback dismisses. A confirmed code stores TELEFONE_VALIDO and moves on either to
 * email validation or to the navigation screen, depending on EMAIL_VALIDO.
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
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarActivity extends BaseActivity {

    /**
     * Used as the log prefix in every callback below.
     */
    private static String TAG = "ValidarActivity";

    /**
     * Holds this activity so the anonymous listeners and callbacks can pass it as a context, where
     * `this` would mean the listener itself.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ViewGroup layoutEditar;
    private ViewGroup layoutValidar;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputCodigo;
    private TextView textNome;
    private TextView textCelular;
    private EditText editCelular;
    private EditText editCodigo;
    private ImageButton btnCelular;
    private ImageButton btnOk;
    private ImageButton btnCancelar;
    private Button btnValidar;
    private Button btnSms;
    private Button btnLogout;
    /**
     * One field shared by all three requests: each request replaces it, and each callback and
     * onPause_onDestroy dismisses whatever it holds; the null checks cover the case where no
     * request has started yet.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar);

        activity = this;
        // Keys read and written through this across the screen: USUARIO_ID, NOME, TELEFONE,
        // TELEFONE_VALIDO and EMAIL_VALIDO.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        layoutEditar = (ViewGroup) findViewById(R.id.validar_layout_celular_edit);
        layoutValidar = (ViewGroup) findViewById(R.id.validar_layout_validar);
        textInputCelular = (TextInputLayout) findViewById(R.id.validar_textInput_celular);
        textInputCodigo = (TextInputLayout) findViewById(R.id.validar_textInput_codigo);
        textNome = (TextView) findViewById(R.id.validar_text_nome);
        textCelular = (TextView) findViewById(R.id.validar_text_celular);
        editCelular = (EditText) findViewById(R.id.validar_edit_celular);
        editCodigo = (EditText) findViewById(R.id.validar_edit_codigo);
        btnCelular = (ImageButton) findViewById(R.id.validar_btn_celular);
        btnOk = (ImageButton) findViewById(R.id.validar_btn_ok);
        btnCancelar = (ImageButton) findViewById(R.id.validar_btn_cancel);
        btnValidar = (Button) findViewById(R.id.validar_btn);
        btnSms = (Button) findViewById(R.id.validar_btn_sms);
        btnLogout = (Button) findViewById(R.id.validar_btn_logout);

        // Applies phone formatting while typing; the OK handler unmasks the text before sending
        // it.
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));

        btnCelular.setOnClickListener(btnCelularClickListener);
        btnOk.setOnClickListener(btnCelularOkClickListener);
        btnCancelar.setOnClickListener(btnCelularCancelarClickListener);
        btnValidar.setOnClickListener(btnClickListener);
        btnSms.setOnClickListener(btnSmsClickListener);
        btnLogout.setOnClickListener(btnLogoutClickListener);

        // The screen always opens on the validation panel.
        carregarDados();
    }

    /**
     * Fills the validation panel from the stored NOME and TELEFONE and shows it while hiding the
     * edit panel; cancel and a successful number change also call this to return to that panel
     * with fresh values.
     */
    private void carregarDados() {

        String nome = sharedPreferences.getString("NOME", null);
        String telefone = sharedPreferences.getString("TELEFONE", null);

        textNome.setText(nome);
        textCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, telefone));

        layoutEditar.setVisibility(View.GONE);
        layoutValidar.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            String codigo = editCodigo.getText().toString();

            // An empty code sends nothing and opens no dialog.
            if (!codigo.isEmpty()) {

                // A missing id falls back to 0 and is still sent.
                long id = sharedPreferences.getLong("USUARIO_ID", 0L);
                // All data travels in the query string, so the params map stays empty; the code is
                // URL-encoded, e.g. id 42 and code "12 3" give "...?id=42&codigo=12%203".
                String url = getString(R.string.server_url_webservices) + "Cliente/VerificaCodigoSMS?id=" + id + "&codigo=" + Uri.encode(codigo);
                HashMap<String, String> params = new HashMap<>();

                // Indeterminate and not cancelable, so the user cannot dismiss it; only a callback
                // or onPause_onDestroy closes it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_processando), true, false);

                // The tag is what onPause_onDestroy uses to cancel this request.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, validarVolleyCallback, "USUARIO_TELEFONE_VALIDAR");
            }
        }
    };

    private View.OnClickListener btnCelularClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clears any half-typed code so it is not still there after returning from the edit
            // panel.
            editCodigo.setText(null);

            layoutValidar.setVisibility(View.GONE);
            layoutEditar.setVisibility(View.VISIBLE);

            String telefone = sharedPreferences.getString("TELEFONE", null);

            // Prefills the stored number, masked so it matches the format the watcher produces.
            editCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, telefone));
            editCelular.requestFocus();

            KeyboardUtils.showKeyboard(activity);
        }
    };

    private View.OnClickListener btnCelularOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The number sent is the unmasked text; if that comes back empty, no request is made.
            String celular = MaskUtil.unmask(editCelular.getText().toString());

            if (!celular.isEmpty()) {
                // true marks this as a number change, so on success the new number is saved as
                // TELEFONE.
                enviaCodigoSms(celular, true);
            }
        }
    };

    private View.OnClickListener btnCelularCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboard(activity);
            editCelular.setText(null);
            carregarDados();
        }
    };

    private View.OnClickListener btnSmsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Resending uses the number shown in the validation panel, not the edit field.
            String celular = MaskUtil.unmask(textCelular.getText().toString());

            if (!celular.isEmpty()) {
                // false means resend only; the stored number is left unchanged.
                enviaCodigoSms(celular, false);
            }
        }
    };

    private View.OnClickListener btnLogoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logout();
        }
    };

    private VolleyCallback validarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "validarVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) progressDialog.dismiss();

            // commit writes synchronously, so the flag is already stored when the next activity
            // starts.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("TELEFONE_VALIDO", true);
            editor.commit();

            Intent mainIntent;
            // A missing EMAIL_VALIDO defaults to true, which sends the user straight to
            // NavigationActivity.
            boolean emailIsValid = sharedPreferences.getBoolean("EMAIL_VALIDO", true);

            if (!emailIsValid) {
                mainIntent = new Intent(activity, ValidarEmailActivity.class);

            } else {
                mainIntent = new Intent(activity, NavigationActivity.class);
            }

            // Clearing the task means back cannot return to this screen; finish ends this instance
            // as well.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "validarVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String errorMessage = error.getMessage();
            // An empty server message is replaced with this screen's default error text.
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallbackParams cadastroUpdVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) progressDialog.dismiss();

            // The new number comes from the params map attached in enviaCodigoSms, not from the
            // response; it is stored unmasked, and carregarDados masks it again for display.
            String celular = (String)params.get("celular");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TELEFONE", celular);
            editor.commit();

            Toast.makeText(getApplicationContext(), R.string.msg_validar_upd_ok, Toast.LENGTH_LONG).show();

            KeyboardUtils.hideKeyboard(activity);
            editCelular.setText(null);
            // Returns to the validation panel, which now shows the new number.
            carregarDados();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String errorMessage = error.getMessage();
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_upd_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    private VolleyCallback reenviarSmsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "reenviarSmsVolleyCallback: onSuccess: " + result.toString());

            if (progressDialog != null) progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), R.string.msg_validar_reenviar_sms_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "reenviarSmsVolleyCallback: onError: " + error);

            if (progressDialog != null) progressDialog.dismiss();

            String errorMessage = error.getMessage();
            errorMessage = errorMessage.isEmpty() ? getString(R.string.msg_validar_reenviar_sms_erro_default) : errorMessage;
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Change and resend call the same EnviaCodigoSMS endpoint with the id and number; the flag
     * chooses the progress text, callback and cancel tag. Only the change path attaches the number
     * in a params map, e.g. atualizar true with "11987654321" gives {celular=11987654321}, so its
     * success callback can store it.
     */
    private void enviaCodigoSms(String celular, boolean atualizar) {

        long id = sharedPreferences.getLong("USUARIO_ID", 0L);
        String url = getString(R.string.server_url_webservices) + "Cliente/EnviaCodigoSMS?id=" + id + "&celular=" + Uri.encode(celular);
        HashMap<String, String> params = new HashMap<>();

        if (atualizar) {

            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_upd_processando), true, false);

            Map<String, Object> telefoneParams = new HashMap<>();
            telefoneParams.put("celular", celular);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cadastroUpdVolleyCallback, telefoneParams, "USUARIO_ALTERAR");

        } else {

            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_validar_reenviar_sms_processando), true, false);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, reenviarSmsVolleyCallback, "USUARIO_REENVIAR_SMS");
        }
    }

    /**
     * Passes null as the second argument to Cliente.logout.
     */
    private void logout() {
        Cliente.logout(activity, null);
    }

    /**
     * In the edit panel, back acts like Cancel: it hides the keyboard, clears the field and shows
     * the validation panel again. Otherwise it falls through to the default behaviour.
     */
    @Override
    public void onBackPressed() {

        if (layoutEditar.getVisibility() == View.VISIBLE) {
            btnCancelar.callOnClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels all three tags this screen uses, whichever request is pending.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("USUARIO_ALTERAR", "USUARIO_REENVIAR_SMS", "USUARIO_TELEFONE_VALIDAR");
        // A cancelled request runs no callback, so its progress dialog is dismissed here.
        if (progressDialog != null) progressDialog.dismiss();
    }
}
