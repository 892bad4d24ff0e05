/*
 * A tap on the photo or its button first checks camera and cropper permissions. It then either
 * captures a camera image and crops it, or opens the cropper's own picker. The cropped image is
 * shown in imgPerfil and passed to updateImagem. When selfies are required, updateImagem first
 * runs ML Kit face detection on the shown bitmap and calls itself again to upload; otherwise it
 * posts the image as Base64 to Cliente/GravarAlterarFoto. A rejected face or a failed upload
 * restores the image saved in oldImage.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.canhub.cropper.CropImage;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile photo a client without one must send before logging in when FOTO_CLIENTE_OBRIGATORIO
 * (Cliente.loginOuContinuarCadastro). Same picking as CadastroUpdActivity: camera (selfie, checked
 * for a face) when EXIGE_SELFIE, else the cropper's picker; once uploaded the client is logged in.
 */
public class CadastroFotoActivity extends BaseActivity {

    private static final String TAG = CadastroFotoActivity.class.getSimpleName();
    /**
     * Request code for the camera capture. The cropper replies with its own
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE, and onActivityResult tells the two apart by these codes.
     */
    private static final int REQUEST_CAMERA = 1;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressDialog progressDialog;

    private Cliente cliente;
    /**
     * Read once in onCreate from the stored EXIGE_SELFIE flag, defaulting to
     * ClUber.Defaults.EXIGE_SELFIE. It picks the message shown, the capture path and whether a
     * face check runs.
     */
    private boolean flagExigeSelfie;
    /**
     * Where the camera writes its capture. It is set just before the camera launches and read by
     * startCropImage(true).
     */
    private Uri imageUri;
    /**
     * The image shown before a new pick, restored when the face check or the upload fails.
     */
    private Drawable oldImage;

    private ImageView imgPerfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_foto);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        flagExigeSelfie = sharedPreferences.getBoolean("EXIGE_SELFIE", ClUber.Defaults.EXIGE_SELFIE);
        // The client comes from the intent extra. Its name is shown, and its ID goes into the
        // upload URL.
        cliente = (Cliente) getIntent().getSerializableExtra(Cliente.EXTRA_KEY);

        imgPerfil = findViewById(R.id.cadastro_foto_img);
        ((TextView) findViewById(R.id.cadastro_foto_text_nome)).setText(cliente.getClienteNome());
        ((TextView) findViewById(R.id.cadastro_foto_text_msg)).setText(flagExigeSelfie ? R.string.cadastro_foto_msg_selfie : R.string.cadastro_foto_msg);

        imgPerfil.setOnClickListener(imgPerfilClickListener);
        findViewById(R.id.cadastro_foto_btn).setOnClickListener(imgPerfilClickListener);
        findViewById(R.id.cadastro_foto_btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cliente.logout(activity, null);
            }
        });
    }

    private View.OnClickListener imgPerfilClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts the pick only once permissions are in place. Otherwise the pick resumes from
            // onRequestPermissionsResult after they are granted.
            if (PermissionUtil.validateCameraAndImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private void selectImagem() {
        // Saved before anything changes the view, so a rejected or failed photo can be undone.
        oldImage = imgPerfil.getDrawable();
        if (flagExigeSelfie) {
            // If the capture URI or camera intent cannot be built, the picker is used instead. The
            // selfie flag is still set, so the cropped pick is still face-checked.
            try {
                imageUri = FotoUtil.getCaptureImageOutputUri(activity);
                startActivityForResult(FotoUtil.getCameraIntent(activity, imageUri), REQUEST_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                startCropImage(false);
            }
        } else {
            startCropImage(false);
        }
    }

    private void startCropImage(boolean isCamera) {
        // true crops the camera file at imageUri. false lets the cropper ask for the source
        // itself.
        CropImage.ActivityBuilder cropImage = isCamera ? CropImage.activity(imageUri) : CropImage.activity();
        // The aspect ratio is fixed and the result is capped at IMAGE_MAX_WIDTH by
        // IMAGE_MAX_HEIGHT.
        cropImage.setRequestedSize(Constantes.IMAGE_MAX_WIDTH, Constantes.IMAGE_MAX_HEIGHT).setFixAspectRatio(true).start(activity);
    }

    /**
     * With selfies required the first call (faceValidate false) only checks for a face; faceCheck
     * calls back with true to upload.
     */
    private void updateImagem(Uri uri, boolean faceValidate) {
        // Opens the dialog only if none is showing, so the second call from faceCheck keeps the
        // dialog opened by the first.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_foto_processando), true, false);

        if (flagExigeSelfie && !faceValidate) {
            faceCheck(uri);
        } else {
            // The client ID travels in the query string, while the image goes in the form
            // parameters.
            String url = getString(R.string.server_url_webservices) + "Cliente/GravarAlterarFoto?clienteID=" + cliente.getClienteID();
            Map<String, String> params = new HashMap<>();
            // The file at uri is read and Base64-encoded. The file name sent is only the
            // extension.
            params.put("Arquivo", FotoUtil.getBase64StringFromUriFile(activity, uri));
            params.put("NomeArquivo", ".jpg");
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, updateImagemVolleyCallback, "USUARIO_ALTERAR_FOTO");
        }
    }

    private void faceCheck(final Uri uri) {
        // Detection runs on the bitmap currently shown in imgPerfil, not on the uri, with no
        // rotation applied.
        InputImage image = InputImage.fromBitmap(((BitmapDrawable) imgPerfil.getDrawable()).getBitmap(), 0);
        FaceDetector detector = FaceDetection.getClient();
        detector.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        // The detector is closed in both outcomes once its single image is done.
                        detector.close();
                        // When no face is found, nothing is uploaded, the dialog closes and the
                        // earlier image returns.
                        if (faces.isEmpty()) {
                            if (progressDialog != null) progressDialog.dismiss();
                            Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                            imgPerfil.setImageDrawable(oldImage);
                        } else {
                            // A found face re-enters updateImagem with faceValidate true, which
                            // now takes the upload branch.
                            updateImagem(uri, true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.e(TAG, e.getMessage());
                        detector.close();
                        if (progressDialog != null) progressDialog.dismiss();
                        // A detection failure is handled the same way as a missing face.
                        Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                        imgPerfil.setImageDrawable(oldImage);
                    }
                });
    }

    private VolleyCallback updateImagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();
            String foto = jsonObject.getString("Foto");
            // login stores the client as he came (no photo), so the new photo is stored after it.
            cliente.login(activity);
            sharedPreferences.edit().putString("FOTO", foto).commit();
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();
            // A failed upload restores the previous image, so the view does not keep showing the
            // photo that was not saved.
            imgPerfil.setImageDrawable(oldImage);
            String message = errorMessage.getMessage();
            if (message.isEmpty()) message = getString(R.string.msg_cadastro_upd_foto_processando_erro_default);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels the pending upload by tag and closes any dialog left open.
        VolleyController.getInstance(getApplicationContext()).cancelRequest("USUARIO_ALTERAR_FOTO");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture goes on to cropping. A cancelled capture leaves the view as it
        // was.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) startCropImage(true);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before the result code is checked, because the error branch logs
            // its error.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // faceCheck reads the bitmap from imgPerfil, so the crop is shown first.
                imgPerfil.setImageURI(result.getUri());
                updateImagem(result.getUri(), false);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cancelled crop matches neither branch and changes nothing.
                LogUtil.e(TAG, "Cropping failed: " + result.getError());
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass call above.
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                selectImagem();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_permissao_cadastro_foto_aceitar, Toast.LENGTH_LONG).show();
            }
        }
    }
}
