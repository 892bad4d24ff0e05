/*
 * Collects a contact-us message (email or phone, subject, body) and posts it to the
 * Atendimento/CriarAtendimento web service. onCreate binds the views, masks the phone field and
 * calls loadUsuario, which prefills email and phone from the app's shared preferences and stores
 * the user id sent with each request. The send button runs validar, builds the form parameters,
 * shows a blocking progress dialog and hands the POST to VolleyController tagged "FALE_CONOSCO".
 * faleConoscoVolleyCallback dismisses that dialog, then either confirms and closes the screen or
 * shows a toast. A stored support phone number, when present, is shown and dials on tap.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FaleConoscoActivity extends BaseActivity {

    private static final String TAG = FaleConoscoActivity.class.getSimpleName();

    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * Read from preferences in loadUsuario and sent as UsuarioID; it stays 0 when no id is stored.
     */
    private long usuarioId;

    private EditText editEmail, editTelefone, editAssunto, editMensagem;
    private TextInputLayout textInputEmail, textInputTelefone, textInputAssunto, textInputMensagem;
    private Button btnOk;
    private TextView textTelefoneContato;
    private View layoutTelefoneContato;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless validar passes, and validar also marks each failing field, so
            // a rejected tap only updates the error messages.
            if (validar()) {
                String email = editEmail.getText().toString().trim();
                // The phone is sent unmasked, the same way validar reads it; email is trimmed, and
                // subject and message go as typed.
                String telefone = MaskUtil.unmask(editTelefone.getText().toString());
                String assunto = editAssunto.getText().toString();
                String mensagem = editMensagem.getText().toString();

                String serverUrl = getString(R.string.server_url_webservices) +
                        "Atendimento/CriarAtendimento";

                Map<String, String> params = new HashMap<>();
                params.put("UsuarioID", String.valueOf(usuarioId));
                params.put("TipoClientePrestadorID", String.valueOf(1));
                params.put("Email", email);
                params.put("Telefone", telefone);
                params.put("Assunto", assunto);
                params.put("Mensagem", mensagem);

                // Indeterminate and not cancelable, so the dialog stays up until one of the
                // callback branches dismisses it.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_fale_conosco_processando), true, false);

                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, serverUrl, params,
                        faleConoscoVolleyCallback, "FALE_CONOSCO");
            }
        }
    };

    private View.OnClickListener textTelefoneContatoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the shown contact number with a "0" put in front, e.g. shown text 1130000000
            // is dialed as 01130000000.
            AppUtil.dialPhoneNumber(activity, "0"+textTelefoneContato.getText().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fale_conosco);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        layoutTelefoneContato = findViewById(R.id.fale_conosco_layout_telefone);
        textTelefoneContato = (TextView) findViewById(R.id.fale_conosco_text_telefone_contato);
        textInputEmail = (TextInputLayout) findViewById(R.id.fale_conosco_textInput_email);
        textInputTelefone = (TextInputLayout) findViewById(R.id.fale_conosco_textInput_telefone);
        textInputAssunto = (TextInputLayout) findViewById(R.id.fale_conosco_textInput_assunto);
        textInputMensagem = (TextInputLayout) findViewById(R.id.fale_conosco_textInput_mensagem);
        editEmail = (EditText) findViewById(R.id.fale_conosco_edit_email);
        editTelefone = (EditText) findViewById(R.id.fale_conosco_edit_telefone);
        editAssunto = (EditText) findViewById(R.id.fale_conosco_edit_assunto);
        editMensagem = (EditText) findViewById(R.id.fale_conosco_edit_mensagem);
        btnOk = (Button) findViewById(R.id.fale_conosco_btn);

        editTelefone.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editTelefone));

        textTelefoneContato.setOnClickListener(textTelefoneContatoClickListener);

        btnOk.setOnClickListener(btnClickListener);

        // Runs last because it writes into the views bound above.
        loadUsuario();
    }

    private VolleyCallback faleConoscoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            LogUtil.d(TAG, "faleConoscoVolleyCallback: onSuccess: "+result.toString());

            // progressDialog is only created on a valid submit, so it is checked before
            // dismissing.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Not cancelable, so the screen closes only when OK is pressed.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_fale_conosco_ok)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "faleConoscoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = errorMessage.getMessage();
            // An empty server message falls back to the default error text, and the form stays
            // filled so the user can send again.
            if (message.isEmpty()) {
                message = getString(R.string.msg_fale_conosco_erro_default);
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Returns true only when there is a subject, a message and at least one of email or phone;
     * e.g. blank email with a filled phone passes, while both blank flags both fields with the
     * same message. Every check runs, so all problems show at once.
     */
    private boolean validar() {
        // Cleared first so errors from an earlier attempt disappear from fields that are now
        // filled.
        limparErros();

        String email = editEmail.getText().toString().trim();
        String telefone = MaskUtil.unmask(editTelefone.getText().toString());
        String assunto = editAssunto.getText().toString();
        String mensagem = editMensagem.getText().toString();

        boolean vld = true;

        if (email.isEmpty() && telefone.isEmpty()) {
            textInputEmail.setError(getString(R.string.msg_fale_conosco_contato_vazio));
            textInputTelefone.setError(getString(R.string.msg_fale_conosco_contato_vazio));
            vld = false;
        }

        if (assunto.isEmpty()) {
            textInputAssunto.setError(getString(R.string.msg_fale_conosco_assunto_vazio));
            vld = false;
        }

        if (mensagem.isEmpty()) {
            textInputMensagem.setError(getString(R.string.msg_fale_conosco_mensagem_vazio));
            vld = false;
        }

        return vld;
    }

    private void limparErros() {
        // Disabling error display drops the previous message; a later setError with text shows one
        // again.
        textInputEmail.setErrorEnabled(false);
        textInputTelefone.setErrorEnabled(false);
        textInputAssunto.setErrorEnabled(false);
        textInputMensagem.setErrorEnabled(false);
    }

    private void loadUsuario() {
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Missing keys give 0 for the id and empty text for email and phone, leaving those fields
        // blank.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);
        String email = sharedPreferences.getString("EMAIL", "");
        String telefone = sharedPreferences.getString("TELEFONE", "");

        editEmail.setText(email);
        editTelefone.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, telefone));

        String telefone_contato = sharedPreferences.getString("TELEFONE_CONTATO", null);

        // TextUtils.isEmpty treats both a missing (null) and an empty number as empty, hiding the
        // whole contact row in either case.
        layoutTelefoneContato.setVisibility(TextUtils.isEmpty(telefone_contato) ? View.GONE : View.VISIBLE);

        textTelefoneContato.setText(telefone_contato);

    }
}
