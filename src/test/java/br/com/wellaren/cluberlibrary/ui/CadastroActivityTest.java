/*
 * Robolectric tests of the sign-up screen. Each test opens CadastroActivity through cadastrar,
 * fills its six fields and clicks its button. One test checks the hand-off to ValidarActivity,
 * with the new client stored on StandInServer and its id kept in Clientes.prefs(). The other
 * checks that a refused sign-up shows a toast, starts no screen and stores no id.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import standin.StandInServer;
import standin.StartEndpoints;

@RunWith(RobolectricTestRunner.class)
public class CadastroActivityTest {

    /**
     * JUnit makes a new instance for each test method, so StandInServer.start() runs once per
     * test. The first test reads this server's state() to find the client it created.
     */
    private final StandInServer server = StandInServer.start();

    /** Opens the sign-up as the login screen's link does and fills it in. */
    private static Activity cadastrar(String email) {
        Activity cadastro = AppHost.abrir(new Intent(AppHost.app(), CadastroActivity.class));
        // campos and valores are parallel arrays: field i receives value i. Both need six entries
        // in the same order, and the password appears twice to fill the confirmation field.
        int[] campos = {R.id.cadastro_edit_nome, R.id.cadastro_edit_email, R.id.cadastro_edit_documento,
                R.id.cadastro_edit_celular, R.id.cadastro_edit_senha, R.id.cadastro_edit_senha_confirmar};
        String[] valores = {"Lúcia Nova", email, "52998224725", "11988887777", "segredo", "segredo"};
        for (int i = 0; i < campos.length; i++) ((EditText) cadastro.findViewById(campos[i])).setText(valores[i]);
        // The click only submits. The method returns at once, so callers wait through AppHost
        // before checking the outcome.
        cadastro.findViewById(R.id.cadastro_btn).performClick();
        return cadastro;
    }

    @Before
    public void semRespostaDoTesteAnterior() {
        // Runs before every test in this class, ahead of the sign-up each test performs.
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void signUpCreatesTheClientOnTheServerAndLogsHimInToValidateHisPhone() {
        Activity cadastro = cadastrar("lucia@sampa.test");
        assertEquals(ValidarActivity.class.getName(), AppHost.nomeDaProxima(cadastro));

        // Defaults to 0 when no id was stored, so a missing login makes the server lookup use "0".
        long id = Clientes.prefs().getLong("USUARIO_ID", 0);
        JsonObject cliente = StartEndpoints.cliente(server.state(), String.valueOf(id));
        assertEquals("lucia@sampa.test", cliente.get("Email").getAsString());
        assertEquals("11988887777", cliente.get("Celular").getAsString());
        assertEquals("52998224725", cliente.get("CPFouCNPJ").getAsString());
        // The default is true, so this passes only when the app explicitly stored false for the
        // phone check.
        assertFalse(Clientes.prefs().getBoolean("TELEFONE_VALIDO", true));
    }

    @Test
    public void signUpWithAnEmailAlreadyUsedIsRefused() {
        // The test relies on this address already being registered on StandInServer.
        Activity cadastro = cadastrar("maria@sampa.test");
        // The refusal toast appears only after the server answers, so the test waits for any toast
        // before comparing its text.
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("E-mail já cadastrado.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cadastro).getNextStartedActivity());
        // 0 is the lookup default, so this proves no client id was saved.
        assertEquals(0, Clientes.prefs().getLong("USUARIO_ID", 0));
    }
}
