/*
 * Runs the app's login screen: email-and-password login, Facebook or Google sign-in, and a
 * forgotten-password request, all sent as POSTs to the webservice through VolleyController.
 * Password login posts straight to Cliente/Login. Each social provider first resolves a user ID,
 * and loginOAuth then posts that ID to Cliente/LoginOauth. Login replies are parsed with Gson into
 * a Cliente and passed to loginOuContinuarCadastro, or else open LoginOAuthDialogFragment or
 * CadastroActivity. All requests share one progressDialog field, and loginOAuth stores facebookID
 * and googleID for the dialog built when its reply arrives. onCreate must bind the views and load
 * sharedPreferences before the prepare methods run.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.fragment.LoginOAuthDialogFragment;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog's listener so that confirming LoginOAuthDialogFragment calls back
 * onDialogPositiveClick on this activity.
 */
public class LoginActivity extends BaseActivity implements LoginOAuthDialogFragment.LoginOAuthDialogListener {

    /**
     * onActivityResult sends results with this request code to executaLoginGoogle and every other
     * code to the Facebook callback manager.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 12321;
    private static final String TAG = "LoginActivity";
    /**
     * Key of the optional message extra that exibirMensagem reads from the launching Intent.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

    private EditText editUsuario;
    private EditText editSenha;
    private TextInputLayout textInputUsuario;
    private TextInputLayout textInputSenha;
    private Button btnLogin;
    private Button btnLoginFacebook;
    private Button btnLoginGoogle;
    private Button btnEsqueciSenha;
    private Button btnCadastroCard;
    private TextView btnCadastro;
    private TextView btnFaleConosco;

    /**
     * Holds this activity so the anonymous listeners and callbacks below can use it as a Context.
     */
    private Activity activity;
    private GoogleSignInClient mGoogleSignInClient;
    private CallbackManager facebookCallbackManager;
    private SharedPreferences sharedPreferences;
    /**
     * One dialog is shared by all three requests; each show replaces the reference, and the
     * callbacks and onPause_onDestroy dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by loginOAuth on each OAuth attempt, with only the ID of the provider used non-null, and
     * read when the reply needs LoginOAuthDialogFragment.
     */
    private String facebookID;
    private String googleID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;
        // Supplies the feature flags read in prepararViews and the FCM_ID sent with every login.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Binding
        textInputUsuario = (TextInputLayout) findViewById(R.id.login_textInput_usuario);
        textInputSenha = (TextInputLayout) findViewById(R.id.login_textInput_senha);
        editUsuario = (EditText) findViewById(R.id.login_edit_usuario);
        editSenha = (EditText) findViewById(R.id.login_edit_senha);
        btnLogin = (Button) findViewById(R.id.login_btn);
        btnEsqueciSenha = (Button) findViewById(R.id.login_btn_esqueci_senha);
        btnCadastro = (TextView) findViewById(R.id.login_btn_cadastrar);
        btnFaleConosco = (TextView) findViewById(R.id.login_btn_fale_conosco);
        btnLoginFacebook = (Button) findViewById(R.id.login_btn_facebook);
        btnLoginGoogle = (Button) findViewById(R.id.login_btn_google);
        btnCadastroCard = (Button) findViewById(R.id.login_btn_cadastrar_card);

        // Listener
        btnLogin.setOnClickListener(btnClickListener);
        btnEsqueciSenha.setOnClickListener(btnEsqueciSenhaClickListener);
        btnLoginFacebook.setOnClickListener(btnLoginFacebookClickListener);
        btnLoginGoogle.setOnClickListener(btnLoginGoogleClickListener);
        btnCadastroCard.setOnClickListener(btnCadastroCardClickListener);

        prepararViews();
        prepararFacebook();
        prepararGoogle();

