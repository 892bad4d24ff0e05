/*
 * Checks the phone and e-mail validation screens against client records on the test server. A
 * wrong code is refused with a toast, the phone number can be changed and the SMS code resent, and
 * the right code marks the client valid on the server and in preferences before the main screen
 * opens. Clientes.novo creates the client and Clientes.entrar signs it in. The returned JsonObject
 * reflects the server's changes, so its fields are read after each action.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

@RunWith(RobolectricTestRunner.class)
public class ValidarActivityTest {

    private final StandInServer server = StandInServer.start();

    /** Taps the button and waits for the toast that the server's answer brings. */
    private static String tocar(Activity activity, int botao) {
        // Clearing the toast first keeps a toast from an earlier tap from ending the wait. The
        // wait is asserted, so a screen that never answers fails here.
        ShadowToast.reset();
        activity.findViewById(botao).performClick();
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void digitar(Activity activity, int campo, String texto) {
        ((EditText) activity.findViewById(campo)).setText(texto);
    }

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void phoneIsValidatedWithTheCodeSentAfterResendAndNumberChange() {
        JsonObject cliente = Clientes.novo(false, true);
        Clientes.entrar(cliente);
        Activity validar = AppHost.abrir(new Intent(AppHost.app(), ValidarActivity.class));

        digitar(validar, R.id.validar_edit_codigo, "9999");
        // "9999" is refused, and no screen is started.
        assertEquals("Código inválido.", tocar(validar, R.id.validar_btn));
        assertNull(shadowOf(validar).getNextStartedActivity());

        validar.findViewById(R.id.validar_btn_celular).performClick();
        digitar(validar, R.id.validar_edit_celular, "21912345678");
        // Changing the number must update both the server record and the TELEFONE preference.
        assertEquals(validar.getString(R.string.msg_validar_upd_ok), tocar(validar, R.id.validar_btn_ok));
        assertEquals("21912345678", cliente.get("Celular").getAsString());
        assertEquals("21912345678", Clientes.prefs().getString("TELEFONE", null));
        // The current server code is kept so the test can show that resending replaces it while
        // the phone stays unvalidated.
        String codigo = cliente.get("CodigoSMS").getAsString();

        assertEquals(validar.getString(R.string.msg_validar_reenviar_sms_ok), tocar(validar, R.id.validar_btn_sms));
        assertNotEquals(codigo, cliente.get("CodigoSMS").getAsString());
        assertFalse(cliente.get("TelefoneValido").getAsBoolean());

        // Typing the code the server now holds validates the phone. The result is checked in
        // preferences, on the server and through the next screen.
        digitar(validar, R.id.validar_edit_codigo, cliente.get("CodigoSMS").getAsString());
        validar.findViewById(R.id.validar_btn).performClick();
        assertEquals(NavigationActivity.class.getName(), AppHost.nomeDaProxima(validar));
        assertTrue(Clientes.prefs().getBoolean("TELEFONE_VALIDO", false));
        assertTrue(cliente.get("TelefoneValido").getAsBoolean());
    }

    @Test
    public void emailIsValidatedWithTheCodeSentToIt() {
        JsonObject cliente = Clientes.novo(true, false);
        Clientes.entrar(cliente);
        Activity validar = AppHost.abrir(new Intent(AppHost.app(), ValidarEmailActivity.class));
        // "1111" is accepted here, so this test relies on it being the code the server issued for
        // the new client's e-mail.
        digitar(validar, R.id.validar_email_edit_codigo, "1111");
        validar.findViewById(R.id.validar_email_btn).performClick();
        assertEquals(NavigationActivity.class.getName(), AppHost.nomeDaProxima(validar));
        assertTrue(Clientes.prefs().getBoolean("EMAIL_VALIDO", false));
        assertTrue(cliente.get("EmailValido").getAsBoolean());
    }
}
