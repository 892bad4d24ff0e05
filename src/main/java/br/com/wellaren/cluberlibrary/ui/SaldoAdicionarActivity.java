/*
 * Lets the user whose ID is stored in preferences add balance: it fetches the list of top-up
 * amounts, gets a payment method from another screen and an amount from the list, and posts the
 * top-up after a confirmation dialog. onCreate loads the amounts through listarValores. The
 * payment button returns a FormaPagamentoAcerto through onActivityResult. The OK button checks
 * both choices in validar before recarga sends them. A successful top-up reply either opens
 * PixActivity with the decoded Pix data or shows the server message and sets RESULT_OK; a failed
 * reply may instead open a card screen, and success there repeats recarga. The chosen payment
 * method and amount survive recreation through onSaveInstanceState.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ValorRecargaAdapter;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.ValorRecarga;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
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

import tr.xip.errorview.ErrorView;

public class SaldoAdicionarActivity extends BaseActivity {

    private static final String TAG = SaldoAdicionarActivity.class.getSimpleName();

    /**
     * Request codes that let onActivityResult tell the payment-method screen's result from the
     * card screen's result.
     */
    private static final int REQUEST_TIPO_PAGAMENTO = 1003;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1004;

    /**
     * Set to this in onCreate and cleared in onPause_onDestroy; the callbacks check it before
     * touching dialogs, the list or starting screens.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private Button btnFormaPagamento, btnOk;

    /**
     * Payment method returned by FormaPagamentoAcertoActivity; it stays null until one is chosen,
     * and validar rejects that.
     */
    private FormaPagamentoAcerto objFormaPagamento;
    /**
     * Amount copied from the adapter's selection when OK is pressed; recarga reads it from here,
     * so a repeated recarga after the card screen sends the same amount.
     */
    private ValorRecarga objValorRecarga;

    private ValorRecargaAdapter adapter;
    private ProgressDialog progressDialog;

    private View.OnClickListener btnFormaPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, FormaPagamentoAcertoActivity.class);
            // EXTRA_PARCERIA is passed as true to the payment-method screen; its result comes back
            // in onActivityResult under REQUEST_TIPO_PAGAMENTO.
            intent.putExtra("EXTRA_PARCERIA", true);
            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // The selection is fixed at this point, so the amount shown in the dialog is the
                // one recarga sends.
                objValorRecarga = adapter.getSelectedItem();

                // The credit value is first formatted with the currency string through
                // R.string.valor, and that text is then placed into the confirmation message.
                String msg = getString(R.string.msg_dialog_saldo_adicionar_recarga,
                        getString(R.string.valor, getString(R.string.moeda), objValorRecarga.getValorCredito()));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg)
                        .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Only the positive button sends the request; cancel leaves both
                                // choices as they are.
                                recarga();
                            }
                        }).setNegativeButton(R.string.dialog_cancelar, null).show();
            }
        }
    };


    private VolleyCallback valoresVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject json) throws JSONException {

            progressBar.setVisibility(View.GONE);

            // getJSONArray throws JSONException when the reply has no ValorRecarga array.
            JSONArray jsonArray = json.getJSONArray("ValorRecarga");

            // Gson needs the TypeToken to know the element type of the generic list.
            Type listType = new TypeToken<ArrayList<ValorRecarga>>() {
            }.getType();
            List<ValorRecarga> list = new Gson().fromJson(jsonArray.toString(), listType);

            // A null activity means the screen was paused or destroyed, so the list is not shown;
            // the progress bar above is hidden either way.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    // A new adapter replaces any previous one, which also drops an earlier
                    // selection in the list.
                    adapter = new ValorRecargaAdapter(activity, list);
                    recyclerView.setAdapter(adapter);
                } else
                    showEmptyView(getString(R.string.msg_saldo_adicionar_valores_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "valoresVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);

            String msg = error.getMessage();

            // Error text from the server is preferred; an empty message falls back to the default
            // resource.
            if (msg.isEmpty())
                msg = getString(R.string.msg_saldo_adicionar_valores_listar_erro_default);

            // Retry runs listarValores again, which hides this error view and shows the progress
            // bar.
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarValores();
                }
            });
        }
    };

    private VolleyCallback recargaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject json) throws JSONException {

            // The progress dialog opened by recarga is closed first, whichever branch follows.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (activity != null) {

                // A Pix key in the reply means the payment continues in PixActivity, so this
                // screen finishes without setting a result.
                if (json.has("Pix")) {

                    String jsonPix = json.getString("Pix");
                    Pix pix = Pix.decodeJson(jsonPix);

                    startActivity(new Intent(activity, PixActivity.class).putExtra(Pix.EXTRA_KEY, pix));
                    finish();

                } else {
                    // RESULT_OK is set before the dialog so the caller sees success however this
                    // screen ends; the dialog cannot be cancelled, so its OK button is the way out
                    // and it finishes.
                    setResult(RESULT_OK);

                    String msg = json.getString("mensagem");

                    if (msg.isEmpty())
                        msg = getString(R.string.msg_saldo_adicionar_recarga_ok);

                    (new android.app.AlertDialog.Builder(activity)).setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            }).show();
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "recargaVolleyCallback: onError: " + error);

            if (progressDialog != null)
                progressDialog.dismiss();

            if (activity != null) {

                // Cartao.getIntentCartaoToken builds a screen from the error object; a non-null
                // intent opens it, and a RESULT_OK from it runs recarga again with the stored
                // choices.
                Intent intent = Cartao.getIntentCartaoToken(activity, error.getObj());

                if (intent != null)
                    startActivityForResult(intent, REQUEST_CARTAO_COMPLEMENTO);
                else {
                    String msg = error.getMessage();

                    if (msg.isEmpty())
                        msg = getString(R.string.msg_saldo_adicionar_recarga_erro_default);

                    AppUtil.showAlertDialogOK(activity, msg);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_adicionar);

        // Sets up the error and data views by id before anything below calls the error-view
        // helpers.
        setupErrorView(R.id.error_view, R.id.view_data);

        // activity must be set before the RecyclerView setup and listarValores, which pass it as
        // the context.
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.saldo_adicionar_progress);
        recyclerView = (RecyclerView) findViewById(R.id.saldo_adicionar_recyclerView);

        btnFormaPagamento = (Button) findViewById(R.id.saldo_adicionar_btn_forma_pagamento);
        btnOk = (Button) findViewById(R.id.saldo_adicionar_btn_ok);

        btnFormaPagamento.setOnClickListener(btnFormaPagamentoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        //configura o RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        // After recreation, the saved payment method and amount are restored and the button is
        // redrawn. The amount list is still fetched again, so the list's own highlighted row is
        // not restored.
        if (savedInstanceState != null) {
            objFormaPagamento = (FormaPagamentoAcerto) savedInstanceState.getSerializable("STATE_FORMA_PAGAMENTO");
            String jsonValorRecarga = savedInstanceState.getString("STATE_VALOR_RECARGA");
            if (jsonValorRecarga != null)
                objValorRecarga = new Gson().fromJson(jsonValorRecarga, ValorRecarga.class);
            exibirFormaPagamento();
        }

        listarValores();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored, so a missing key on restore leaves the field null; the
        // amount is saved as Gson JSON, the payment method as Serializable.
        if (objFormaPagamento != null)
            outState.putSerializable("STATE_FORMA_PAGAMENTO", objFormaPagamento);
        if (objValorRecarga != null)
            outState.putString("STATE_VALOR_RECARGA", new Gson().toJson(objValorRecarga));
    }

    /**
     * Fetches the top-up amounts with a GET tagged VALOR_RECARGA, the tag that onPause_onDestroy
     * cancels; the reply goes to valoresVolleyCallback.
     */
    private void listarValores() {
        hideErrorView();

        progressBar.setVisibility(View.VISIBLE);
        // Removing the adapter empties the list on screen while loading.
        recyclerView.setAdapter(null);

        //URL
        String url = getString(R.string.server_url_webservices) + "ValorRecarga";

        //PARAMS
        Map<String, String> params = new HashMap<>();
        // Sends the client entity type constant as tipoEntidadeID.
        params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));

        //TAG
        String tag_json = "VALOR_RECARGA";

        //EXECUTA REQUISIÇAO
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, valoresVolleyCallback, tag_json);
    }

    /**
     * Shows the chosen payment method on its button: its description as the text, a drop-down
     * arrow on the right and, when an icon URL is set, that icon loaded by Glide at 16 dp on the
     * left. It does nothing while no method is chosen.
     */
    private void exibirFormaPagamento() {
        if (objFormaPagamento != null) {
            final Resources res = getResources();

            btnFormaPagamento.setText(objFormaPagamento.getDescricao());
            // The arrow is set straight away so the button has it even if the icon never loads.
            btnFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                int size = AppUtil.convertDpToPx(activity, 16);

                Glide.with(activity)
                        .asDrawable()
                        .load(objFormaPagamento.getIcone())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions().override(size, size))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // The arrow is passed again because
                                // setCompoundDrawablesWithIntrinsicBounds sets all four sides at
                                // once.
                                btnFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(res, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /**
     * Checks the payment method first, then that the list has a selected amount, and shows only
     * the first problem as a long toast. It also fails while the adapter is null, e.g. during
     * loading or after a load error.
     */
    private boolean validar() {
        boolean valido = false;
        String msg = null;

        if (objFormaPagamento == null)
            msg = getString(R.string.msg_saldo_adicionar_forma_pagamento_nao_selecionado);
        else if (adapter == null || adapter.getSelectedItem() == null)
            msg = getString(R.string.msg_saldo_adicionar_valor_nao_selecionado);
        else
            valido = true;

        if (!TextUtils.isEmpty(msg))
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

        return valido;
    }

    /**
     * Posts the top-up with every value in the query string and an empty params map. The values
     * are a fixed tipoClientePrestadorID of 1, the stored user ID (0 when none is stored), the
     * payment type, the amount ID and, when the payment method carries a card, cartaoID.
     * objFormaPagamento and objValorRecarga must be set, which the OK flow and the card-screen
     * result ensure.
     */
    private void recarga() {
        StringBuilder url = new StringBuilder();
        url.append(getString(R.string.server_url_webservices));
        url.append("PagamentoAcerto/Recarga");
        url.append("?tipoClientePrestadorID=" + 1);
        url.append("&usuarioID=" + sharedPreferences.getLong("USUARIO_ID", 0)); // USUARIO
        url.append("&tipoPagamentoAcertoID=" + objFormaPagamento.getTipoPagamentoAcertoID());
        url.append("&valorRecargaID=" + objValorRecarga.getValorRecargaID());

        if (objFormaPagamento.getCartao() != null)
            url.append("&cartaoID=" + objFormaPagamento.getCartao().getCartaoID());

        // The dialog opened below cannot be cancelled, so it stays until recargaVolleyCallback or
        // onPause_onDestroy dismisses it; the request is tagged RECARGA.
        HashMap<String, String> params = new HashMap<>();

        //PROGRESS DIALOG
        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_saldo_adicionar_recarga_processando), true, false);

        //TAG
        String tag_json = "RECARGA";

        //EXECUTA REQUISIÇAO
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url.toString(), params, recargaVolleyCallback, tag_json);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_TIPO_PAGAMENTO) {
            // A cancelled payment screen keeps the previous choice and button.
            if (resultCode == RESULT_OK) {
                objFormaPagamento = (FormaPagamentoAcerto) data.getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY);
                exibirFormaPagamento();
            }
        } else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            // The card step succeeded, so the same top-up is sent again with the stored choices.
            if (resultCode == RESULT_OK)
                recarga();
        }
    }

    /**
     * Cancels the value-list and top-up requests; the callbacks that no longer run would have
     * closed the progress dialog.
     */
    @Override
    protected void onPause_onDestroy() {
        //Cancela a tag
        VolleyController.getInstance(activity).cancelRequest("VALOR_RECARGA", "RECARGA");
        if (progressDialog != null)
            progressDialog.dismiss();
        // Any callback that still arrives sees null and skips its screen updates.
        activity = null;
    }
}
