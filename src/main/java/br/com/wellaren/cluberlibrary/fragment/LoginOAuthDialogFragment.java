package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that asks for the password of an existing account so that account can be linked to an
 * OAuth login. The Facebook or Google id is passed in through newInstance. The host activity must
 * implement LoginOAuthDialogListener, or onAttach throws.
 */
public class LoginOAuthDialogFragment extends AppCompatDialogFragment {
    private static String TAG = LoginOAuthDialogFragment.class.getSimpleName();

    // Activity atual
    private Activity activity;

    // SharedPreferences
    private SharedPreferences sharedPreferences;
    /**
     * Stays null until vincular runs, so both callbacks check it before dismissing.
     */
    private ProgressDialog progressDialog;

    // Cliente
    private Cliente objUsuario;
    private String facebookID;
    private String googleID;

    // Views
    private TextView textNome;
    private TextView textEmail;
    private TextInputLayout textInputSenha;
    private EditText editSenha;

    // Callback Activity
    private LoginOAuthDialogListener mListener;

    // Volley Callback
    private VolleyCallback loginOAuthVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject object) throws JSONException {
            LogUtil.d(TAG, "loginVolleyCallback: onSuccess: " + object.toString());

            // Dismissed before any parsing, so the modal does not stay on screen if getString or
            // fromJson throws JSONException.
            if(progressDialog != null) progressDialog.dismiss();

            // Parse do JSON
            if(object.has("Cliente")) {
                Gson gson = new Gson();

                // Parse do JSON
                Cliente cliente = gson.fromJson(object.getString("Cliente"), Cliente.class);

                // Verificacao de senha
                if(cliente.getSenha().equals("")) {
                    // An empty senha in the returned Cliente counts as rejected credentials. The
                    // dialog stays open so the user can try again.
                    Toast.makeText(activity, R.string.msg_login_oauth_erro_credenciais, Toast.LENGTH_LONG).show();
                } else {
                    // Mensagem
                    Toast.makeText(activity, R.string.msg_login_oauth_ok, Toast.LENGTH_LONG).show();

                    // Enviar objeto
                    mListener.onDialogPositiveClick(cliente);

                    // Fechar dialog
                    dismiss();
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            // The dialog stays open on error, so the user can retry with the same form.
            LogUtil.d(TAG, "inserirVolleyCallback: onError: " + error);

            // Cancelar mensagem
            if(progressDialog != null) progressDialog.dismiss();

            // Exibir mensagem
            String errorMsg = error.getMessage();
            // getMessage() must not be null, since isEmpty is called on it directly. An empty
            // message falls back to the default text, so the Toast is never blank.
            if(errorMsg.isEmpty()) errorMsg = activity.getString(R.string.msg_login_oauth_erro_default);
            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Create a new instance of DialogFragment.
     *
     * @return o Dialog Fragment (fragmento do dialogo).
     */
    public static LoginOAuthDialogFragment newInstance(Cliente cliente, String facebookId, String googleId) {
        // Instanciar Fragment
        LoginOAuthDialogFragment fragment = new LoginOAuthDialogFragment();

        // Put arguments
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate. The ids are stored as Serializable and
        // cast back to String there, and null values are kept as null.
        args.putSerializable(Cliente.EXTRA_KEY, cliente);
        args.putSerializable("facebookID", facebookId);
        args.putSerializable("googleID", googleId);
        fragment.setArguments(args);

        return fragment;
    }

    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Sobrescreve o metodo para criacao do fragmento com base no argumento anterior.
     *
     * @param savedInstanceState (bundle da atividade, proprio do Android).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, objUsuario stays null, and carregarDados in onCreateDialog
        // dereferences it.
        if(getArguments() != null) {
            // Resgatar argumentos
            objUsuario = (Cliente) getArguments().getSerializable(Cliente.EXTRA_KEY);
            facebookID = (String) getArguments().getSerializable("facebookID");
            googleID = (String) getArguments().getSerializable("googleID");
        }

        // Setar a atividade atual
        activity = getLifecycleActivity();

        // Inicializar Preferencias
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity);
    }

    /**
     * Sobrescreve o metodo para criacao do dialogo.
     *
     * @param savedInstanceState (bundle da atividade, proprio do Android).
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Obter a referencia para o layout do fragmento
        View layoutDialog = getLifecycleActivity().getLayoutInflater().inflate(R.layout.dialog_login_oauth, null);

        // Capturar os inputs
        textNome = (TextView) layoutDialog.findViewById(R.id.login_facebook_text_nome);
        textEmail = (TextView) layoutDialog.findViewById(R.id.login_facebook_text_email);
        textInputSenha = (TextInputLayout) layoutDialog.findViewById(R.id.login_facebook_textInput_senha);
        editSenha = (EditText) layoutDialog.findViewById(R.id.login_facebook_edit_senha);

        // Construir o dialogo
        final AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());

        // Setar eventos dos botoes
        builder.setView(layoutDialog)
                .setMessage(R.string.login_oauth_label_informativo)
                .setPositiveButton(R.string.dialog_vincular, null)
                .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                    // No body needed: AlertDialog dismisses itself after a negative button click.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Criar o dialogo
        final AlertDialog dialog = builder.create();

        // Dialogo funcional
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // The positive button only exists once the dialog is shown, so its listener is set
            // here. It was given a null listener at build time.
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Ação ao clicar em Vincular
                Button btnSalvar = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Replacing the button's View listener skips AlertDialog's automatic dismiss. The
                // dialog stays open when validation fails or while the request runs. It closes
                // only through dismiss() in onSuccess.
                btnSalvar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View onClickView) {
                        // Validar o formulario
                        if(validar()) {
                            // Vincular cadastro
                            vincular();
                        }
                    }
                });
            }
        });

        // Obter os dados iniciais
        carregarDados();

        // carregarDados must run after the views above are found, and after onCreate has set
        // objUsuario.
        return dialog;
    }

    /**
     * Obter os dados iniciais para preencher o formulario.
     */
    private void carregarDados() {
        textNome.setText(objUsuario.getClienteNome());
        textEmail.setText(objUsuario.getEmail());
    }

    /**
     * Validar o formulario para login.
     */
    private boolean validar() {
        // Variavel de retorno
        boolean ok = true;

        // Limpar erros anteriores
        limparErros();

        // Validar senha
        if(editSenha.getText().toString().isEmpty()) {
            // The only rule is a non-empty password, so a password of spaces passes.
            textInputSenha.setError(getString(R.string.msg_login_oauth_senha_vazio));
            ok = false;
        }

        // Retornar resultado da validação
        return ok;
    }

    /**
     * Reseta os campos, tirando msg de erros anteriores ao validar.
     */
    private void limparErros() {
        textInputSenha.setError(null);
        // Disabling the error also removes the space TextInputLayout reserves for the error text.
        // validar sets a new error afterwards when needed.
        textInputSenha.setErrorEnabled(false);
    }

    /**
     * Vincular cliente com login e senha existente. Invoca o webservice para vincular.
     */
    private void vincular() {
        // Modal de aguarde
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_login_oauth_processando), true, false);

        // Obter dados do formulario e preferencias
        String login = objUsuario.getEmail();
        String senha = editSenha.getText().toString();
        // An empty string is sent when no FCM_ID has been stored yet.
        String fcmID = sharedPreferences.getString("FCM_ID", "");

        // URL de webservice
        String url = getString(R.string.server_url_webservices) + "Cliente/LoginOauth";

        // Parâmetros de request
        Map<String, String> params = new HashMap<String, String>();
        params.put("login", login);
        params.put("senha", senha);
        params.put("fcmId", fcmID);
        params.put("plataforma", "A");
        params.put("versaoDispositivo", AppUtil.getAndroidVersion());
        params.put("modeloDispositivo", AppUtil.getDeviceName());
        // The values are sent as newInstance received them, including null.
        params.put("facebookID", facebookID);
        params.put("googleID", googleID);
        params.put("usuarioNome", objUsuario.getClienteNome());

        // Chamada do Webservice
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, loginOAuthVolleyCallback, "VINCULAR_OAUTH");
    }

    /**
     * Sobrescreve o metodo para invocar a devida classe ao implementar o listener para callback
     * da atividade que invocou o fragmento.
     *
     * @param context (contexto atual).
     */
    @Override
    public void onAttach(Context context) {
        // Chamar o metodo da superclasse.
        super.onAttach(context);

        // Casting here fails as soon as the fragment attaches, not later when onSuccess calls
        // mListener.
        try {
            // Instanciar o listener para esta atividade.
            mListener = (LoginOAuthDialogListener) context;
        } catch (ClassCastException e) {
            // A classe não implementou o listener.
            throw new ClassCastException(context.toString()
                    + " must implement NewItemDialogListener");
        }
    }

    /**
     * Interface para implementacao ao atribuir um DialogFragment. Deve retornar um
     * objeto do tipo criado.
     */
    public interface LoginOAuthDialogListener {
        /**
         * Notifica que o cliente efetuou login, e deve retornar um objeto.
         */
        void onDialogPositiveClick(Cliente cliente);
    }
}
