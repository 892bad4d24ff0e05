/*
 * Screen that creates a new chat message template or edits an existing one, then returns the saved
 * template to the caller. When the launching intent carries no template it works in create mode
 * and POSTs the text with the stored user id. When a template is passed it edits, sending a PUT to
 * that template's URL. The OK listener validates, hides the keyboard and picks the request. The
 * matching callback dismisses the shared progress dialog, parses the template from the response
 * JSON and finishes with RESULT_OK and the list position. Cancel just finishes, so the caller gets
 * the default canceled result.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MensagemChatTemplateActivity extends BaseActivity {

    private static final String TAG = MensagemChatTemplateActivity.class.getSimpleName();

    /**
     * Key for the caller's list position of the edited template; create results always send -1
     * here instead of an index.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    /**
     * Key for the recipient entity type; the default 0, or any value below 1, leaves
     * ParaTipoEntidadeID out of the create request.
     */
    public static final String EXTRA_PARA_TIPO_ENTIDADE_ID = "EXTRA_PARA_TIPO_ENTIDADE_ID";

    private Activity activity;
    private int position;
    private int paraTipoEntidadeID;
    private long usuarioId;
    /**
     * Template being edited; null selects create mode for the header texts, the keyboard behaviour
     * and which request OK sends.
     */
    private MensagemChatTemplate objMensagemChatTemplate;

    /**
     * Shared by both requests: each request shows a new dialog into this field, and each callback
     * dismisses it before reporting.
     */
    private ProgressDialog progressDialog;

    private TextView textMsgHeader;
    private EditText editMsg;
    private Button btnOK, btnCancelar;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensagem_chat_template);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Defaults to -1 when absent, the same marker create results send back.
        position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        paraTipoEntidadeID = getIntent().getIntExtra(EXTRA_PARA_TIPO_ENTIDADE_ID, 0);
        objMensagemChatTemplate = (MensagemChatTemplate) getIntent().getSerializableExtra(MensagemChatTemplate.EXTRA_KEY);

        textMsgHeader = (TextView) findViewById(R.id.mensagem_chat_template_msg_header);
        editMsg = (EditText) findViewById(R.id.mensagem_chat_template_edit_msg);
        btnOK = (Button) findViewById(R.id.mensagem_chat_template_btn_ok);
        btnCancelar = (Button) findViewById(R.id.mensagem_chat_template_btn_cancelar);

        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        // Falls back to 0 when no id is stored; the value is sent as ClienteID in create requests.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        prepararResStrings();

        carregarDados();
    }

    /**
     * Chooses the create wording when no template was passed and the update wording otherwise.
     */
    private void prepararResStrings() {
        if (objMensagemChatTemplate == null) {
            textMsgHeader.setText(R.string.mensagem_chat_template_msg);
            btnOK.setText(R.string.mensagem_chat_template_btn_ok);
        } else {
            textMsgHeader.setText(R.string.mensagem_chat_template_upd_msg);
            btnOK.setText(R.string.mensagem_chat_template_upd_btn_ok);
        }
    }

    /**
     * Create mode focuses the empty field and opens the keyboard; edit mode only fills the field
     * with the existing text.
     */
    private void carregarDados() {
        if (objMensagemChatTemplate == null) {
            editMsg.requestFocus();
            KeyboardUtils.showKeyboard(activity);
        } else {
            editMsg.setText(objMensagemChatTemplate.getMensagem());
        }
    }

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                KeyboardUtils.hideKeyboard(activity);

                if (objMensagemChatTemplate == null) {
                    adicionarMensagem();
                } else {
                    editarMensagem(objMensagemChatTemplate.getMensagemChatTemplateID());
                }
            }
        }
    };

    /**
     * Text that is empty after trimming, such as "   ", shows a long toast and returns false, so
     * no request is sent.
     */
    private boolean validar() {
        String mensagemValidacao = null;
        if (editMsg.getText().toString().trim().isEmpty()) {
            mensagemValidacao = getString(R.string.msg_mensagem_chat_template_dados_vazio);
        }

        if (mensagemValidacao != null) {
            Toast.makeText(activity, mensagemValidacao, Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    private void adicionarMensagem() {
        // The dialog is indeterminate and not cancelable (true, false), so it stays until one of
        // the callbacks dismisses it.
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_mensagem_chat_template_processando), true, false);

        // The trimmed text is what gets saved, so "  hi " is stored as "hi".
        String strMensagem = editMsg.getText().toString().trim();

        String strUrl = getString(R.string.server_url_webservices) + "MensagemChatTemplate";

        Map<String, String> params = new HashMap<String, String>();
        params.put("ClienteID", String.valueOf(usuarioId));
        // The sender type is fixed to the client constant, pairing with ClienteID above.
        params.put("DeTipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("Mensagem", strMensagem);
        // For example, 3 adds the field "3", while 0 omits it.
        if (paraTipoEntidadeID > 0) {
            params.put("ParaTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }

        // The last argument tags the request by its operation.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, strUrl, params, inserirMensagemVolleyCallback, "MENSAGEM_CHAT_TEMPLATE_INSERIR");
    }

    private VolleyCallback inserirMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new Gson();
            // Reads the template from the "MensagemChatTemplate" key; a missing key throws
            // JSONException out of onSuccess after the dialog is already gone. This local shadows
            // the field of the same name.
            MensagemChatTemplate objMensagemChatTemplate = gson.fromJson(response.getString("MensagemChatTemplate"), MensagemChatTemplate.class);

            Intent intent = new Intent();
            // -1 tells the caller this is a new template rather than an edited row.
            intent.putExtra(EXTRA_POSITION, -1);
            intent.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "inserirMensagemVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message falls back to the create-specific default text.
            String strMensagemError = error.getMessage();

            if (strMensagemError.isEmpty()) {
                strMensagemError = getString(R.string.msg_mensagem_chat_template_erro_default);
            }

            // The screen stays open with the typed text, so pressing OK again resends the request.
            AppUtil.showAlertDialogOK(activity, strMensagemError);
        }

    };

    private void editarMensagem(long mensagemChatTemplateId) {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_mensagem_chat_template_upd_processando), true, false);

        String strMensagem = editMsg.getText().toString().trim();

        // The template id goes both in the URL path and in the body parameters.
        String strUrl = getString(R.string.server_url_webservices) + "MensagemChatTemplate/" + mensagemChatTemplateId;

        Map<String, String> params = new HashMap<String, String>();
        params.put("MensagemChatTemplateID", String.valueOf(mensagemChatTemplateId));
        params.put("Mensagem", strMensagem);

        VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, strUrl, params, alterarMensagemVolleyCallback, "MENSAGEM_CHAT_TEMPLATE_ALTERAR");
    }

    private VolleyCallback alterarMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Gson gson = new Gson();
            MensagemChatTemplate objMensagemChatTemplate = gson.fromJson(response.getString("MensagemChatTemplate"), MensagemChatTemplate.class);

            Intent intent = new Intent();
            // Returns the index received at launch so the caller can replace that entry with the
            // updated template.
            intent.putExtra(EXTRA_POSITION, position);
            intent.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarMensagemVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String strMensagemError = error.getMessage();

            // Same fallback as on create, but with the update-specific default text.
            if (strMensagemError.isEmpty()) {
                strMensagemError = getString(R.string.msg_mensagem_chat_template_upd_erro_default);
            }

            AppUtil.showAlertDialogOK(activity, strMensagemError);
        }

    };

    /**
     * Finishes without calling setResult, so nothing is returned to the caller.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
