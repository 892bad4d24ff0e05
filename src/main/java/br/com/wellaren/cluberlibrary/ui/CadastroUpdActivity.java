/*
 * Lets the signed-in client edit their profile, address and photo, all loaded from and saved to
 * the web service. Loading is a chain in which each success starts the next request: genders, then
 * states, then the client, then that client's state's cities. This order fills the pick lists
 * before the saved selections are applied. Saving validates the form and sends a PUT with the
 * address JSON embedded as a string parameter; the reply updates shared preferences and may send
 * the user to phone or email validation. A new photo goes through camera or picker, cropping, an
 * optional face check, and a base64 upload. In Brazil a typed CEP triggers an address lookup that
 * fills the street, district, state and city. All steps share one progressDialog field.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.Endereco;
import br.com.wellaren.cluberlibrary.classe.Estado;
import br.com.wellaren.cluberlibrary.classe.GeneroUsuario;
import br.com.wellaren.cluberlibrary.interfaces.TextFinishCallback;
import br.com.wellaren.cluberlibrary.location.CepWebApi;
import br.com.wellaren.cluberlibrary.location.CepWebApiRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.JsonUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.ValidationUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.canhub.cropper.CropImage;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class CadastroUpdActivity extends BaseActivity {

    /**
     * Tag passed to LogUtil so log lines from this screen can be told apart.
     */
    private static String TAG = CadastroUpdActivity.class.getSimpleName();
    /**
     * Request code for the camera capture, used by onActivityResult to tell that result apart from
     * the crop result.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * App preferences, shared by the load, save and photo flows for the user id and the cached
     * profile values.
     */
    private SharedPreferences sharedPreferences;
    private Activity activity;
    /**
     * Single progress dialog shared by every request; callbacks dismiss it and
     * listarCidades/updateImagem reuse it when it is already showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Client id read from preference USUARIO_ID (0 when absent) and used in the client lookup and
     * photo upload URLs.
     */
    private long usuarioId;
    /**
     * When true, the photo must come from the camera and pass faceCheck before it is uploaded.
     */
    private boolean flagExigeSelfie;
    /**
     * Output file for the camera capture, kept between selectImagem and onActivityResult so the
     * cropper can open the same file.
     */
    private Uri imageUri;
    /**
     * Picture shown before the user picked a new one, put back when the face check rejects the new
     * image.
     */
    private Drawable oldImage;

    private ScrollView layoutScroll;
    private ImageView imgPerfil, imgPerfilEdit;
    private TextView textPerfilNome, textPerfilEmail;
    private TextInputLayout textInputNome, textInputEmail, textInputDocumento, textInputGenero, textInputLogradouro, textInputNumero, textInputBairro, textInputCep, textInputCidade, textInputEstado;
    private EditText editNome, editEmail;
    private EditText editDocumento, editCelular;
    private ClickToSelectEditText<GeneroUsuario> editGenero;
    private EditText editLogradouro, editNumero, editComplemento, editBairro, editCep;
    private ClickToSelectEditText<Cidade> editCidade;
    private ClickToSelectEditText<Estado> editEstado;
    private Button btnCadastro;
    private View viewSeparador;
    /**
     * Kept in a field so usuarioVolleyCallback can detach it while filling the CEP and attach it
     * again afterwards.
     */
    private TextWatcher cepTextWatcher;

    //DADOS
    private Long enderecoId;

    /**
     * Builds the screen, binds widgets and listeners, installs the input masks, then starts the
     * load chain. usuarioId must be set before carregarDados because consultarUsuario builds its
     * URL from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_upd);

        setupErrorView(R.id.error_view, R.id.view_data);

        this.activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Falls back to the library default when the preference has never been written.
        flagExigeSelfie = sharedPreferences.getBoolean("EXIGE_SELFIE", ClUber.Defaults.EXIGE_SELFIE);

        //WIDGETS
        layoutScroll = findViewById(R.id.solicitacao_confirma_pagamento_scroll);
        imgPerfil = findViewById(R.id.perfil_img);
        imgPerfilEdit = findViewById(R.id.perfil_img_edit);
        textPerfilNome = findViewById(R.id.perfil_text_nome);
        textPerfilEmail = findViewById(R.id.perfil_text_email);
        textInputNome = findViewById(R.id.cadastro_upd_textInput_nome);
        textInputEmail = findViewById(R.id.cadastro_upd_textInput_email);
        textInputDocumento = findViewById(R.id.cadastro_upd_textInput_documento);
        textInputGenero = findViewById(R.id.cadastro_upd_textInput_genero);
        textInputLogradouro = findViewById(R.id.cadastro_upd_textInput_logradouro);
        textInputNumero = findViewById(R.id.cadastro_upd_textInput_numero);
        textInputBairro = findViewById(R.id.cadastro_upd_textInput_bairro);
        textInputCep = findViewById(R.id.cadastro_upd_textInput_cep);
        textInputCidade = findViewById(R.id.cadastro_upd_textInput_cidade);
        textInputEstado = findViewById(R.id.cadastro_upd_textInput_estado);
        editNome = findViewById(R.id.cadastro_upd_edit_nome);
        editEmail = findViewById(R.id.cadastro_upd_edit_email);
        editDocumento = findViewById(R.id.cadastro_upd_edit_documento);
        editCelular = findViewById(R.id.cadastro_upd_edit_celular);
        editGenero = findViewById(R.id.cadastro_upd_edit_genero);
        editLogradouro = findViewById(R.id.cadastro_upd_edit_logradouro);
        editNumero = findViewById(R.id.cadastro_upd_edit_numero);
        editComplemento = findViewById(R.id.cadastro_upd_edit_complemento);
        editBairro = findViewById(R.id.cadastro_upd_edit_bairro);
        editCep = findViewById(R.id.cadastro_upd_edit_cep);
        editCidade = findViewById(R.id.cadastro_upd_edit_cidade);
        editEstado = findViewById(R.id.cadastro_upd_edit_estado);
        btnCadastro = findViewById(R.id.cadastro_upd_btn);
        viewSeparador = findViewById(R.id.cadastro_upd_view_separador);

        //EVENTS
        imgPerfil.setOnClickListener(imgPerfilClickListener);
        imgPerfilEdit.setOnClickListener(imgPerfilClickListener);
        editEstado.setOnItemSelectedListener(estadoItemSelectedListener);
        btnCadastro.setOnClickListener(btnClickListener);

        //INIT
        editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));

        // BRASIL
        if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
            editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento));
            editDocumento.setInputType(InputType.TYPE_CLASS_NUMBER);
            cepTextWatcher = MaskUtil.insert(MaskUtil.MaskType.CEP, editCep, cepWatcherCallback);
            editCep.addTextChangedListener(cepTextWatcher);
        } else {
            editDocumento.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        // Default 0 when the id is missing; the value then goes unchanged into the request URLs.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        prepararViews();
        carregarDados();
    }

    private void prepararViews() {
        // A positive fixed gender id hides the gender field; btnClickListener then sends that id
        // instead of any selection.
        if(ClUber.Defaults.GENERO_ID_FIXO > 0) {
            textInputGenero.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener imgPerfilClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the picker only when PermissionUtil reports the permissions as available;
            // otherwise onRequestPermissionsResult calls selectImagem once they are granted.
            if (PermissionUtil.validateCameraAndImageCropper(activity)) {
                selectImagem();
            }
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // validar marks every failing field at once, and the request is sent only when all
            // checks pass. The dialog is not cancelable, so the user cannot dismiss it while the
            // PUT is in flight.
            if (validar()) {
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_processando), true, false);

                String nome = editNome.getText().toString().trim();
                String email = editEmail.getText().toString().trim();
                // Document, phone and CEP go through MaskUtil.unmask so the characters added by
                // the mask watchers are not sent.
                String documento = MaskUtil.unmask(editDocumento.getText().toString());
                String celular = MaskUtil.unmask(editCelular.getText().toString());
                Long generoUsuarioId = (editGenero.getSelectedItem() == null) ? null : editGenero.getSelectedItem().getId();
                // The fixed gender id, when configured, replaces whatever is selected in the
                // hidden field.
                if(ClUber.Defaults.GENERO_ID_FIXO > 0) generoUsuarioId = ClUber.Defaults.GENERO_ID_FIXO;
                String logradouro = editLogradouro.getText().toString().trim();
                String numero = editNumero.getText().toString().trim();
                String complemento = editComplemento.getText().toString().trim();
                String bairro = editBairro.getText().toString().trim();
                String cep = MaskUtil.unmask(editCep.getText().toString());
                Long cidadeId = (editCidade.getSelectedItem() == null) ? null : editCidade.getSelectedItem().getId();
                Long estadoId = (editEstado.getSelectedItem() == null) ? null : editEstado.getSelectedItem().getId();

                //ENDEREÇO
                JSONObject jsonEndereco = new JSONObject();
                try {
                    // enderecoId is null when the client had no saved address, so the server
                    // receives no existing address id in that case.
                    jsonEndereco.put("ClienteID", String.valueOf(usuarioId));
                    jsonEndereco.put("EnderecoID", JsonUtil.getObjectFromNullable(enderecoId));
                    jsonEndereco.put("Logradouro", logradouro);
                    jsonEndereco.put("Numero", numero);
                    jsonEndereco.put("Complemento", complemento);
                    jsonEndereco.put("Bairro", bairro);
                    jsonEndereco.put("CEP", cep);
                    jsonEndereco.put("CidadeID", JsonUtil.getObjectFromNullable(cidadeId));
                    jsonEndereco.put("EstadoID", JsonUtil.getObjectFromNullable(estadoId));
                    LogUtil.e(TAG, jsonEndereco.toString());
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }

                // Re-reads the id from preferences for the URL and ClienteID, rather than using
                // the field set in onCreate.
                long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
                String url = getString(R.string.server_url_webservices) + "Cliente/PutClienteEndereco?id=" + usuarioId;
                Map<String, String> params = new HashMap<>();
                params.put("ClienteID", String.valueOf(usuarioId));
                params.put("ClienteNome", nome);
                params.put("Email", email);
                params.put("CPFouCNPJ", documento);
                params.put("Celular", celular);
                params.put("GeneroUsuarioID", JsonUtil.getStringFromNullable(generoUsuarioId));
                params.put("Endereco", jsonEndereco.toString());
                // The USUARIO_ALTERAR tag lets onPause_onDestroy cancel this request if the screen
                // goes away.
                VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, params, cadastroUpdVolleyCallback, "USUARIO_ALTERAR");
            }
        }
    };

    private TextFinishCallback cepWatcherCallback = new TextFinishCallback() {
        @Override
        public void onFinish(EditText editText) {
            limparErros();
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cep), true, true, null);
            CepWebApiRequest.getInstance(activity).requestEndereco(MaskUtil.unmask(editCep.getText().toString()), cepWebApiCallback, null);
        }
    };

    private ClickToSelectEditText.OnItemSelectedListener<Estado> estadoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Estado>() {
        @Override
        public void onItemSelectedListener(Estado item, int selectedIndex) {
            // Clears the city list and selection first, so a city from the previous state cannot
            // stay selected. It then loads the new state's cities with id 0 and no name, so no
            // city is selected automatically.
            editCidade.setItems(null);
            editCidade.setSelectedItem(null);
            if (item != null) listarCidades(item.getEstadoID(), 0, null);
        }
    };

    ////VOLLEY CALLBACK
    //CADASTRO
    private VolleyCallback cadastroUpdVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();

            Cliente cliente = new Gson().fromJson(jsonObject.getString("Cliente"), Cliente.class);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("NOME", cliente.getClienteNome());
            editor.putString("EMAIL", cliente.getEmail());
            editor.putString("TELEFONE", cliente.getCelular());
            editor.putBoolean("TELEFONE_VALIDO", cliente.isTelefoneValido());
            editor.putFloat("NOTA_MEDIA", (float) cliente.getNotaMedia());
            editor.commit();

            // The phone check comes first: if both phone and email are unconfirmed, only the phone
            // validation is shown. The intent flags clear the task, so this screen and its back
            // stack are gone afterwards.
            if (!cliente.isTelefoneValido()) {
                //PIN
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.msg_usuario_alterou_telefone)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(activity, ValidarActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
                return;
            } else if (!cliente.isEmailValido()) {
                //PIN
                editor.putBoolean("EMAIL_VALIDO", false); // VOLTA A SETTING PARA FALSE
                editor.commit();
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.msg_usuario_alterou_email)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(activity, ValidarEmailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
                return;
            }

            // Reached only when both phone and email are confirmed; the broadcast refreshes the
            // navigation header before the screen closes.
            Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_ok, Toast.LENGTH_LONG).show();
            atualizarNavigationMenu();
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            // An empty server message falls back to the generic save-error text.
            String message = errorMessage.getMessage();
            if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_erro_default);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    //ITENS
    private VolleyCallback generosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            //GENEROS
            JSONArray generos = jsonObject.getJSONArray("GeneroUsuario");
            Type generoType = new TypeToken<ArrayList<GeneroUsuario>>() {
            }.getType();
            List<GeneroUsuario> listaGeneros = new Gson().fromJson(generos.toString(), generoType);
            editGenero.setItems(listaGeneros);
            listarEstados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "generosVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage();
            if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_itens_erro_default);
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };
    /**
     * Second step of the load chain: fills the state list, then fetches the client. A failure
     * shows the same retry view as the gender step.
     */
    private VolleyCallback estadosVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            //ESTADOS
            JSONArray estados = jsonObject.getJSONArray("Estado");
            Type estadoType = new TypeToken<ArrayList<Estado>>() {
            }.getType();
            List<Estado> listaEstados = new Gson().fromJson(estados.toString(), estadoType);
            editEstado.setItems(listaEstados);
            // The client is fetched only after the states are in place, so usuarioVolleyCallback
            // can select the saved state by id.
            consultarUsuario();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "estadosVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage();
            if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_itens_erro_default);
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };
    /**
     * Handles every city list request. The params map is the one listarCidades built, carrying
     * cidadeID and cidadeDesc, which decide what gets selected. The dialog is dismissed here
     * because this is the last request both in the load chain and in the CEP lookup.
     */
    private VolleyCallbackParams cidadesVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> params) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();
            //CIDADES
            JSONArray cidades = jsonObject.getJSONArray("Cidade");
            Type cidadeType = new TypeToken<ArrayList<Cidade>>() {
            }.getType();
            List<Cidade> listaCidades = new Gson().fromJson(cidades.toString(), cidadeType);
            editCidade.setItems(listaCidades);

            //CIDADE ID/DESC
            long cidadeId = (long) params.get("cidadeID");
            String cidadeDesc = (String) params.get("cidadeDesc");

            // A saved id wins over a name. The load path passes the client's city id; the CEP path
            // passes 0 plus the city name from the lookup; a state change passes 0 and null, so
            // nothing is selected. For a CEP whose lookup returns a city name, the first list
            // entry equal to it under AppUtil.equalsIgnoreCaseAndSpecial is selected.
            if (cidadeId > 0) {
                editCidade.setSelectedItem(cidadeId);
            } else if (!TextUtils.isEmpty(cidadeDesc)) {
                for (Cidade cidade : editCidade.getItems()) {
                    if (cidade != null && AppUtil.equalsIgnoreCaseAndSpecial(cidade.getCidadeDesc(), cidadeDesc)) {
                        editCidade.setSelectedItem(cidade);
                        break;
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "cidadesVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            // A positive id means the failure happened during the initial load, so the error view
            // with retry is shown via estadosVolleyCallback. Otherwise, after a state change or
            // CEP lookup, only a toast is shown and the form stays usable.
            long cidadeId = (long) params.get("cidadeID");
            if (cidadeId > 0) {
                estadosVolleyCallback.onError(errorMessage);
            } else {
                String message = errorMessage.getMessage();
                if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_cidade_erro_default);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    };
    //USUARIO
    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {

            Cliente cliente = new Gson().fromJson(jsonObject.getString("Cliente"), Cliente.class);

            //PERFIL
            if (!TextUtils.isEmpty(cliente.getFoto())) {
                // Glide loads the remote photo into the profile image only when the client has
                // one; otherwise the layout's image stays.
                Glide.with(activity)
                        .load(cliente.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPerfil);
            }
            textPerfilNome.setText(cliente.getClienteNome());
            textPerfilEmail.setText(cliente.getEmail());

            //CLIENTE
            editNome.setText(cliente.getClienteNome());
            editEmail.setText(cliente.getEmail());
            // Server values are re-masked before display so they look like values typed through
            // the mask watchers.
            editDocumento.setText(MaskUtil.maskDocument(cliente.getCPFouCNPJ()));
            editCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, cliente.getCelular()));
            // Selecting by id relies on the gender list filled by the first step of the chain.
            editGenero.setSelectedItem(cliente.getGeneroUsuarioID());

            // the CEP watcher is detached while the fields are filled, so it does not trigger a lookup
            if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                editCep.removeTextChangedListener(cepTextWatcher);
            }

            //ENDERECO
            Endereco endereco = cliente.getEndereco();
            // enderecoId is remembered so the save sends the same address id; it stays null when
            // the client has no address.
            if (endereco != null) {
                enderecoId = endereco.getEnderecoID();
                editLogradouro.setText(endereco.getLogradouro());
                editNumero.setText(endereco.getNumero());
                editComplemento.setText(endereco.getComplemento());
                editBairro.setText(endereco.getBairro());
                if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                    // Only Brazilian CEPs are shown masked, matching the mask watcher installed in
                    // onCreate.
                    editCep.setText(MaskUtil.mask(MaskUtil.MaskType.CEP, endereco.getCEP()));
                }else{
                    editCep.setText(endereco.getCEP());
                }
                editEstado.setSelectedItem(endereco.getEstadoID());
            }

            // With no state selected (no address, or an id not in the list), the load ends here
            // and the dialog is closed. Otherwise listarCidades runs with the saved city id and
            // its callback closes the dialog.
            if (editEstado.getSelectedItem() == null) {
                if (progressDialog != null) progressDialog.dismiss();
            } else {
                listarCidades(endereco.getEstadoID(), endereco.getCidadeID(), null);
            }

            // Re-attaching after the fields are filled means only later user edits of the CEP
            // start a lookup.
            if (ClUber.Defaults.PAIS == Constantes.Tipos.PAIS_BRASIL) {
                editCep.addTextChangedListener(cepTextWatcher);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage();
            if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_usuario_erro_default);
            showErrorView(message, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };
    //IMAGEM
    private VolleyCallback updateImagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("FOTO", jsonObject.getString("Foto"));
            editor.commit();

            Toast.makeText(getApplicationContext(), R.string.msg_cadastro_upd_foto_processando_ok, Toast.LENGTH_LONG).show();
            atualizarNavigationMenu();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "updateImagemVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) progressDialog.dismiss();

            String message = errorMessage.getMessage();
            if(message.isEmpty()) message = getString(R.string.msg_cadastro_upd_foto_processando_erro_default);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };
    //CEP WEB API
    private CepWebApiRequest.CepWebApiCallback cepWebApiCallback = new CepWebApiRequest.CepWebApiCallback() {
        @Override
        public void onSuccess(CepWebApi cepWebApi, Map<String, Object> params) {
            LogUtil.d(TAG, "cepWebApiCallback: onSuccess: " + cepWebApi);
            // Skips the update when the activity reference is gone.
            if (activity == null) return;

            String logradouro = cepWebApi.getLogradouro();
            String bairro = cepWebApi.getBairro();
            String cidadeDesc = cepWebApi.getCidade();
            String estadoSiglaDesc = cepWebApi.getEstado();
            editLogradouro.setText(logradouro);
            editBairro.setText(bairro);

            // Old city and state are cleared first, so a stale selection does not remain when the
            // returned state matches nothing.
            editCidade.setSelectedItem(null);
            editEstado.setSelectedItem(null);
            editCidade.setItems(null);

            for (Estado estado : editEstado.getItems()) {
                // A state matches by abbreviation or full name, ignoring case. The dialog opened
                // by cepWatcherCallback is still showing, so listarCidades reuses it and
                // cidadesVolleyCallback closes it.
                if (estado != null && (estado.getSigla().equalsIgnoreCase(estadoSiglaDesc) || estado.getEstadoDesc().equalsIgnoreCase(estadoSiglaDesc))) {
                    editEstado.setSelectedItem(estado);
                    listarCidades(estado.getId(), 0, cidadeDesc);
                    break;
                }
            }

            // When no state matched, no city request was sent, so the dialog has to be closed
            // here.
            if (editEstado.getSelectedItem() == null && progressDialog != null)
                progressDialog.dismiss();

            // Focus goes to the street when the lookup returned none; otherwise it goes to the
            // number, the next field the user must type.
            if (logradouro.isEmpty()) editLogradouro.requestFocus();
            else editNumero.requestFocus();
        }

        @Override
        public void notFound() {
            LogUtil.d(TAG, "cepWebApiCallback: notFound");
            if (activity == null) return;
            if (progressDialog != null) progressDialog.dismiss();
            Toast.makeText(activity, R.string.msg_cadastro_upd_cep_erro_default, Toast.LENGTH_LONG).show();
        }
    };

    ////METODOS
    //VALIDAR
    private boolean validar() {
        // Clears old errors, then checks every rule without returning early, so all problems are
        // marked in one pass. It returns false if any check failed.
        limparErros();
        boolean valido = true;
        String nome = editNome.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        // The document is checked as typed, mask included, unlike the save path, which sends it
        // unmasked.
        String documento = editDocumento.getText().toString().trim();
        String logradouro = editLogradouro.getText().toString().trim();
        String numero = editNumero.getText().toString().trim();
        String complemento = editComplemento.getText().toString().trim();
        String bairro = editBairro.getText().toString().trim();
        String cep = MaskUtil.unmask(editCep.getText().toString());
        Long cidadeId = (editCidade.getSelectedItem() == null) ? null : editCidade.getSelectedItem().getId();
        Long estadoId = (editEstado.getSelectedItem() == null) ? null : editEstado.getSelectedItem().getId();

        //NOME
        if (nome.isEmpty()) {
            valido = false;
            textInputNome.setError(getString(R.string.msg_cadastro_nome_vazio));
        }

        //EMAIL
        if (email.isEmpty()) {
            valido = false;
            textInputEmail.setError(getString(R.string.msg_cadastro_email_vazio));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valido = false;
            textInputEmail.setError(getString(R.string.msg_cadastro_email_invalido));
        }

        //DOCUMENTO
        if (documento.isEmpty()) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_vazio));
        } else if (!ValidationUtil.isValidDocument(documento)) {
            valido = false;
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_invalido));
        }

        //ONLY IF address is not empty
        if (!logradouro.isEmpty() || !numero.isEmpty() || !complemento.isEmpty() || !bairro.isEmpty() || !cep.isEmpty() || cidadeId != null || estadoId != null) {
            if (logradouro.isEmpty()) {
                valido = false;
                textInputLogradouro.setError(getString(R.string.msg_cadastro_upd_logradouro_vazio));
            }

            if (numero.isEmpty()) {
                valido = false;
                textInputNumero.setError(getString(R.string.msg_cadastro_upd_numero_vazio));
            }

            if (bairro.isEmpty()) {
                valido = false;
                textInputBairro.setError(getString(R.string.msg_cadastro_upd_bairro_vazio));
            }

            if (cep.isEmpty()) {
                valido = false;
                textInputCep.setError(getString(R.string.msg_cadastro_upd_cep_vazio));
            }

            if (cidadeId == null) {
                valido = false;
                textInputCidade.setError(getString(R.string.msg_cadastro_upd_cidade_vazio));
            }

            if (estadoId == null) {
                valido = false;
                textInputEstado.setError(getString(R.string.msg_cadastro_upd_estado_vazio));
            }
        }

        return valido;
    }

    //LIMPAR ERROS
    private void limparErros() {
        // Each layout gets both a null error and disabled error mode, which also removes the space
        // Material reserves for the error text.
        textInputNome.setError(null);
        textInputNome.setErrorEnabled(false);
        textInputEmail.setError(null);
        textInputEmail.setErrorEnabled(false);
        textInputDocumento.setError(null);
        textInputDocumento.setErrorEnabled(false);
        textInputLogradouro.setError(null);
        textInputLogradouro.setErrorEnabled(false);
        textInputNumero.setError(null);
        textInputNumero.setErrorEnabled(false);
        textInputBairro.setError(null);
        textInputBairro.setErrorEnabled(false);
        textInputCep.setError(null);
        textInputCep.setErrorEnabled(false);
        textInputCidade.setError(null);
        textInputCidade.setErrorEnabled(false);
        textInputEstado.setError(null);
        textInputEstado.setErrorEnabled(false);
    }

    //CARREGAR DADOS
    private void carregarDados() {
        // Starts or restarts the load chain. It hides any error view and clears the header, then
        // opens a cancelable dialog; cancelling it during loading closes the screen.
        hideErrorView();
        textPerfilNome.setText("");
        textPerfilEmail.setText("");
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_usuario), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        listarGeneros();
    }

    //LISTAR GENEROS
    private void listarGeneros() {
        String url = getString(R.string.server_url_webservices) + "GeneroUsuario";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, generosVolleyCallback, "GENERO_LISTAR");
    }

    //LISTAR ESTADOS
    private void listarEstados() {
        String url = getString(R.string.server_url_webservices) + "Estado";
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, estadosVolleyCallback, "ESTADO_LISTAR");
    }

    //LISTAR CIDADES
    private void listarCidades(long estadoId, long cidadeId, final String cidadeDesc) {
        // Reuses a dialog that is already showing (load chain, CEP lookup); otherwise it opens a
        // non-cancelable one for a city reload after a state change.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_cidade_processando), true, false);
        String url = getString(R.string.server_url_webservices) + "Cidade/CidadePorEstado";
        Map<String, String> params = new HashMap<>();
        // estadoID is sent to the server; voParams is not sent but returned to
        // cidadesVolleyCallback to drive the selection.
        params.put("estadoID", String.valueOf(estadoId));
        Map<String, Object> voParams = new HashMap<>();
        voParams.put("cidadeID", cidadeId);
        voParams.put("cidadeDesc", cidadeDesc);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cidadesVolleyCallback, voParams, "CIDADE_LISTAR");
    }

    //CONSULTAR USUARIO
    private void consultarUsuario() {
        // The client id goes in the path; the reply is handled by usuarioVolleyCallback.
        String url = getString(R.string.server_url_webservices) + "Cliente/" + usuarioId;
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, usuarioVolleyCallback, "USUARIO_CONSULTAR");
    }

    //SELECIONAR IMAGEM
    private void selectImagem() {
        // Saves the current picture so a rejected selfie can be undone. When a selfie is required
        // it captures to a file URI and crops after onActivityResult; if the camera intent cannot
        // be built, it falls back to the plain cropper. Without the selfie rule it goes straight
        // to the cropper.
        oldImage = imgPerfil.getDrawable();
        if (flagExigeSelfie) {
            try {
                imageUri = FotoUtil.getCaptureImageOutputUri(activity);
                Intent intent = FotoUtil.getCameraIntent(activity, imageUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (Exception e) {
                e.printStackTrace();
                startCropImage(false);
            }
        } else {
            startCropImage(false);
        }
    }

    //IMAGEM
    private void startCropImage(boolean isCamera) {
        // With a camera capture the cropper opens imageUri; otherwise CropImage.activity() is
        // called with no source, so the cropper obtains the image itself. Both limit size to the
        // Constantes maxima and keep a fixed aspect ratio.
        if (isCamera) {
            CropImage.ActivityBuilder cropImage = CropImage.activity(imageUri);
            cropImage.setRequestedSize(Constantes.IMAGE_MAX_WIDTH, Constantes.IMAGE_MAX_HEIGHT).setFixAspectRatio(true)
                    .start(activity);
        } else {
            CropImage.ActivityBuilder cropImage = CropImage.activity();
            cropImage.setRequestedSize(Constantes.IMAGE_MAX_WIDTH, Constantes.IMAGE_MAX_HEIGHT).setFixAspectRatio(true)
                    .start(activity);
        }
    }

    /**
     *
     * @param uri
     * @param faceValidate : true se ja faz face check
     */
    private void updateImagem(Uri uri, boolean faceValidate) {
        // Runs in two passes when a selfie is required. The first call (faceValidate false) only
        // runs faceCheck, which calls back with true to upload. Without the selfie rule, the image
        // is uploaded on the first call. The same dialog spans both passes.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_cadastro_upd_foto_processando), true, false);

        if(flagExigeSelfie && !faceValidate){
            faceCheck(uri);
        }else {
            // The cropped file is sent base64-encoded in a POST, with the client id in the query
            // string.
            String arquivo = FotoUtil.getBase64StringFromUriFile(activity, uri);
            String url = getString(R.string.server_url_webservices) + "Cliente/GravarAlterarFoto?clienteID=" + usuarioId;
            Map<String, String> params = new HashMap<>();
            params.put("Arquivo", arquivo);
            params.put("NomeArquivo", ".jpg");
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, updateImagemVolleyCallback, "USUARIO_ALTERAR_FOTO");
        }
    }

    //ATUALIZAR NAVIGATION MENU
    private void atualizarNavigationMenu(){
        // Local broadcast that parts of the app listening for ACTION_ATUALIZAR_USUARIO use to
        // reload the user's name and photo.
        Intent intent = new Intent("ACTION_ATUALIZAR_USUARIO");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    ////FACE
    private void faceCheck(final Uri uri) {
        // Detection reads the bitmap now shown in imgPerfil, not the file. onActivityResult sets
        // imgPerfil to the cropped image before calling updateImagem, so this is the new picture,
        // passed with rotation 0.
        InputImage image = InputImage.fromBitmap(((BitmapDrawable) imgPerfil.getDrawable()).getBitmap() , 0);

        FaceDetector detector = FaceDetection.getClient();
        detector.process(image)
                .addOnSuccessListener(
                        new OnSuccessListener<List<Face>>() {
                            @Override
                            public void onSuccess(List<Face> faces) {
                                // The detector is closed on both success and failure, since each
                                // check creates a new client.
                                detector.close();
                                // Zero faces rejects the photo: the dialog closes and the old
                                // picture is restored. One or more faces triggers the upload pass.
                                if(faces.isEmpty()){
                                    if (progressDialog != null) progressDialog.dismiss();
                                    Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                                    imgPerfil.setImageDrawable(oldImage);
                                }else{
                                    updateImagem(uri, true);
                                }
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A detection failure is treated as a rejected face, with the same
                                // restore of the old picture.
                                LogUtil.e(TAG, e.getMessage());
                                detector.close();
                                if (progressDialog != null) progressDialog.dismiss();
                                Toast.makeText(activity, R.string.msg_cadastro_foto_rosto_invalido, Toast.LENGTH_LONG).show();
                                imgPerfil.setImageDrawable(oldImage);
                            }
                        });
    }

    ////ACTIVITY METHODS
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(getApplicationContext()).cancelRequest("GENERO_LISTAR", "ESTADO_LISTAR", "CIDADE_LISTAR", "USUARIO_CONSULTAR", "CEP_CONSULTAR", "USUARIO_ALTERAR_FOTO", "USUARIO_ALTERAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful capture opens the cropper on imageUri; a cancelled capture does nothing.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    startCropImage(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A successful crop shows the result at once and starts the upload. A crop error shows
            // a toast, and any other result, such as a cancel, is ignored.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                imgPerfil.setImageURI(result.getUri());
                updateImagem(result.getUri(), false);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                LogUtil.e(TAG, "Cropping failed: " + result.getError());
                Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Resumes the photo selection that imgPerfilClickListener could not start, once the
            // permissions are granted.
            case PermissionUtil.REQUEST_CODE:
                if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults)) {
                    selectImagem();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