        // Runs last so any alert appears over the fully prepared screen.
        exibirMensagem();
    }

    private void prepararViews() {
        // The trailing space separates the plain text from the link, and the spans start at this
        // prefix's length: a 10-character string plus the space gives 11, so characters 11 to the
        // end are clickable, coloured and bold.
        String btnCadastroTexto = getString(R.string.login_btn_cadastro) + " ";
        String btnCadastroClick = getString(R.string.login_btn_cadastro_click);
        boolean UTILIZA_LOGIN_FACEBOOK = sharedPreferences.getBoolean("UTILIZA_LOGIN_FACEBOOK", false);
        boolean UTILIZA_LOGIN_GOOGLE = sharedPreferences.getBoolean("UTILIZA_LOGIN_GOOGLE", false);

        SpannableString ss = new SpannableString(btnCadastroTexto + btnCadastroClick);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.link_cadastro));
        // The ClickableSpan only gets taps because LinkMovementMethod is set on the TextView
        // below.
        ss.setSpan(btnCadastroClickListener, btnCadastroTexto.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(foregroundColorSpan, btnCadastroTexto.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), btnCadastroTexto.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        btnCadastro.setText(ss);
        btnCadastro.setMovementMethod(LinkMovementMethod.getInstance());

        String btnFaleConoscoTexto = getString(R.string.login_btn_fale_conosco) + " ";
        String btnFaleConoscoClick = getString(R.string.login_btn_fale_conosco_click);
        ss = new SpannableString(btnFaleConoscoTexto + btnFaleConoscoClick);
        foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.link_cadastro));
        ss.setSpan(btnFaleConoscoClickListener, btnFaleConoscoTexto.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(foregroundColorSpan, btnFaleConoscoTexto.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), btnFaleConoscoTexto.length(), ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        btnFaleConosco.setText(ss);
        btnFaleConosco.setMovementMethod(LinkMovementMethod.getInstance());

        // The Facebook button stays visible only when the Facebook project resources exist and the
        // UTILIZA_LOGIN_FACEBOOK flag is true; a missing flag reads as false.
        if (!AppUtil.hasFacebookProject(getResources()) || !UTILIZA_LOGIN_FACEBOOK) {
            btnLoginFacebook.setVisibility(View.GONE);
        }

        // Google has no resource check here, so only the UTILIZA_LOGIN_GOOGLE flag decides,
        // defaulting to hidden.
        if (!UTILIZA_LOGIN_GOOGLE) {
            btnLoginGoogle.setVisibility(View.GONE);
        }

        // Exactly one sign-up control is shown: the card button when
        // ClUber.Defaults.LOGIN_BTN_CADASTRO_CARD is true, otherwise the inline link text.
        if(ClUber.Defaults.LOGIN_BTN_CADASTRO_CARD){
            btnCadastro.setVisibility(View.GONE);
            btnCadastroCard.setVisibility(View.VISIBLE);
        }
        else{
            btnCadastro.setVisibility(View.VISIBLE);
            btnCadastroCard.setVisibility(View.GONE);
        }

    }

    private void exibirMensagem() {
        String MENSAGEM = getIntent().getStringExtra(EXTRA_MESSAGE);
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as no message.
        if (!TextUtils.isEmpty(MENSAGEM)) {
            AppUtil.showAlertDialogOK(activity, MENSAGEM);
        }
    }

    /**
     * Sends nothing unless validar passes. Both fields are trimmed the same way validar checks
     * them, so input made only of spaces never reaches the server.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                String email = editUsuario.getText().toString().trim();
                String senha = editSenha.getText().toString().trim();
                // An empty string is sent when no FCM_ID has been stored.
                String fcmId = sharedPreferences.getString("FCM_ID", "");

                String url = getString(R.string.server_url_webservices) + "Cliente/Login";
                Map<String, String> params = new HashMap<>();
                params.put("login", email);
                params.put("senha", senha);
                params.put("fcmId", fcmId);
                params.put("plataforma", "A");
                params.put("versaoDispositivo", AppUtil.getAndroidVersion());
                params.put("modeloDispositivo", AppUtil.getDeviceName());

                // Indeterminate and not cancelable, so the user cannot close it; only the
                // callbacks or onPause_onDestroy dismiss it.
                progressDialog = ProgressDialog.show(activity, "",
                        getString(R.string.msg_login_processando), true, false);
                // The "LOGIN" tag is what onPause_onDestroy cancels.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                        loginVolleyCallback, "LOGIN");
            }
        }
    };

    private View.OnClickListener btnLoginFacebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            limparErros();
            // The result comes back through onActivityResult to facebookCallbackManager, which
            // calls the callback registered in prepararFacebook.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
        }
    };

    private View.OnClickListener btnLoginGoogleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            limparErros();
            // The chosen account returns in onActivityResult under REQUEST_GOOGLE_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
        }
    };

    private View.OnClickListener btnEsqueciSenhaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            limparErros();
            // Unlike password login this email is not trimmed; it goes in the URL query through
            // Uri.encode, and the body params stay empty.
            String email = editUsuario.getText().toString();
            // An empty field only shows a toast, and no request or progress dialog is started.
            if (email.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.msg_login_esqueci_senha_vazio, Toast.LENGTH_LONG).show();
            } else {
                String url = getString(R.string.server_url_webservices) + "Cliente/EsqueciMinhaSenha?email=" + Uri.encode(email);
                HashMap<String, String> params = new HashMap<>();

                progressDialog = ProgressDialog.show(activity, "",
                        getString(R.string.msg_login_esqueci_senha_processando), true, false);
                // The "ESQUECI_SENHA" tag lets onPause_onDestroy cancel this request.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                        esqueciSenhaVolleyCallback, "ESQUECI_SENHA");
            }
        }
    };

    private View.OnClickListener btnCadastroCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(activity, CadastroActivity.class));
        }
    };

    private ClickableSpan btnCadastroClickListener = new ClickableSpan() {
        public void onClick(View tv) {
            startActivity(new Intent(activity, CadastroActivity.class));
        }
    };

    private ClickableSpan btnFaleConoscoClickListener = new ClickableSpan() {
        public void onClick(View tv) {
            startActivity(new Intent(activity, FaleConoscoActivity.class));
        }
    };

    /**
     * Handles Cliente/Login replies. getString throws JSONException when the "Cliente" key is
     * absent, which onSuccess declares, so no Cliente is built in that case.
     */
    private VolleyCallback loginVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "loginVolleyCallback: onSuccess: " + response.toString());
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            String clienteJson = response.getString("Cliente");
            Cliente cliente = new Gson().fromJson(clienteJson, Cliente.class);
            // Hands control to Cliente, which decides whether to finish login or continue
            // registration.
            cliente.loginOuContinuarCadastro(activity);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "loginVolleyCallback: onError: " + error);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // A server error with an empty message falls back to the default login error text, and
            // the password is cleared so the user must type it again.
            String msg = error.getMessage();
            if(msg.isEmpty()){
                msg = getString(R.string.msg_login_erro_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            editSenha.setText("");
        }
    };

    /**
     * Handles Cliente/LoginOauth replies, which carry either a "Cliente" or a "LoginOAuthModelApp"
     * object; a reply with neither only dismisses the dialog.
     */
    private VolleyCallback loginOAuthVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "loginVolleyCallback: onSuccess: " + response.toString());
            if(progressDialog != null){
                progressDialog.dismiss();
            }

            if(response.has("Cliente")) {
                String clienteJson = response.getString("Cliente");
                Cliente cliente = new Gson().fromJson(clienteJson, Cliente.class);

                // An empty senha on the returned Cliente opens the dialog with that Cliente and
                // the provider IDs kept by loginOAuth. Confirming it reaches
                // onDialogPositiveClick; any other senha logs in at once.
                if(cliente.getSenha().equals("")) {
                    LoginOAuthDialogFragment loginOAuthDialogFragment =
                            LoginOAuthDialogFragment.newInstance(cliente, facebookID, googleID);
                    loginOAuthDialogFragment.show(getSupportFragmentManager(), LoginOAuthDialogFragment.class.getSimpleName());
                }
                else {
                    cliente.loginOuContinuarCadastro(activity);
                }
            }
            else if(response.has("LoginOAuthModelApp")) {
                String loginOAuthModelAppJson = response.getString("LoginOAuthModelApp");
                LoginOAuthModelApp loginOAuthModelApp =
                        new Gson().fromJson(loginOAuthModelAppJson, LoginOAuthModelApp.class);

                Intent intent = new Intent(activity, CadastroActivity.class);
                intent.putExtra(LoginOAuthModelApp.EXTRA_KEY, loginOAuthModelApp);
                startActivity(intent);
            }

        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "loginVolleyCallback: onError: " + error);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            if(msg.isEmpty()){
                msg = getString(R.string.msg_login_erro_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            editSenha.setText("");
        }
    };

    /**
     * Handles Cliente/EsqueciMinhaSenha replies, showing the server's "mensagem" text or a default
     * one when that text is empty.
     */
    private VolleyCallback esqueciSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "esqueciSenhaVolleyCallback: onSuccess: " + response.toString());
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            String msg = response.getString("mensagem");
            if(msg.isEmpty()){
                msg = getString(R.string.msg_login_esqueci_senha_ok_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "esqueciSenhaVolleyCallback: onError: " + error);
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = error.getMessage();
            if(msg.isEmpty()){
                msg = getString(R.string.msg_login_esqueci_senha_erro_default);
            }
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            // The password field is cleared on this path too, even though this request never sent
            // it.
            editSenha.setText("");
        }
    };

    /**
     * Runs both checks without stopping at the first, so both fields can show their errors
     * together; returns false when either trimmed field is empty.
     */
    private boolean validar() {
        boolean ok = true;
        // Clears errors from any earlier attempt first, so a field that is now filled loses its
        // old message.
        limparErros();

        String email = editUsuario.getText().toString().trim();
        String senha = editSenha.getText().toString().trim();

        if (email.isEmpty()) {
            textInputUsuario.setError(getString(R.string.msg_login_usuario_vazio));
            ok = false;
        }

        if (senha.isEmpty()) {
            textInputSenha.setError(getString(R.string.msg_login_senha_vazio));
            ok = false;
        }

        return ok;
    }

    private void limparErros() {
        textInputUsuario.setError(null);
        // Turning error mode off also removes the space the layout keeps for the error text.
        textInputUsuario.setErrorEnabled(false);
        textInputSenha.setError(null);
        textInputSenha.setErrorEnabled(false);
    }

    ///////////////////////////////////////////////////////////////////////
    //  OAuth Google
    ///////////////////////////////////////////////////////////////////////
    private void prepararGoogle(){
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signing out right after the client is built clears any account kept from an earlier
        // session, so the next sign-in starts fresh.
        googleSignOut();
    }

    private void googleSignOut() {
        // The completion listener is empty; the result of the sign-out is ignored.
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }

    /**
     * Reads the sign-in result Intent. getResult throws ApiException when sign-in failed or was
     * cancelled, and both that case and a null or empty account ID show the same Google ID error
     * toast.
     */
    private void executaLoginGoogle(Intent data){
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        GoogleSignInAccount account = null;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            account = task.getResult(ApiException.class);

            String USUARIO_ID_GOOGLE = account.getId();
            String usuarioEmail = account.getEmail();
            String usuarioNome = account.getDisplayName();

            if (USUARIO_ID_GOOGLE != null && USUARIO_ID_GOOGLE.length() > 0) {
                // Passing null for the Facebook ID marks this as a Google login in loginOAuth.
                loginOAuth(null, USUARIO_ID_GOOGLE, usuarioEmail, usuarioNome);
            }
            else{
                Toast.makeText(activity, R.string.msg_login_erro_google_id, Toast.LENGTH_LONG).show();
            }
        } catch (ApiException e) {
            LogUtil.w(TAG, "Google sign in failed", e);
            Toast.makeText(activity, R.string.msg_login_erro_google_id, Toast.LENGTH_LONG).show();
        }

        // Signs out after success or failure, so the account is not reused on the next tap.
        googleSignOut();
    }

    //////////////////////////////////////////////////////////////////////
    //  OAuth Facebook
    //////////////////////////////////////////////////////////////////////
    private void prepararFacebook(){
        // Without Facebook project resources nothing is registered and facebookCallbackManager
        // stays null.
        if(AppUtil.hasFacebookProject(getResources())) {

            facebookCallbackManager = CallbackManager.Factory.create();

            // Any valid Facebook session is ended before the callback is registered.
            facebookLogout();
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            LogUtil.d(TAG, "facebook:onSuccess:" + loginResult);
                            editUsuario.setText("");
                            // The access token alone lacks profile data, so a Graph "me" request
                            // fetches it and its async reply goes to executaLoginFacebook.
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            executaLoginFacebook(object, response);
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Only these three fields are requested, matching the keys read in
                            // executaLoginFacebook.
                            parameters.putString("fields", "id, name, email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            LogUtil.w(TAG, "Facebook Login: onCancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            error.printStackTrace();
                        }
                    });
        }
    }

    /**
     * getString("id") throws when the id is absent, which lands in the catch with a general
     * Facebook error toast. optString returns "" for a missing email or name, so those never stop
     * the login.
     */
    private void executaLoginFacebook(JSONObject object, GraphResponse response){
        LogUtil.e(TAG, object.toString());
        LogUtil.e(TAG, response.toString());

        try {
            String USUARIO_ID_FACEBOOK = object.getString("id");
            String usuarioEmail = object.optString("email");
            String usuarioNome = object.optString("name");

            if (USUARIO_ID_FACEBOOK != null && USUARIO_ID_FACEBOOK.length() > 0) {
                loginOAuth(USUARIO_ID_FACEBOOK, null, usuarioEmail, usuarioNome);
            }
            else{
                Toast.makeText(activity, R.string.msg_login_erro_facebook_id, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.msg_login_erro_facebook, Toast.LENGTH_LONG).show();
        }
        // Logs out of Facebook whatever the outcome, so the next tap starts a new login.
        facebookLogout();
    }

    /**
     * Each caller passes one provider ID and null for the other. The null ID is still put in the
     * map, and senha is sent empty because no password exists on this path.
     */
    private void loginOAuth(String USUARIO_ID_FACEBOOK, String USUARIO_ID_GOOGLE,
                            String usuarioEmail, String usuarioNome){
        String fcmId = sharedPreferences.getString("FCM_ID", "");

        // Saved in fields because the reply, handled later in loginOAuthVolleyCallback, may need
        // them to build LoginOAuthDialogFragment.
        facebookID = USUARIO_ID_FACEBOOK;
        googleID = USUARIO_ID_GOOGLE;
        String url = getString(R.string.server_url_webservices) + "Cliente/LoginOauth";
        Map<String, String> params = new HashMap<>();
        params.put("login", usuarioEmail);
        params.put("senha", "");
        params.put("fcmId", fcmId);
        params.put("plataforma", "A");
        params.put("versaoDispositivo", AppUtil.getAndroidVersion());
        params.put("modeloDispositivo", AppUtil.getDeviceName());
        params.put("facebookID", facebookID);
        params.put("googleID", googleID);
        params.put("usuarioNome", usuarioNome);

        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_login_processando), true, false);
        // Reuses the "LOGIN" tag, so onPause_onDestroy cancels OAuth requests along with password
        // logins.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params,
                loginOAuthVolleyCallback, "LOGIN");
    }

    private void facebookLogout(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A null or expired token counts as logged out, and in that case logOut is skipped.
        boolean loggedIn = accessToken != null && !accessToken.isExpired();
        if(loggedIn) {
            LoginManager.getInstance().logOut();
        }
    }

    //////////////////////////////////////////////////////////////////////
    //  Final OAuth
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onDialogPositiveClick(Cliente cliente) {
        // Receives the Cliente from the confirmed dialog and finishes login through the same path
        // as password login.
        cliente.loginOuContinuarCadastro(activity);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels requests under both tags and dismisses any open progress dialog, so no callback
        // is left to dismiss it later.
        VolleyController.getInstance(activity).cancelRequest("LOGIN", "ESQUECI_SENHA");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google results are matched by REQUEST_GOOGLE_SIGN_IN; every other request code is handed
        // to the Facebook callback manager, which prepararFacebook creates only when the Facebook
        // project exists.
        if(requestCode == REQUEST_GOOGLE_SIGN_IN) {
            executaLoginGoogle(data);
        }
        else {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // The superclass is called after the result has been routed, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
