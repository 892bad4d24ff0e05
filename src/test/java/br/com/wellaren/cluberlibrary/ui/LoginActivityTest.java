package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.fragment.LoginOAuthDialogFragment;
import standin.StandInServer;
import standin.StartEndpoints;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        StandInServer.start();
    }

    private static Activity abrir() {
        return AppHost.abrir(new Intent(AppHost.app(), LoginActivity.class));
    }

    private static Intent proxima(Activity activity) {
        assertTrue(AppHost.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void entrar(Activity login, String email, String senha) {
        ((EditText) login.findViewById(R.id.login_edit_usuario)).setText(email);
        ((EditText) login.findViewById(R.id.login_edit_senha)).setText(senha);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginStoresTheSessionAndOpensTheMainScreen() {
        Activity login = abrir();
        entrar(login, "maria@sampa.test", "senha123");
        Intent next = proxima(login);
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(1, Clientes.prefs().getLong("USUARIO_ID", 0));
        assertEquals("Maria Silva", Clientes.prefs().getString("NOME", null));
        assertEquals(25.5f, Clientes.prefs().getFloat("SALDO", 0), 0);
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndAWrongPasswordTheServersMessage() {
        Activity login = abrir();
        entrar(login, "", "");
        assertEquals(login.getString(R.string.msg_login_usuario_vazio),
                ((TextInputLayout) login.findViewById(R.id.login_textInput_usuario)).getError());
        assertEquals(login.getString(R.string.msg_login_senha_vazio),
                ((TextInputLayout) login.findViewById(R.id.login_textInput_senha)).getError());

        entrar(login, "maria@sampa.test", "errada");
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("E-mail ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.login_edit_senha)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, Clientes.prefs().getLong("USUARIO_ID", 0));
    }

    @Test
    public void forgottenPasswordSendsTheInstructionsToTheEmailTyped() {
        Activity login = abrir();
        ((EditText) login.findViewById(R.id.login_edit_usuario)).setText("maria@sampa.test");
        login.findViewById(R.id.login_btn_esqueci_senha).performClick();
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maria@sampa.test"));
    }

    @Test
    public void googleSignInOfAnAccountWithPasswordLinksItOnceThePasswordIsTyped() {
        Clientes.prefs().edit().putBoolean("UTILIZA_LOGIN_GOOGLE", true).commit();
        Activity login = abrir();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btn_google).getVisibility());
        googleDevolve(login, "g-1001", "maria@sampa.test", "Maria Silva");
        assertTrue(AppHost.esperar(() -> dialogo(login) != null && dialogo(login).getDialog() != null));

        AlertDialog dialog = (AlertDialog) dialogo(login).getDialog();
        ((EditText) dialog.findViewById(R.id.login_facebook_edit_senha)).setText("senha123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(NavigationActivity.class.getName(), proxima(login).getComponent().getClassName());
        assertEquals(1, Clientes.prefs().getLong("USUARIO_ID", 0));
        JsonObject maria = StartEndpoints.cliente(StandInServer.start().state(), "1");
        assertEquals("g-1001", maria.get("GoogleID").getAsString());
    }

    @Test
    public void googleSignInOfAnUnknownAccountOpensTheSignUpFilledIn() {
        Clientes.prefs().edit().putBoolean("UTILIZA_LOGIN_GOOGLE", true).commit();
        Activity login = abrir();
        googleDevolve(login, "g-2002", "novo.google@sampa.test", "Paulo Novo");
        Intent cadastro = proxima(login);
        assertEquals(CadastroActivity.class.getName(), cadastro.getComponent().getClassName());
        assertEquals("g-2002", ((LoginOAuthModelApp) cadastro.getSerializableExtra(LoginOAuthModelApp.EXTRA_KEY)).getGoogleID());

        Activity tela = AppHost.abrir(cadastro);
        assertEquals("Paulo Novo", ((EditText) tela.findViewById(R.id.cadastro_edit_nome)).getText().toString());
        assertEquals("novo.google@sampa.test", ((EditText) tela.findViewById(R.id.cadastro_edit_email)).getText().toString());
    }

    /** Taps the Google button and hands back what Google's sign-in screen returns for that account. */
    private static void googleDevolve(Activity login, String id, String email, String nome) {
        login.findViewById(R.id.login_btn_google).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.REQUEST_GOOGLE_SIGN_IN, pedido.requestCode);
        GoogleSignInAccount conta = GoogleSignInAccount.zaa(id, null, email, nome, null, null, null,
                Long.MAX_VALUE / 1000, "obf-" + id, Collections.emptySet());
        shadowOf(login).receiveResult(pedido.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", conta).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment dialogo(Activity login) {
        return (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag(LoginOAuthDialogFragment.class.getSimpleName());
    }
}
