/*
 * Shows the details of a request in progress, which arrives through the launching Intent as a
 * SolicitacaoCliente plus an optional PrestadorVeiculo, and lets the user cancel it or change its
 * destination. onCreate binds the views and registers a local broadcast receiver, then
 * prepararViews sets which buttons show and exibirDados fills the texts, the destination list and
 * the images. Cancelling goes through a confirmation dialog, then cancelar posts to the web
 * service, and cancelarVolleyCallback closes the shared progressDialog and, on success, finishes
 * with an EXTRA_CANCELADO result. Changing the destination opens DestinoActivity for a result,
 * which is passed back with EXTRA_ENDERECO_ALTERADO, and a close broadcast for the same request ID
 * also finishes the screen.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitacaoAndamentoDetalheActivity extends BaseActivity {

    private static final String TAG = SolicitacaoAndamentoDetalheActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ImageView imgPrestador;
    private TextView textPrestadorNome;
    private TextView textPrestadorNota;
    private TextView textVeiculo;
    private TextView textVeiculoPlaca;
    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private RecyclerView recyclerView;
    private TextView textValor;
    private TextView textFormaPagamento;
    private Button btnCancelar;
    private Button btnAlterarDestino;

    /**
     * Read from the Intent and used without a null check by prepararViews, exibirDados and the
     * listeners, so the caller must always supply it.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * May be null, in which case the provider photo, name, rating and vehicle views keep their
     * layout contents.
     */
    private PrestadorVeiculo objPrestadorVeiculo;

    /**
     * Created in cancelar and dismissed in both branches of cancelarVolleyCallback, so only one
     * cancel dialog is tracked at a time.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code that onActivityResult matches to recognise the return from DestinoActivity.
     */
    private final static int REQUEST_ENDERECO_ALTERAR = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_andamento_detalhe);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Cast of the serializable extra; if the extra is absent this is null and prepararViews
        // fails on its first getter.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);

        imgPrestador = findViewById(R.id.solicitacao_andamento_detalhe_img_prestador);
        textPrestadorNome = findViewById(R.id.solicitacao_andamento_detalhe_text_prestador);
        textPrestadorNota = findViewById(R.id.solicitacao_andamento_detalhe_text_prestador_nota);
        textVeiculo = findViewById(R.id.solicitacao_andamento_detalhe_text_veiculo);
        textVeiculoPlaca = findViewById(R.id.solicitacao_andamento_detalhe_text_veiculo_placa);
        textEndereco = findViewById(R.id.solicitacao_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_andamento_detalhe_text_origem_observacao);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        btnCancelar = findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);
        btnAlterarDestino = findViewById(R.id.solicitacao_andamento_detalhe_btn_alterar_destino);
        recyclerView = findViewById(R.id.solicitacao_detalhe_recyclerView);

        // Vertical list of the request's destinations, filled later in exibirDados.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Not fixed size, so the list's own size may follow the number of destinations in the
        // adapter.
        recyclerView.setHasFixedSize(false);

        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnAlterarDestino.setOnClickListener(btnAlterarDestinoClickListener);

        // The action string here must match the one checked in onReceive, and the receiver stays
        // registered until onDestroy removes it.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSolicitacaoReceiver, new IntentFilter("ACTION_SOLICITACAO_CLOSE"));

        // Button visibility is set first, then the data is shown; both depend on
        // objSolicitacaoCliente already being read.
        prepararViews();

        exibirDados();
    }

    private void prepararViews() {
        // Cancelling is offered only while the request is still waiting (isAguardando); any other
        // state hides the button entirely.
        if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
            btnCancelar.setVisibility(View.VISIBLE);
        } else {
            btnCancelar.setVisibility(View.GONE);
        }
        // A PIX payment hides the change-destination button; every other payment type shows it.
        btnAlterarDestino.setVisibility(objSolicitacaoCliente.getObjFormaPagamento().getTipoPagamentoID() == Constantes.Tipos.PAGAMENTO_PIX ? View.GONE : View.VISIBLE);
    }

    private void exibirDados() {
        Solicitacao solicitacao = objSolicitacaoCliente.getObjSolicitacao();

        if (objPrestadorVeiculo != null) {
            // A null or empty photo URL skips loading, so the image view keeps whatever the layout
            // sets.
            if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                Glide.with(activity)
                        .load(objPrestadorVeiculo.getFoto())
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPrestador);
            }

            textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());
            // The rating is placed into the nota string resource as a format argument.
            textPrestadorNota.setText(getString(R.string.nota, objPrestadorVeiculo.getNota()));
            textVeiculo.setText(objPrestadorVeiculo.getVeiculoDesc());
            textVeiculoPlaca.setText(objPrestadorVeiculo.getPlaca());
        }

        textEndereco.setText(solicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(solicitacao.getOrigemObservacao());
        // The observation line is hidden when null or empty instead of leaving a blank gap.
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(solicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);

        recyclerView.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino()));

        // The valor resource receives two arguments, the currency text from moeda and the total
        // value.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));

        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Starts with no drawable, and the payment icon, when present, is attached only once Glide
        // delivers it.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // Icon edge of 16dp turned into pixels, used as both width and height in the override
            // below.
            final int sizeIcon = AppUtil.convertDpToPx(activity, 16f);

            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(sizeIcon, sizeIcon))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            // The loaded icon goes to the left of the payment text, with the other
                            // three sides left empty.
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    private void cancelar() {
        // The request ID and the fixed type C travel in the query string, and params stays empty,
        // so the POST body carries no fields.
        String url = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        url += "&tipo=C";

        HashMap<String, String> params = new HashMap<>();

        // Indeterminate and not cancelable (the true and false arguments), so the user waits until
        // the callback dismisses it.
        progressDialog = ProgressDialog.show(activity,
                "",
                getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_processando),
                true,
                false);

        /** Realizar o envio dos dados */
        VolleyController controller = VolleyController.getInstance(activity);
        // The tag names this cancel request for the controller, and the outcome arrives in
        // cancelarVolleyCallback.
        controller.makeRequest(Request.Method.POST,
                url,
                params,
                cancelarVolleyCallback,
                "SOLICITACAO_CANCELAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from DestinoActivity is forwarded, and its data Intent is reused
        // with the flag added so the caller gets both DestinoActivity's extras and the marker.
        if (requestCode == REQUEST_ENDERECO_ALTERAR && resultCode == RESULT_OK) {
            data.putExtra("EXTRA_ENDERECO_ALTERADO", true);
            this.setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate through the same application context, so
        // broadcasts stop reaching a destroyed screen.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);
    }

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The positive button starts cancelar, and the negative one only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // When the request has a cancellation-fee message, it is shown in a custom view under
            // the confirmation text, and otherwise the dialog shows only the plain message.
            String msgTaxa = objSolicitacaoCliente.getMsgTaxaCancelamento(getApplicationContext());
            if (!TextUtils.isEmpty(msgTaxa)) {
                View view = View.inflate(activity, R.layout.dialog_cancelar, null);
                TextView textMsg = view.findViewById(R.id.cancelar_text_msg);
                textMsg.setText(msgTaxa);

                builder.setView(view);
            }

            builder.show();
        }
    };

    private View.OnClickListener btnAlterarDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DestinoActivity.class);
            // DestinoActivity receives the same request object this screen was opened with.
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivityForResult(intent, REQUEST_ENDERECO_ALTERAR);
        }
    };

    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mChatReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                // A missing ID reads as 0, which closes the screen only if this request's own ID
                // is also 0.
                long solicitacaoID = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
                // Broadcasts for other requests are ignored, so only the request shown here closes
                // this screen.
                if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {
                    finish();
                }
            }
        }
    };

    /**
     * Callbacks da requisição
     */

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject json) throws JSONException {

            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + json.toString());

            // The null check covers a callback arriving without cancelar having created the
            // dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(getApplicationContext(), R.string.msg_solicitacao_andamento_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();

            // The caller learns of the cancellation through the EXTRA_CANCELADO flag in a
            // RESULT_OK result.
            Intent intent = new Intent();
            intent.putExtra("EXTRA_CANCELADO", true);

            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {

            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // An empty server message falls back to the default error text, and the screen stays
            // open so the user can try again.
            String message = error.getMessage();
            message = message.isEmpty() ? getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_erro_default) : message;
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

        }
    };
}
