/*
 * Shows a Pix passed in the launching intent (its QR code text, its value and a status message)
 * and switches the available actions by status. Copy and share hand the displayed QR code text to
 * the clipboard or to AppUtil.shareText. The status button queries the webservice by Pix ID, and a
 * local "ACTION_ATUALIZAR_PIX" broadcast can push a newer Pix. Both replace objPix and redraw
 * through exibirDados. For an open request the cancel button asks for confirmation, posts a
 * cancellation and finishes with RESULT_OK. objPix and progressDialog are shared by the listeners
 * and callbacks.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PixActivity extends BaseActivity {
  private static final String TAG = "PixActivity";
  /**
   * Holds this activity so anonymous listeners and callbacks can pass it as the Context for
   * dialogs, Volley and the broadcast manager.
   */
  private Activity activity;

  private SharedPreferences sharedPreferences;
  private ProgressDialog progressDialog;

  /**
   * Current Pix shown on screen; a status response or a matching broadcast replaces it, and
   * exibirDados always reads from it.
   */
  private Pix objPix;
  /**
   * Defaults to 0 when the extra is absent; only a positive value enables cancelling and makes a
   * settled status set RESULT_OK.
   */
  private long solicitacaoId;

  private TextView textCopiar;
  private TextView textTitulo;
  private TextView textQrcode;
  private TextView textValor;
  private TextView textStatusOk;
  private TextView textStatusInvalido;
  private Button btnCopiar;
  private Button btnCompartilhar;
  private Button btnStatusPix;
  private Button btnCancelar;
  private ViewGroup layoutBtns;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pix);
    setDisplayHomeAsUpEnabled(true, true);

    activity = this;
    sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

    // Not null-checked; exibirDados dereferences it right away, so the launching intent must carry
    // the Pix extra.
    objPix = (Pix) getIntent().getSerializableExtra(Pix.EXTRA_KEY);
    solicitacaoId = getIntent().getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);

    textTitulo = findViewById(R.id.pix_text_titulo);
    textCopiar = findViewById(R.id.pix_text_copiar);
    textQrcode = findViewById(R.id.pix_text_qrcode);
    textValor = findViewById(R.id.pix_text_valor);
    textStatusOk = findViewById(R.id.pix_text_status_ok);
    textStatusInvalido = findViewById(R.id.pix_text_status_invalido);

    btnCopiar = findViewById(R.id.pix_btn_copiar);
    btnCompartilhar = findViewById(R.id.pix_btn_compartilhar);
    btnStatusPix = findViewById(R.id.pix_btn_status_pix);
    btnCancelar = findViewById(R.id.pix_btn_cancelar);
    layoutBtns = findViewById(R.id.pix_layout_btns);

    btnCopiar.setOnClickListener(btnCopiarClickListener);
    btnCompartilhar.setOnClickListener(btnCompartilharClickListener);
    btnStatusPix.setOnClickListener(btnStatusPixClickListener);
    btnCancelar.setOnClickListener(btnCancelarClickListener);

    // Registra Broadcast Receiver
    IntentFilter filter = new IntentFilter("ACTION_ATUALIZAR_PIX");
    // Registered against the application context here and unregistered in onDestroy, so updates
    // still arrive while the activity is paused.
    LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mPixReceiver, filter);

    exibirDados();
  }

  /**
   * Every optional view is first hidden and the QR click listener removed, then re-enabled by
   * status, so redrawing after a status change leaves nothing stale. isValido is checked before
   * isPago and isInvalido; if none holds, only title, QR code and value remain.
   */
  private void exibirDados() {
    textTitulo.setText(objPix.isValido() ? R.string.pix_titulo_aguardando : R.string.pix_titulo_processado);
    textQrcode.setText(objPix.getQRCode());
    textValor.setText(getString(R.string.valor, getString(R.string.moeda), objPix.getValor()));

    textQrcode.setOnClickListener(null);
    textCopiar.setVisibility(View.GONE);
    btnStatusPix.setVisibility(View.GONE);
    btnCancelar.setVisibility(View.GONE);
    textStatusOk.setVisibility(View.GONE);
    textStatusInvalido.setVisibility(View.GONE);
    layoutBtns.setVisibility(View.GONE);

    if (objPix.isValido()) {
      textQrcode.setOnClickListener(btnCopiarClickListener);
      textCopiar.setVisibility(View.VISIBLE);
      btnStatusPix.setVisibility(View.VISIBLE);
      layoutBtns.setVisibility(View.VISIBLE);

      // A cancel target exists only when the screen was opened for a request (solicitacaoId > 0).
      if (solicitacaoId > 0) {
        btnCancelar.setVisibility(View.VISIBLE);
      }
    } else if (objPix.isPago()) {
      textStatusOk.setVisibility(View.VISIBLE);

      if (solicitacaoId > 0) {
        // Marks the result OK once the Pix is settled; the caller only receives it when the
        // activity finishes.
        setResult(RESULT_OK);
      }
    } else if (objPix.isInvalido()) {
      textStatusInvalido.setVisibility(View.VISIBLE);

      if (solicitacaoId > 0) {
        setResult(RESULT_OK);
      }
    }
  }

  /**
   * Also attached to the QR code text while the Pix is valid, so tapping the code copies it too;
   * it copies the displayed text, which exibirDados set from objPix.
   */
  private View.OnClickListener btnCopiarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String qrcode = textQrcode.getText().toString();

      ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clipData = ClipData.newPlainText("Pix", qrcode);
      cb.setPrimaryClip(clipData);

      Toast.makeText(getApplicationContext(), R.string.msg_pix_copiar_ok, Toast.LENGTH_SHORT).show();
    }
  };

  private View.OnClickListener btnCompartilharClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      String qrcode = textQrcode.getText().toString();
      AppUtil.shareText(activity, "Pix", qrcode);
    }
  };

  private View.OnClickListener btnStatusPixClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      // Indeterminate and not cancelable by the user (last two arguments true, false); it is
      // dismissed in either callback or in onPause_onDestroy.
      progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_pix_status_pix_processando), true, false);

      // For Pix ID 42 this builds the base webservice URL followed by "Pix/42"; the "PIX_STATUS"
      // tag lets onPause_onDestroy cancel the call.
      String url = getString(R.string.server_url_webservices) + "Pix/" + objPix.getPixID();
      HashMap<String, String> params = new HashMap<>();
      VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, statusPixVolleyCallback, "PIX_STATUS");
    }
  };

  private VolleyCallback statusPixVolleyCallback = new VolleyCallback() {
    @Override
    public void onSuccess(JSONObject response) throws JSONException {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      Pix objPixNovo = Pix.decodeJson(response.getString("Pix"));

      if (objPixNovo != null) {
        objPix = objPixNovo;

        // objPix is updated either way, but a still-valid Pix only gets a "not confirmed yet"
        // toast without a redraw, since the view already shows the waiting state.
        if (objPixNovo.isValido()) {
          Toast.makeText(activity, R.string.msg_pix_status_pix_ok_nao_confirmado, Toast.LENGTH_LONG).show();
        } else {
          exibirDados();
        }
      }
    }

    @Override
    public void onError(ErrorMessage errorMessage) {
      LogUtil.d(TAG, "statusPagamentoVolleyCallback: onError: " + errorMessage);

      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      String msg = errorMessage.getMessage();
      // Falls back to the default status error text when the server message is empty.
      msg = (msg.isEmpty() ? getString(R.string.msg_pix_status_pix_erro_default) : msg);

      Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
  };

  private BroadcastReceiver mPixReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      LogUtil.d(TAG, "mPixReceiver: " + intent.getAction());

      if (intent.getAction().equals("ACTION_ATUALIZAR_PIX")) {
        Pix pix = (Pix) intent.getSerializableExtra(Pix.EXTRA_KEY);

        // Ignores broadcasts without a Pix or for a different Pix ID.
        if (pix != null && pix.getPixID() == objPix.getPixID()) {
          objPix = pix;
          exibirDados();
        }
      }
    }
  };

  private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      new AlertDialog.Builder(activity)
          .setMessage(R.string.msg_dialog_cancelar_solicitacao)
          .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              cancelar();
            }
          })
          .setNegativeButton(R.string.dialog_cancelar, null)
          .show();
    }
  };

  private void cancelar() {
    // For solicitacaoId 7 the URL ends in
    // "Solicitacao/CancelarSolicitacao?solicitacaoID=7&tipo=C"; everything travels in the query
    // string and params stays empty.
    String url = getString(R.string.server_url_webservices) + "Solicitacao/CancelarSolicitacao";
    url += "?solicitacaoID=" + solicitacaoId;
    url += "&tipo=C";
    HashMap<String, String> params = new HashMap<>();

    progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_pix_cancelar_processando), true, false);
    VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, "SOLICITACAO_CANCELAR");
  }

  private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
    @Override
    public void onSuccess(JSONObject response) throws JSONException {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      Toast.makeText(getApplicationContext(), R.string.msg_pix_cancelar_ok_default, Toast.LENGTH_LONG).show();

      setResult(RESULT_OK);
      finish();
    }

    @Override
    public void onError(ErrorMessage errorMessage) {
      LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      String msg = errorMessage.getMessage();
      msg = (msg.isEmpty() ? getString(R.string.msg_pix_cancelar_erro_default) : msg);

      Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
  };

  @Override
  protected void onPause_onDestroy() {
    // Cancels the pending status query by its tag and closes any open progress dialog.
    VolleyController.getInstance(activity).cancelRequest("PIX_STATUS");
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with the registration in onCreate.
    LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mPixReceiver);
  }
}
