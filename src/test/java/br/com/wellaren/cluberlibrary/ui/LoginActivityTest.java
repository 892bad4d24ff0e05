/*
 * Robolectric tests that work the login screen through its views, then check what it saved in
 * Clientes.prefs() and which activity it started next, read with AppHost.proxima or nomeDaProxima.
 * Each test instance starts its own StandInServer, and the @Before method calls
 * AppHost.semRespostasAnteriores before every test. abrir writes config flags before it creates
 * the activity, and those flags decide whether the Google and Facebook buttons appear. The google
 * helper and the Facebook test never run the provider's screen. They hand its result back through
 * the shadow activity's receiveResult, then check the server's side through server.state().
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.AppHost.proxima;
import static br.com.wellaren.cluberlibrary.AppHost.nomeDaProxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.fragment.LoginOAuthDialogFragment;
import br.com.wellaren.stubs.ShadowGraphRequest;
import standin.StandInServer;
import standin.StartEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final StandInServer server = StandInServer.start();

    /** The login screen as the splash opens it, with these flags of the config set. */
    private static Activity abrir(String... flags) {
        // commit() writes synchronously, so the flags are in place before AppHost.abrir creates
        // the activity. Only true is ever written, so calling abrir() with no flags leaves the
        // preferences as they are.
        for (String flag : flags) Clientes.prefs().edit().putBoolean(flag, true).commit();
        return AppHost.abrir(new Intent(AppHost.app(), LoginActivity.class));
    }

    /**
     * Fills both fields as given, empty strings included so validation can be exercised, then taps
     * the login button.
     */
    private static void entrar(Activity login, String email, String senha) {
        ((EditText) login.findViewById(R.id.login_edit_usuario)).setText(email);
        ((EditText) login.findViewById(R.id.login_edit_senha)).setText(senha);
        login.findViewById(R.id.login_btn).performClick();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() {
        Activity login = abrir();
        entrar(login, "maria@sampa.test", "senha123");
        // proxima returns the intent the login started. FLAG_ACTIVITY_CLEAR_TASK shows that the
        // main screen replaces the task instead of stacking over the login.
        Intent next = proxima(login);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session values come from the server's record for this account: client id 1 and a
        // balance of 25.5.
        assertEquals(1, Clientes.prefs().getLong("USUARIO_ID", 0));
        assertEquals("Maria Silva", Clientes.prefs().getString("NOME", null));
        assertEquals(25.5f, Clientes.prefs().getFloat("SALDO", 0), 0);
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndAWrongPasswordTheServersMessage() {
        Activity login = abrir();
        // With both fields empty, each TextInputLayout shows its own error message.
        entrar(login, "", "");
        assertEquals(login.getString(R.string.msg_login_usuario_vazio), ((TextInputLayout) login.findViewById(R.id.login_textInput_usuario)).getError());
        assertEquals(login.getString(R.string.msg_login_senha_vazio), ((TextInputLayout) login.findViewById(R.id.login_textInput_senha)).getError());

        entrar(login, "maria@sampa.test", "errada");
        // A wrong password needs a server round trip, so the test waits for the toast with
        // AppHost.esperar instead of reading it at once.
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        // The password field is emptied and no activity is started, so the user stays on the login
        // screen.
        assertEquals("", texto(login, R.id.login_edit_senha));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordSendsTheInstructionsToTheEmailTyped() {
        Activity login = abrir();
        ((EditText) login.findViewById(R.id.login_edit_usuario)).setText("maria@sampa.test");
        // The forgotten-password button uses the e-mail already typed in the user field, and the
        // toast has to contain that same address.
        login.findViewById(R.id.login_btn_esqueci_senha).performClick();
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maria@sampa.test"));
    }

    @Test
    public void googleSignInOfAnAccountWithPasswordLinksItOnceThePasswordIsTyped() {
        Activity login = abrir("UTILIZA_LOGIN_GOOGLE");
        google(login, "g-1001", "maria@sampa.test", "Maria Silva");
        FragmentActivity tela = (FragmentActivity) login;
        String tag = LoginOAuthDialogFragment.class.getSimpleName();
        // This Google account matches a client that has a password, so no login happens yet. The
        // screen shows LoginOAuthDialogFragment, tagged with its simple class name, and asks for
        // that password.
        assertTrue(AppHost.esperar(() -> tela.getSupportFragmentManager().findFragmentByTag(tag) != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) tela.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.login_facebook_edit_senha)).setText("senha123");
        // Confirming the right password logs in and links the account, so client 1 on the server
        // now holds the Google id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NavigationActivity.class.getName(), nomeDaProxima(login));
        assertEquals(1, Clientes.prefs().getLong("USUARIO_ID", 0));
        assertEquals("g-1001", StartEndpoints.cliente(server.state(), "1").get("GoogleID").getAsString());
    }

    @Test
    public void googleSignInOfAnUnknownAccountOpensTheSignUpFilledIn() {
        Activity login = abrir("UTILIZA_LOGIN_GOOGLE");
        // The server knows no client with this Google id, so the login opens the sign-up instead.
        google(login, "g-2002", "novo.google@sampa.test", "Paulo Novo");
        Intent cadastro = proxima(login);
        assertEquals(CadastroActivity.class.getName(), cadastro.getComponent().getClassName());
        assertEquals("g-2002", ((LoginOAuthModelApp) cadastro.getSerializableExtra(LoginOAuthModelApp.EXTRA_KEY)).getGoogleID());
        // Opening CadastroActivity with that intent shows the name and e-mail from the
        // LoginOAuthModelApp extra already filled in.
        Activity tela = AppHost.abrir(cadastro);
        assertEquals("Paulo Novo", texto(tela, R.id.cadastro_edit_nome));
        assertEquals("novo.google@sampa.test", texto(tela, R.id.cadastro_edit_email));
    }

    @Test
    public void facebookSignInOfALinkedAccountLogsIn() throws Exception {
        Activity login = abrir("UTILIZA_LOGIN_FACEBOOK");
        // The UTILIZA_LOGIN_FACEBOOK flag set by abrir is what makes this button visible.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_facebook).getVisibility());
        login.findViewById(R.id.login_btn_facebook).performClick();
        IntentForResult pedido = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), pedido.intent.getComponent().getClassName());
        // Clearing the queue means nomeDaProxima later sees only what the login starts after the
        // result, not FacebookActivity.
        shadowOf(login).clearNextStartedActivities();
        // what Facebook's login screen returns for Ana's account, and what Graph answers for "me"
        LoginClient.Request request = pedido.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-fb-3003", login.getString(R.string.facebook_app_id), "fb-3003",
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        ShadowGraphRequest.setPerfil(new JSONObject("{\"id\":\"fb-3003\",\"name\":\"Ana Costa\",\"email\":\"ana@sampa.test\"}"));
        shadowOf(login).receiveResult(pedido.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        // This account is linked to client 3, and after the Facebook login the next screen is
        // ValidarEmailActivity, not NavigationActivity.
        assertEquals(ValidarEmailActivity.class.getName(), nomeDaProxima(login));
        assertEquals(3, Clientes.prefs().getLong("USUARIO_ID", 0));
    }

    /** Taps the Google button (shown by the config flag) and hands back what Google's sign-in screen returns. */
    private static void google(Activity login, String id, String email, String nome) {
        // The button is visible only when abrir was called with UTILIZA_LOGIN_GOOGLE.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_google).getVisibility());
        login.findViewById(R.id.login_btn_google).performClick();
        IntentForResult pedido = shadowOf(login).getNextStartedActivityForResult();
        // The request code must equal LoginActivity.REQUEST_GOOGLE_SIGN_IN, so the result below
        // goes back under the code the login started with.
        assertEquals(LoginActivity.REQUEST_GOOGLE_SIGN_IN, pedido.requestCode);
        shadowOf(login).clearNextStartedActivities();
        // The account carries the given id, e-mail and display name and an empty scope set.
        GoogleSignInAccount conta = GoogleSignInAccount.zaa(id, null, email, nome, null, null, null,
                Long.MAX_VALUE / 1000, "obf-" + id, Collections.emptySet());
        // The result intent carries the account under googleSignInAccount and
        // Status.RESULT_SUCCESS under googleSignInStatus, which makes it a successful sign-in.
        shadowOf(login).receiveResult(pedido.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", conta).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // Idling the main looper runs the work the result posted before the caller starts its
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
