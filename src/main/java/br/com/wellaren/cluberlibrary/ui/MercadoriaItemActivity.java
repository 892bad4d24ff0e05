/*
 * Collects the data for one goods item of a destination, sends it to the web service and hands the
 * server's reply back to the calling screen. onCreate reads the intent extras, binds the views,
 * shows or hides the dimension, weight and fiscal-document fields from the vehicle grouping flags,
 * then fetches the category list. When the categories arrive, the selector is filled and either an
 * existing item is loaded into the form or the description field gets focus. The OK button
 * validates the form, builds form parameters and POSTs them. On success the parsed reply and the
 * original position go back through setResult before the activity finishes. Both requests share
 * one progress dialog, which each callback and the pause/destroy hook dismiss.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.CategoriaMercadoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaPesos;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;
import br.com.wellaren.cluberlibrary.view.NumericEditText;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MercadoriaItemActivity extends BaseActivity {

    /**
     * Prefix for the debug log lines written by both error callbacks.
     */
    private static final String TAG = MercadoriaItemActivity.class.getSimpleName();

    /**
     * Read from the incoming intent and copied unchanged into the result intent.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final int REQUEST_VOLUME = 1001;

    private Activity activity;

    /**
     * -1 when the caller did not pass EXTRA_POSITION.
     */
    private int position;
    /**
     * 0 when the extra is absent. It is always sent as DestinoID.
     */
    private long destinoId;
    /**
     * Null means a new item. Non-null means editing: MercadoriaID is added to the request and the
     * form is filled once categories load.
     */
    private MercadoriaCategoria objMercadoria;
    /**
     * Its three flags decide field visibility, focus order, which fields validar requires and
     * which values are read on submit. prepararViews dereferences it with no null check, so the
     * intent must carry it.
     */
    private AgrupamentoVeiculo objAgrupamentoVeiculo;

    /**
     * Holds whichever dialog was shown last, either for the category load or for the insert, so
     * every dismiss targets that one.
     */
    private ProgressDialog progressDialog;

    private TextInputLayout textInputDesc, textInputAltura, textInputComprimento, textInputLargura, textInputQtde, textInputPeso,
            textInputValor, textInputCategoria, textInputNf;
    private EditText editDesc, editAltura, editComprimento, editLargura, editQtde, editNf;
    private NumericEditText editPeso, editValor;
    private ClickToSelectEditText<CategoriaMercadoria> editCategoria;
    private Button btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mercadoria_item);

        activity = this;

        position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        destinoId = getIntent().getLongExtra("EXTRA_DESTINO_ID", 0);
        objMercadoria = (MercadoriaCategoria) getIntent().getSerializableExtra(MercadoriaCategoria.EXTRA_KEY);
        objAgrupamentoVeiculo = (AgrupamentoVeiculo) getIntent().getSerializableExtra(AgrupamentoVeiculo.EXTRA_KEY);

        textInputDesc = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_desc);
        textInputAltura = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_altura);
        textInputComprimento = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_comprimento);
        textInputLargura = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_largura);
        textInputQtde = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_qtde);
        textInputPeso = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_peso);
        textInputValor = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_valor);
        textInputCategoria = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_categoria);
        textInputNf = (TextInputLayout) findViewById(R.id.mercadoria_item_textInput_nf);

        editDesc = (EditText) findViewById(R.id.mercadoria_item_edit_desc);
        editAltura = (EditText) findViewById(R.id.mercadoria_item_edit_altura);
        editComprimento = (EditText) findViewById(R.id.mercadoria_item_edit_comprimento);
        editLargura = (EditText) findViewById(R.id.mercadoria_item_edit_largura);
        editQtde = (EditText) findViewById(R.id.mercadoria_item_edit_qtde);
        editPeso = (NumericEditText) findViewById(R.id.mercadoria_item_edit_peso);
        editValor = (NumericEditText) findViewById(R.id.mercadoria_item_edit_valor);
        // Unchecked generic cast. The selector's element type is fixed only by this declaration.
        editCategoria = (ClickToSelectEditText<CategoriaMercadoria>) findViewById(R.id.mercadoria_item_edit_categoria);
        editNf = (EditText) findViewById(R.id.mercadoria_item_edit_nf);

        btnOk = (Button) findViewById(R.id.mercadoria_item_btn);
        btnOk.setOnClickListener(btnOkClickListener);

        // Views are configured before the request starts. Filling the form waits for the category
        // callback, because selecting a category by ID needs the items to be set first.
        prepararViews(objAgrupamentoVeiculo);
        listarCategorias();
    }

    private void prepararViews(AgrupamentoVeiculo objAgrupamentoVeiculo) {
        // A single flag controls all three dimensions: they are shown or hidden together.
        int visibility = objAgrupamentoVeiculo.isInformaMedidas() ? View.VISIBLE : View.GONE;
        textInputAltura.setVisibility(visibility);
        textInputComprimento.setVisibility(visibility);
        textInputLargura.setVisibility(visibility);
        textInputPeso.setVisibility(objAgrupamentoVeiculo.isInformaPeso() ? View.VISIBLE : View.GONE);
        textInputNf.setVisibility(objAgrupamentoVeiculo.isInformaDocumentoFiscal() ? View.VISIBLE : View.GONE);

        // Rebuilds the forward focus chain so focus skips hidden fields. Example: measures off,
        // weight on gives description → weight. Measures on, weight off gives length → quantity.
        if (objAgrupamentoVeiculo.isInformaMedidas()) {
            editDesc.setNextFocusForwardId(R.id.mercadoria_item_edit_altura);
            editComprimento.setNextFocusForwardId(objAgrupamentoVeiculo.isInformaPeso() ?
                    R.id.mercadoria_item_edit_peso : R.id.mercadoria_item_edit_qtde);
        } else {
            editDesc.setNextFocusForwardId(objAgrupamentoVeiculo.isInformaPeso() ?
                    R.id.mercadoria_item_edit_peso : R.id.mercadoria_item_edit_qtde);
        }
    }

    /**
     * Called only from the category callback after setItems, so setSelectedItem can match the
     * stored category ID. Numbers are shown with String.valueOf, so a height of 0 appears as "0".
     */
    private void carregarDados(MercadoriaCategoria objMercadoria) {
        editDesc.setText(objMercadoria.getDescricao());
        editAltura.setText(String.valueOf(objMercadoria.getAltura()));
        editComprimento.setText(String.valueOf(objMercadoria.getComprimento()));
        editLargura.setText(String.valueOf(objMercadoria.getLargura()));
        editQtde.setText(String.valueOf(objMercadoria.getQuantidade()));
        editPeso.setNumericValue(objMercadoria.getPeso());
        editCategoria.setSelectedItem(objMercadoria.getCategoriaMercadoriaID());
        editValor.setNumericValue(objMercadoria.getValor());
        editNf.setText(objMercadoria.getDocumentoFiscal());
    }

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops on any missing required field. validar has already marked the fields and shown
            // a toast.
            if (!validar()) {
                return;
            }

            KeyboardUtils.hideKeyboard(activity);

            String descricao = editDesc.getText().toString().trim();
            // Not null here, because validar rejects a missing category.
            long categoria_id = editCategoria.getSelectedItem().getId();
            int qtde = Integer.parseInt(editQtde.getText().toString().trim());
            // Falls back to 0 when the numeric field holds no parseable value.
            double valor = editValor.getNumericValue(0d);

            // Hidden dimensions stay 0 and are still sent as "0".
            int altura = 0, comprimento = 0, largura = 0;
            if (objAgrupamentoVeiculo.isInformaMedidas()) {
                altura = Integer.parseInt(editAltura.getText().toString().trim());
                comprimento = Integer.parseInt(editComprimento.getText().toString().trim());
                largura = Integer.parseInt(editLargura.getText().toString().trim());
            }

            // When weight is not collected, this is sent as "0.0".
            double peso = 0f;
            if (objAgrupamentoVeiculo.isInformaPeso()) {
                peso = editPeso.getNumericValue();
            }

            // Stays null when no fiscal document is collected, so the map holds a null value for
            // DocumentoFiscal.
            String nf = null;
            if (objAgrupamentoVeiculo.isInformaDocumentoFiscal()) {
                nf = editNf.getText().toString().trim().toUpperCase();
            }

            String serverUrl = getString(R.string.server_url_webservices) + "Mercadoria/";
            Map<String, String> params = new HashMap<String, String>();
            // New items and edits go to the same POST endpoint. Only the presence of MercadoriaID
            // tells them apart.
            if (objMercadoria != null) {
                params.put("MercadoriaID", String.valueOf(objMercadoria.getMercadoriaID()));
            }
            params.put("DestinoID", String.valueOf(destinoId));
            params.put("CategoriaMercadoriaID", String.valueOf(categoria_id));
            params.put("Descricao", descricao);
            params.put("Altura", String.valueOf(altura));
            params.put("Comprimento", String.valueOf(comprimento));
            params.put("Largura", String.valueOf(largura));
            params.put("Quantidade", String.valueOf(qtde));
            params.put("Peso", String.valueOf(peso));
            params.put("Valor", String.valueOf(valor));
            params.put("DocumentoFiscal", nf);

            // Indeterminate and not cancelable by the user. Only the callbacks or the
            // pause/destroy hook close it.
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_mercadoria_item_ins_processando), true, false);

            // The tag lets onPause_onDestroy cancel this request.
            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.POST,
                    serverUrl,
                    params,
                    inserirMercadoriaVolleyCallback,
                    "MERCADORIA_INSERIR");
        }
    };

    /**
     * Checks every required field rather than stopping at the first gap, so all missing fields are
     * flagged together. The error text is a single space, which marks the field without a message.
     * The fiscal document is never required. Dimension and weight fields are checked only when
     * their flag is on.
     */
    private boolean validar() {
        limparErros();

        boolean valido = true;

        String descricao = editDesc.getText().toString().trim();
        String altura = editAltura.getText().toString().trim();
        String comprimento = editComprimento.getText().toString().trim();
        String largura = editLargura.getText().toString().trim();
        String qtde = editQtde.getText().toString().trim();
        String peso = editPeso.getText().toString().trim();
        String valor = editValor.getText().toString();
        // Null when nothing has been chosen in the selector.
        CategoriaMercadoria objCategoria = editCategoria.getSelectedItem();

        if (descricao.isEmpty()) {
            textInputDesc.setError(" ");
            valido = false;
        }

        if (objCategoria == null) {
            textInputCategoria.setError(" ");
            valido = false;
        }

        if (qtde.isEmpty()) {
            textInputQtde.setError(" ");
            valido = false;
        }

        if (valor.isEmpty()) {
            textInputValor.setError(" ");
            valido = false;
        }

        if (objAgrupamentoVeiculo.isInformaMedidas()) {
            if (altura.isEmpty()) {
                textInputAltura.setError(" ");
                valido = false;
            }

            if (comprimento.isEmpty()) {
                textInputComprimento.setError(" ");
                valido = false;
            }

            if (largura.isEmpty()) {
                textInputLargura.setError(" ");
                valido = false;
            }
        }

        if (objAgrupamentoVeiculo.isInformaPeso()) {
            if (peso.isEmpty()) {
                textInputPeso.setError(" ");
                valido = false;
            }
        }

        // One toast covers every failed field.
        if (!valido) {
            Toast.makeText(activity, R.string.mercadoria_item_vazio, Toast.LENGTH_LONG).show();
        }

        return valido;
    }

    /**
     * Disabling error display clears the marks from a previous attempt before validar re-checks.
     */
    private void limparErros() {
        textInputDesc.setErrorEnabled(false);
        textInputAltura.setErrorEnabled(false);
        textInputComprimento.setErrorEnabled(false);
        textInputLargura.setErrorEnabled(false);
        textInputQtde.setErrorEnabled(false);
        textInputPeso.setErrorEnabled(false);
        textInputValor.setErrorEnabled(false);
        textInputCategoria.setErrorEnabled(false);
        textInputNf.setErrorEnabled(false);
    }

    /**
     * Handles the category list response: it closes the dialog, fills the selector, then prepares
     * the form for editing or for new entry.
     */
    private VolleyCallback categoriasVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            JSONArray array = result.getJSONArray("CategoriaMercadoria");
            // The TypeToken keeps the generic element type so Gson builds CategoriaMercadoria
            // objects rather than raw maps.
            Type type = new TypeToken<ArrayList<CategoriaMercadoria>>() {
            }.getType();
            List<CategoriaMercadoria> objListCategoria = new Gson().fromJson(array.toString(), type);

            editCategoria.setItems(objListCategoria);

            // For an edit, the form is filled now that the selector can resolve the category ID.
            // For a new item, the keyboard opens on the description.
            if (objMercadoria != null) {
                carregarDados(objMercadoria);
            } else {
                editDesc.requestFocus();
                KeyboardUtils.showKeyboard(activity);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "categoriasVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = errorMessage.getMessage();
            // An empty server message is replaced with a local default text.
            if (message.isEmpty()) {
                message = getString(R.string.msg_mercadorias_categoria_erro_default);
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the insert/update response. Success closes the screen with RESULT_OK; failure keeps
     * it open.
     */
    private VolleyCallback inserirMercadoriaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The object arrives under "MercadoriaPesos" and is read with getString before Gson
            // parses it.
            String mercadoriaStr = result.getString("MercadoriaPesos");
            MercadoriaPesos objMercadoriaPesos = new Gson().fromJson(mercadoriaStr, MercadoriaPesos.class);

            Intent returnIntent = new Intent();
            // Returns the position received at start, paired with the server's parsed object.
            returnIntent.putExtra(EXTRA_POSITION, position);
            returnIntent.putExtra(MercadoriaPesos.EXTRA_KEY, objMercadoriaPesos);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "inserirMercadoriaVolleyCallback: onError: " + errorMessage);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty message is replaced by the default insert-error text.
            String message = errorMessage.getMessage();
            if (message.isEmpty()) {
                message = getString(R.string.msg_mercadoria_item_ins_erro_default);
            }

            // Uses a modal alert instead of a toast. The activity stays open with the form intact,
            // so the user can press OK again.
            AppUtil.showAlertDialogOK(activity, message);
        }
    };

    /**
     * Sends a GET with an empty parameter map. Its tag lets the request be cancelled later.
     */
    private void listarCategorias() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_mercadorias_categoria_processando), true, false);

        String serverUrl = getString(R.string.server_url_webservices) + "CategoriaMercadoria";
        Map<String, String> params = new HashMap<String, String>();
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                serverUrl,
                params,
                categoriasVolleyCallback,
                "CATEGORIA_MERCADORIA_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both tagged requests so no callback touches views after this point. The dialog
        // is closed because the callbacks that would dismiss it may no longer run.
        VolleyController.getInstance(activity).cancelRequest(
                "CATEGORIA_MERCADORIA_LISTAR",
                "MERCADORIA_INSERIR"
        );
        if (progressDialog != null) progressDialog.dismiss();
    }
}
