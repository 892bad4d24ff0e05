/*
 * Shows a pending client request (destinations, total value, payment method and service name) and
 * waits for the server to move it out of the created status. A delayed status poll is scheduled
 * through mHandler, and each poll response schedules the next one; the chain stops when mHandler
 * is cleared in onDestroy. Once the polled or broadcast status differs from SOLICITACAO_CRIADA,
 * the screen broadcasts ACTION_ATUALIZAR_SOLICITACAO and finishes. The cancel button and the
 * back-press confirmation both send the same cancel POST, and its response is returned to the
 * caller through setResult. Two local receivers let other components close the screen or replace
 * the footer ads.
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
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoAdapter;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitandoActivity extends BaseActivity {
    public static final String TAG = "SolicitandoActivity";
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private RecyclerView recyclerView;
    private Button btnCancelar;
    private TextView textValor, textFormaPagamento, textServico;
    private Handler mHandler;
    private ProgressDialog progressDialog;

    private AnuncioView anuncioView;

    private SolicitacaoCliente objSolicitacaoCliente;
    private ModelAnuncios objModelAnuncios;
    private long usuarioId;
    /**
     * Set only when cancelling succeeds without an assigned request; onBackPressed skips its
     * confirmation dialog once this is true.
     */
    private boolean mCancelled = false;
    /**
     * Poll interval in seconds, multiplied by Constantes.MILISEGUNDOS_POR_SEGUNDO before posting,
     * so 5 means five seconds between the end of one response and the next request.
     */
    private int mSecondsRefreshSolicitacao = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitando);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Falls back to 0 when no user id is stored, and that value is still sent as clienteID in
        // every status poll.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0L);

        // The request extra is required because carregarDados dereferences it without a check,
        // while the ads extra may be absent and carregarAnuncio handles null.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objModelAnuncios = (ModelAnuncios) getIntent().getSerializableExtra(ModelAnuncios.EXTRA_KEY);

        btnCancelar = findViewById(R.id.solicitando_btn_cancelar);
        textValor = findViewById(R.id.solicitando_text_valor);
        textFormaPagamento = findViewById(R.id.solicitando_text_forma_pagamento);
        textServico = findViewById(R.id.solicitando_text_servico);
        recyclerView = findViewById(R.id.solicitando_recyclerView);

        anuncioView = findViewById(R.id.solicitando_anuncio_view);

        btnCancelar.setOnClickListener(btnCancelarClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Ads load before the request data, and carregarAnuncio may also open a full-screen ad
        // activity on top of this one.
        carregarAnuncio();
        carregarDados();

        // The no-argument Handler binds to the looper of the thread running onCreate, so polls and
        // their rescheduling run there. The first poll is delayed by the full interval rather than
        // run immediately.
        mHandler = new Handler();
        handlerPost(runnableSolicitacaoStatus, (mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO), true);

        // Both receivers are registered on the application context's LocalBroadcastManager and
        // must be unregistered with the same instance in onDestroy.
        IntentFilter filter = new IntentFilter("ACTION_SOLICITANDO_CLOSE");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(finishReceiver, filter);

        filter = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, filter);
    }

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancelar();
        }
    };

    private void carregarDados() {
        // The total is formatted through the R.string.valor template with the currency string as
        // its first argument. A request without a payment method object would fail here.
        recyclerView.setAdapter(new DestinoAdapter(activity, objSolicitacaoCliente.getLstDestino()));
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        textServico.setText(objSolicitacaoCliente.getServicoNome());
    }

    private void carregarAnuncio() {
        // The banner starts hidden, and this method changes nothing else when there is no ads
        // model or no list for this screen.
        anuncioView.setVisibility(View.GONE);

        if (objModelAnuncios != null) {
            ListaAnuncios objListaAnuncios = objModelAnuncios.getAnunciosSolicitando();
            if (objListaAnuncios != null) {
                // Banner
                anuncioView.setAnuncios(objListaAnuncios.getListaRodape());
                // Toda Tela
                AnuncioActivity.shouldAndOpenActivity(activity, objListaAnuncios.getListaTela(), TAG);
            }
        }
    }

    private void cancelar() {
        // Request parameters travel in the query string, so the params map passed to makeRequest
        // stays empty.
        String url = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
        //Add parametros
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        url += "&tipo=C";
        url += "&solicitando=true";

        Map<String, String> params = new HashMap<>();

        //processando dialog
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitando_cancelar_processando), true, false);

        // The "SOLICITACAO_CANCELAR" tag lets onPause_onDestroy cancel this request while it is in
        // flight.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, "SOLICITACAO_CANCELAR");
    }

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "cancelarVolleyCallback: onSuccess: " + response.toString());
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If the server answers with a SolicitacaoCliente, the request was already assigned:
            // the screen returns that decoded request to the caller instead of reporting a
            // cancellation.
            if (response.has("SolicitacaoCliente")) { // Possui solicitação atribuida (mensagem e objeto)
                JSONObject objJsonSolicitacaoCliente = response.getJSONObject("SolicitacaoCliente");
                final String mensagem = objJsonSolicitacaoCliente.getString("Mensagem");
                // "Objeto" is read as a string containing JSON, which decodeJson parses
                // separately.
                final SolicitacaoCliente objSolicitacaoClienteAtribuido = SolicitacaoCliente.decodeJson(objJsonSolicitacaoCliente.getString("Objeto"));

                if (!TextUtils.isEmpty(mensagem)) {
                    Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
                }

                Intent intent = new Intent();
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoClienteAtribuido);
                setResult(Activity.RESULT_OK, intent);

                finish();
            } else {
                // The cancelled outcome returns EXTRA_CANCELADO=true so the calling screen can
                // tell it apart from the assigned-request result.
                mCancelled = true;

                // Aprimorar depois
                Toast.makeText(getApplicationContext(), R.string.msg_solicitando_cancelar_ok_default, Toast.LENGTH_LONG).show();

                //CANCELOU, deve atualizar o cliente
                Intent intent = new Intent();
                intent.putExtra("EXTRA_CANCELADO", true);
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String message = error.getMessage();
            // On an empty server message a default text is shown. The activity stays open, so the
            // user can try cancelling again.
            if (message.isEmpty()) {
                // Aprimorar depois
                message = getString(R.string.msg_solicitando_cancelar_erro_default);
            }

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    };

    //Refresh Solicitacao Runnable
    private Runnable runnableSolicitacaoStatus = new Runnable() {
        @Override
        public void run() {
            // Nothing here reschedules the runnable, so if the request object is null, polling
            // stops after this run.
            if (objSolicitacaoCliente != null) {
                long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

                Map<String, String> params = new HashMap<>();
                params.put("clienteID", String.valueOf(usuarioId));
                params.put("acompOuHist", "A");
                params.put("solicitacaoID", String.valueOf(solicitacaoID));
                params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_MOBILIDADE));

                VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoStatusVolleyCallback, "SOLICITACAO_STATUS");
            }
        }
    };

    //==============================================================================================
    // Process CallBack
    //==============================================================================================
    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // mHandler is null after onDestroy, so a response that arrives late neither
            // reschedules nor processes a status.
            if (mHandler != null) {
                // The next poll is scheduled before parsing, so a JSONException thrown below still
                // leaves polling running.
                handlerPost(runnableSolicitacaoStatus, (mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO), true);

                JSONArray array = response.getJSONArray("SolicitacaoCliente");
                // Only the first element of the returned array is used, and an empty array throws
                // here after the next poll has already been scheduled.
                SolicitacaoCliente mSolicitacaoCliente = SolicitacaoCliente.decodeJson(array.getJSONObject(0).toString());

                processarStatus(mSolicitacaoCliente);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onError: " + error);
            if (mHandler != null) {
                handlerPost(runnableSolicitacaoStatus, (mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO), true);
            }
        }
    };

    // Processando retorno solicitação
    private void processarStatus(SolicitacaoCliente mSolicitacaoCliente) {
        if (objSolicitacaoCliente != null) {
            // A response or broadcast for a different request ID is ignored, so only this screen's
            // own request can close it.
            if (mSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {
                // Any status other than created closes the screen, for example an accepted or
                // cancelled request. This path does not call setResult; listeners learn of the
                // change only through the broadcast.
                if (mSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() != Constantes.Status.SOLICITACAO_CRIADA) { // Define Status diferente de processando
                    // Notifica a atualização da solicitação
                    Intent intent = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                    intent.putExtra(SolicitacaoCliente.EXTRA_KEY, mSolicitacaoCliente);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    finish();
                }
            }
        }
    }

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "statusReceiver: " + intent.getAction());

            // The close broadcast goes through the same ID and status checks as polling, so a
            // still-created request carried in it keeps the screen open.
            if (intent.getAction().equals("ACTION_SOLICITANDO_CLOSE")) {
                SolicitacaoCliente mSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

                processarStatus(mSolicitacaoCliente);
            }
        }
    };

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                // The broadcast must carry a ModelAnuncios because it is dereferenced directly. A
                // missing list for this screen passes null to clear the banner.
                ModelAnuncios objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios objListaAnuncios = objModelAnuncios.getAnunciosSolicitando();
                anuncioView.setAnuncios(objListaAnuncios == null ? null : objListaAnuncios.getListaRodape());
            }
        }
    };

    //==============================================================================================
    // Handler
    //==============================================================================================
    private void handlerPost(Runnable runnable, long durationMillis, boolean debounceAction) {
        // Removing any pending copy first keeps at most one scheduled run of the runnable. With
        // debounceAction true the run is delayed; with false it is posted at once. Every call in
        // this class passes true.
        mHandler.removeCallbacks(runnable);

        if (debounceAction) {
            mHandler.postDelayed(runnable, durationMillis);
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);

        if (mHandler != null) {
            // Clearing mHandler also tells the status callbacks not to reschedule after
            // destruction.
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler = null;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Only the cancel request is cancelled here; an in-flight status poll still completes and
        // is then stopped by the mHandler check.
        VolleyController.getInstance(activity).cancelRequest("SOLICITACAO_CANCELAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Before a cancellation has succeeded, back press asks for confirmation. "Yes" runs the
        // same cancellation as the button, and "No" just closes the dialog.
        if (mCancelled) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_solicitando_cancelar_btn_voltar)
                    .setPositiveButton(R.string.dialog_sim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_nao, null)
                    .show();
        }
    }
}
