/*
 * Covers the launch screen's start-up routing against the test server. The screen loads remote
 * settings into preferences, compares the stored build with the build the server requires, and
 * asks for fine location permission. It then opens login, the phone or e-mail validation still
 * owed, or the main screen. Tests use AppHost instead of RideTestBase: each one clears answers
 * left by the previous test and starts the app from the package's launch intent. The version tests
 * change server state and put it back in finally blocks, so later tests see build 17 again.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.AppHost.nomeDaProxima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final StandInServer server = StandInServer.start();

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    /**
     * Starts the app the way the launcher would, so the activity registered as the launcher is the
     * one under test.
     */
    private static Activity iniciar() {
        return AppHost.abrir(AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()));
    }

    @Test
    public void firstStartLoadsConfigChecksVersionAsksLocationAndOpensLogin() {
        Activity splash = iniciar();
        // On a first start with nothing stored, a platform AlertDialog is awaited. The empty toast
        // shows that the version check raised no message.
        assertTrue(AppHost.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // The server's settings end up in preferences: build 17 and the Google login flag.
        assertEquals(17, Clientes.prefs().getInt("APP_BUILD_VERSION_CODE", 0));
        assertTrue(Clientes.prefs().getBoolean("UTILIZA_LOGIN_GOOGLE", false));
        assertNull(ShadowToast.getTextOfLatestToast());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog and idling the main looper leads to a fine location request under
        // PermissionUtil.REQUEST_CODE.
        assertEquals(FINE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PermissionUtil.REQUEST_CODE, shadowOf(splash).getLastRequestedPermission().requestCode);
        // a denial continues as well
        splash.onRequestPermissionsResult(PermissionUtil.REQUEST_CODE, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(LoginActivity.class.getName(), nomeDaProxima(splash));
    }

    @Test
    public void storedUserOpensTheValidationHeStillOwesOrTheMainScreen() {
        // With the permission already granted, no request interrupts, and each launch goes
        // straight to routing.
        shadowOf(AppHost.app()).grantPermissions(FINE);
        Class<?>[] telas = {ValidarActivity.class, ValidarEmailActivity.class, NavigationActivity.class};
        // i=0 leaves the phone unvalidated and expects ValidarActivity. i=1 has a valid phone but
        // not e-mail and expects ValidarEmailActivity. i=2 has both valid and expects
        // NavigationActivity. commit writes before each launch reads the values.
        for (int i = 0; i < telas.length; i++) {
            Clientes.prefs().edit().putInt("APP_BUILD_VERSION_CODE", 17).putLong("USUARIO_ID", 1)
                    .putBoolean("TELEFONE_VALIDO", i != 0).putBoolean("EMAIL_VALIDO", i != 1).commit();
            assertEquals(telas[i].getName(), nomeDaProxima(iniciar()));
        }
    }

    @Test
    public void requiredNewerVersionBlocksWithTheUpdateDialogThatOpensTheStore() {
        // Raising the required build to 18, above the stored 17, forces the blocking update
        // dialog. This one is an androidx AlertDialog, unlike the platform dialog on first start.
        JsonObject versao = server.state().node("firebase/android/sampa/producao").getAsJsonObject();
        versao.addProperty("build", 18);
        try {
            Activity splash = iniciar();
            assertTrue(AppHost.esperar(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button must start a VIEW intent to the store listing and finish the
            // splash without opening any other screen.
            Intent loja = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, loja.getAction());
            assertEquals("market://details?id=br.com.wellaren.sampa", loja.getDataString());
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Restored even when an assertion fails, because the node object is the server's
            // state.
            versao.addProperty("build", 17);
        }
    }

    @Test
    public void versionCheckWithoutAnswerTimesOutAndContinues() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(FINE);
        Clientes.prefs().edit().putInt("APP_BUILD_VERSION_CODE", 17).commit();
        // the stand-in server answers one request at a time: one that waits keeps the version read unanswered
        CountDownLatch dentro = new CountDownLatch(1), livre = new CountDownLatch(1);
        server.on("GET", "Teste/Ocupado", request -> {
            dentro.countDown();
            try {
                livre.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        });
        // A background thread sends the blocking request with Basic credentials taken from the
        // environment. Its failure is ignored because only the occupied server matters.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/Teste/Ocupado").openConnection();
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((System.getenv("CLUBER_SERVER_USERNAME")
                        + ":" + System.getenv("CLUBER_SERVER_PASSWORD")).getBytes()));
                c.getResponseCode();
            } catch (Exception ignored) {
                // its answer doesn't matter
            }
        }).start();
        // Launching only after the handler is running makes sure the splash's version request has
        // to wait.
        assertTrue(dentro.await(10, TimeUnit.SECONDS));
        try {
            Activity splash = iniciar();
            // Advancing the looper 20 seconds lets the version check give up. The splash then
            // shows msg_update_message_verify and continues to login, since no user is stored.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            assertEquals(splash.getString(R.string.msg_update_message_verify), ShadowToast.getTextOfLatestToast());
            assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Released in finally so that the server thread is freed even if an assertion fails.
            livre.countDown();
        }
    }
}
