/*
 * Tests the profile edit screen (CadastroUpdActivity) and the password change screen under
 * Robolectric. Native graphics mode is on, so the photo bitmaps hold real pixels. Each test signs
 * in its own client through Conta.entrar, which returns that client's JSON record. Assertions read
 * the same object after a save to see what was stored. abrirPerfil waits for the profile to load
 * before a test edits anything. escutar collects local broadcasts, and toasts and dialogs are
 * checked through Robolectric shadows. fotografarERecortar plays the camera and crop steps by
 * feeding results back to the activity.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.ui.Conta.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Estado;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.canhub.cropper.CropImageActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Edit profile (CadastroUpdActivity: data, CEP look-up, phone, photo, CPF) and change password (AlterarSenhaActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PerfilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the app's shared preferences, read later for the values the screens store: NOME,
     * FOTO and TELEFONE_VALIDO.
     */
    private final SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(context);

    private CadastroUpdActivity abrirPerfil() throws InterruptedException {
        CadastroUpdActivity activity = Robolectric.buildActivity(CadastroUpdActivity.class, new Intent(context, CadastroUpdActivity.class))
                .setup().get();
        // Returns only after the name field holds text, so every test starts from the loaded
        // profile rather than empty fields.
        aguardar(() -> texto(activity, R.id.cadastro_upd_edit_nome).length() > 0);
        return activity;
    }

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void cepFillsTheAddressAndTheEditedProfileIsSaved() throws Exception {
        // Each test signs in a different client id (101 to 106), so the records it inspects are
        // not touched by another test's saves.
        JsonObject cliente = Conta.entrar(101);
        CadastroUpdActivity activity = abrirPerfil();
        // The receiver is registered after the screen opens. The single broadcast counted below
        // therefore comes from the save, not from loading.
        List<String> avisos = escutar("ACTION_ATUALIZAR_USUARIO");
        ClickToSelectEditText<Cidade> cidade = activity.findViewById(R.id.cadastro_upd_edit_cidade);
        ClickToSelectEditText<Estado> estado = activity.findViewById(R.id.cadastro_upd_edit_estado);
        assertEquals("Maria Silva", texto(activity, R.id.perfil_text_nome));

        editar(activity, R.id.cadastro_upd_edit_nome, "Maria Souza");
        editar(activity, R.id.cadastro_upd_edit_cep, "01310200");
        // The look-up fills the city picker, so a selected city shows it has finished before the
        // street, district and state are checked.
        aguardar(() -> cidade.getSelectedItem() != null);
        assertEquals("Avenida Paulista", texto(activity, R.id.cadastro_upd_edit_logradouro));
        assertEquals("Bela Vista", texto(activity, R.id.cadastro_upd_edit_bairro));
        assertEquals("SP", estado.getSelectedItem().getSigla());
        assertEquals("São Paulo", cidade.getSelectedItem().getCidadeDesc());
        editar(activity, R.id.cadastro_upd_edit_numero, "1578");
        activity.findViewById(R.id.cadastro_upd_btn).performClick();
        aguardar(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_cadastro_upd_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Maria Souza", prefs.getString("NOME", null));
        assertEquals(1, avisos.size());
        JsonObject endereco = cliente.getAsJsonObject("Endereco");
        assertEquals("Maria Souza", cliente.get("ClienteNome").getAsString());
        assertEquals("01310200", endereco.get("CEP").getAsString());
        assertEquals("1578", endereco.get("Numero").getAsString());
        // CidadeID 1 is the id of the São Paulo city the look-up selected. TelefoneValido stays
        // true because the phone was not edited.
        assertEquals(1, endereco.get("CidadeID").getAsLong());
        assertTrue(cliente.get("TelefoneValido").getAsBoolean());
    }

    @Test
    public void unknownCepLeavesTheAddressAndSaysSo() throws Exception {
        Conta.entrar(102);
        CadastroUpdActivity activity = abrirPerfil();
        // Clears toasts from opening the screen, so the wait below ends only on a toast raised by
        // the failed look-up.
        ShadowToast.reset();
        editar(activity, R.id.cadastro_upd_edit_cep, "99999999");
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_cadastro_upd_cep_erro_default), ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(activity, R.id.cadastro_upd_edit_logradouro));
    }

    @Test
    public void aNewPhoneIsSavedUnvalidatedAndLeadsToItsValidation() throws Exception {
        JsonObject cliente = Conta.entrar(103);
        CadastroUpdActivity activity = abrirPerfil();
        editar(activity, R.id.cadastro_upd_edit_celular, "11955554444");
        activity.findViewById(R.id.cadastro_upd_btn).performClick();
        // Changing the phone makes the save end in a confirmation dialog instead of finishing the
        // screen.
        aguardar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.msg_usuario_alterou_telefone), texto(dialog.findViewById(android.R.id.message)));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click starts ValidarActivity through the main looper, so the looper is
        // idled before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ValidarActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so only a stored false passes this check. A missing key
        // would fail it.
        assertFalse(prefs.getBoolean("TELEFONE_VALIDO", true));
        assertEquals("11955554444", cliente.get("Celular").getAsString());
        assertFalse(cliente.get("TelefoneValido").getAsBoolean());
        // Saving the new phone also gave the record a CodigoSMS entry and marked it unvalidated.
        assertTrue(cliente.has("CodigoSMS"));
    }

    @Test
    public void anInvalidCpfIsRefusedBeforeSending() throws Exception {
        JsonObject cliente = Conta.entrar(104);
        CadastroUpdActivity activity = abrirPerfil();
        editar(activity, R.id.cadastro_upd_edit_nome, "Outro Nome");
        // The document number here must be rejected by the screen's own check.
        editar(activity, R.id.cadastro_upd_edit_documento, "52998224700");
        activity.findViewById(R.id.cadastro_upd_btn).performClick();

        TextInputLayout documento = activity.findViewById(R.id.cadastro_upd_textInput_documento);
        assertEquals(activity.getString(R.string.msg_cadastro_documento_invalido), documento.getError().toString());
        assertFalse(activity.isFinishing());
        // The name was edited too, yet the record still holds the old name. This shows the check
        // stops the save before anything is sent.
        assertEquals("Maria Silva", cliente.get("ClienteNome").getAsString());
    }

    @Test
    public void aCameraPhotoIsCroppedFaceCheckedUploadedAndTheHeaderUpdated() throws Exception {
        JsonObject cliente = Conta.entrar(105);
        // Turns on the face check for photos, and it is removed at the end of the test.
        prefs.edit().putBoolean("EXIGE_SELFIE", true).commit();
        // With both permissions granted, tapping the photo goes straight to the camera request
        // with no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        CadastroUpdActivity activity = abrirPerfil();
        ImageView foto = activity.findViewById(R.id.perfil_img);
        List<String> avisos = escutar("ACTION_ATUALIZAR_USUARIO");

        // a blank picture shows no face: refused, the old picture back, nothing sent
        Drawable antiga = foto.getDrawable();
        fotografarERecortar(activity, foto, false);
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.msg_cadastro_foto_rosto_invalido), ShadowToast.getTextOfLatestToast());
        assertSame(antiga, foto.getDrawable());
        // An empty Foto shows the refused picture was never uploaded.
        assertEquals("", cliente.get("Foto").getAsString());

        ShadowToast.reset();
        fotografarERecortar(activity, foto, true);
        // The broadcast arrives only once the accepted picture has been processed, so it marks the
        // end of the upload.
        aguardar(() -> !avisos.isEmpty());
        assertEquals(activity.getString(R.string.msg_cadastro_upd_foto_processando_ok), ShadowToast.getTextOfLatestToast());
        assertNotSame(antiga, foto.getDrawable());
        assertTrue(cliente.get("Foto").getAsString().startsWith("http://127.0.0.1:8089/arquivos/cliente-105-"));
        // The record's new photo address names this client, and the same value is stored in FOTO.
        assertEquals(cliente.get("Foto").getAsString(), prefs.getString("FOTO", null));
        prefs.edit().remove("EXIGE_SELFIE").commit();
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedTheRightOneChangesIt() throws Exception {
        JsonObject cliente = Conta.entrar(106);
        AlterarSenhaActivity activity = Robolectric.buildActivity(AlterarSenhaActivity.class, new Intent(context, AlterarSenhaActivity.class))
                .setup().get();
        editar(activity, R.id.alterar_senha_edit_atual, "errada");
        editar(activity, R.id.alterar_senha_edit_nova, "nova123");
        editar(activity, R.id.alterar_senha_edit_confirmar, "nova123");
        activity.findViewById(R.id.alterar_senha_btn).performClick();
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A senha atual não confere.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The refused attempt left the stored password as it was.
        assertEquals("senha123", cliente.get("Senha").getAsString());

        // Only the current password is corrected. The new and confirmation fields keep "nova123"
        // from the first attempt.
        editar(activity, R.id.alterar_senha_edit_atual, "senha123");
        activity.findViewById(R.id.alterar_senha_btn).performClick();
        aguardar(activity::isFinishing);
        assertEquals("Senha alterada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("nova123", cliente.get("Senha").getAsString());
    }

    /** Taps the photo, "takes" a picture (a face-like pattern or a blank one) into the camera's file and crops it. */
    private void fotografarERecortar(CadastroUpdActivity activity, ImageView foto, boolean rosto) throws Exception {
        foto.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // Tapping the photo must start a camera capture for result. The output Uri it carries is
        // where the picture is written.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Without a face, the picture is a plain 800x600 skin-toned fill. With rosto, 40-pixel
        // dark squares are painted where (x/40 + y/40) is even: x 0..39, y 0..39 gives 0 (dark),
        // and x 40..79 on those rows gives 1 (left light), which makes a checkerboard.
        Bitmap imagem = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        imagem.eraseColor(Color.rgb(200, 170, 150));
        for (int y = 0; rosto && y < 600; y++) {
            for (int x = 0; x < 800; x++) if ((x / 40 + y / 40) % 2 == 0) imagem.setPixel(x, y, Color.rgb(60, 40, 30));
        }
        // Writes the JPEG into the Uri given as EXTRA_OUTPUT, as a camera app would. This is why
        // the result below can carry no data intent.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            imagem.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult recorte = shadowOf(activity).getNextStartedActivityForResult();
        // The crop request that follows the camera result is built as a real CropImageActivity.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, recorte.intent).setup().get();
        ViewGroup tela = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the second child of the crop layout's root, the control that confirms the crop.
        // This relies on that layout's child order. Its result is then handed back to the profile
        // screen.
        tela.getChildAt(1).performClick();
        shadowOf(activity).receiveResult(recorte.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /**
     * Returns a list that fills as matching local broadcasts arrive, so callers can wait on it or
     * count entries after an action.
     */
    private List<String> escutar(String action) {
        List<String> recebidos = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                recebidos.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return recebidos;
    }

    private static void editar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    private static String texto(Activity activity, int id) {
        return texto(activity.findViewById(id));
    }

    private static String texto(TextView view) {
        return view.getText().toString();
    }
}
