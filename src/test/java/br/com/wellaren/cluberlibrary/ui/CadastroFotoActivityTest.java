/*
 * Robolectric test of the mandatory client photo after login. A client is created, its prefs
 * demand a photo and a selfie, and logging in must lead to CadastroFotoActivity instead of
 * completing. The test feeds that screen a blank picture, which must be refused by toast, then a
 * checkerboard picture, which must be uploaded before NavigationActivity starts. fotografar drives
 * one capture: camera intent, JPEG written to the app's output Uri, crop screen, crop result, then
 * idle. Clientes.prefs() and StandInServer's state are checked at each stage.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import standin.StandInServer;
import standin.StartEndpoints;

/**
 * NATIVE graphics mode makes createBitmap, setPixel and compress work on real pixels, so the JPEG
 * the app reads back holds the drawn image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CadastroFotoActivityTest {

    @Test
    public void mandatoryPhotoIsTakenCroppedCheckedForAFaceAndUploadedBeforeTheLogin() throws IOException {
        // The server is started here, not in a field. Its state is reached later by calling
        // start() again.
        StandInServer.start();
        // Creates the client whose Email and ClienteID the login and final checks use.
        JsonObject cliente = Clientes.novo(true, true);
        // commit() writes synchronously, so both flags are in place before the login reads them.
        Clientes.prefs().edit().putBoolean("FOTO_CLIENTE_OBRIGATORIO", true).putBoolean("EXIGE_SELFIE", true).commit();
        // Both permissions are granted up front, so the photo button in fotografar can start the
        // camera intent directly.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Activity login = AppHost.abrir(new Intent(AppHost.app(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_edit_usuario)).setText(cliente.get("Email").getAsString());
        ((EditText) login.findViewById(R.id.login_edit_senha)).setText("senha123");
        login.findViewById(R.id.login_btn).performClick();
        Intent it = AppHost.proxima(login);
        assertEquals(CadastroFotoActivity.class.getName(), it.getComponent().getClassName());
        // While the photo is pending, the login is not finished and no USUARIO_ID is stored.
        assertEquals(0, Clientes.prefs().getLong("USUARIO_ID", 0));
        Activity foto = AppHost.abrir(it);

        // a blank picture shows no face
        Bitmap branca = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // A uniform white image with no features, used for the refusal case.
        branca.eraseColor(Color.WHITE);
        fotografar(foto, branca);
        // The face check answers asynchronously, so the test waits for the toast.
        assertTrue(AppHost.esperar(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(foto.getString(R.string.msg_cadastro_foto_rosto_invalido), ShadowToast.getTextOfLatestToast());
        // A refused photo must still leave the client logged out.
        assertEquals(0, Clientes.prefs().getLong("USUARIO_ID", 0));

        Bitmap rosto = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Draws a checkerboard of 40-pixel squares, 10 per side, alternating a light and a dark
        // colour. For example, pixel (45, 10) gives 1 + 0 = 1, which is odd, so it is dark; pixel
        // (85, 10) gives 2 + 0 = 2, which is even, so it is light.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) rosto.setPixel(x, y, ((x / 40 + y / 40) % 2 == 0) ? Color.rgb(230, 190, 160) : Color.rgb(60, 40, 30));
        }
        fotografar(foto, rosto);
        assertEquals(NavigationActivity.class.getName(), AppHost.nomeDaProxima(foto));
        // Reads the Foto field from the server's record for this ClienteID.
        String url = StartEndpoints.cliente(StandInServer.start().state(), cliente.get("ClienteID").getAsString()).get("Foto").getAsString();
        // The uploaded photo's URL must begin with the server's file prefix.
        assertTrue(url.startsWith("http://127.0.0.1:8089/arquivos/"));
        // The same URL is kept locally under FOTO.
        assertEquals(url, Clientes.prefs().getString("FOTO", null));
        // Only after the upload is the client's id stored as logged in.
        assertEquals(cliente.get("ClienteID").getAsLong(), Clientes.prefs().getLong("USUARIO_ID", 0));
    }

    /** Taps the photo button; then the camera (writing the picture), the crop screen and its result, as a user would. */
    private static void fotografar(Activity foto, Bitmap imagem) throws IOException {
        // The click must start a camera capture for result; the next line takes that pending
        // request.
        foto.findViewById(R.id.cadastro_foto_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(foto).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app supplies the Uri in EXTRA_OUTPUT. The test writes the picture there itself as a
        // JPEG at quality 95, standing in for the camera app.
        Uri saida = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Try-with-resources closes the stream, so the file is complete before the result is
        // delivered.
        try (OutputStream out = AppHost.app().getContentResolver().openOutputStream(saida)) {
            imagem.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The data intent is empty because the picture is already at the output Uri.
        shadowOf(foto).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult corte = shadowOf(foto).getNextStartedActivityForResult();
        // Opens the crop screen the app requested, from the intent it started.
        Activity crop = AppHost.abrir(corte.intent);
        ((ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Clears the activities the photo screen started so far. Otherwise the next fotografar
        // call, or AppHost.nomeDaProxima, could pick up an earlier request instead of the one
        // started after this crop.
        shadowOf(foto).clearNextStartedActivities();
        // Hands the crop screen's own result code and intent back to the photo screen.
        shadowOf(foto).receiveResult(corte.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Runs the main-thread work queued while handling the crop result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
