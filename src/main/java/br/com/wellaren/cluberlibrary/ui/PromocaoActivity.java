/*
 * Lets the user pick or type a discount coupon for a payment type, city and state, and returns the
 * chosen Promocao to the caller. On start it loads the available coupons from the webservice into
 * a RecyclerView and shows either the coupon entry field or the coupon already applied. A list
 * item valid for the payment type, or a typed code the server accepts, ends in aplicarDesconto,
 * which sets RESULT_OK with the Promocao extra and finishes. Removing the applied coupon sets a
 * result with a null extra but keeps the screen open. Requests carry tags so onPause_onDestroy can
 * cancel them.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.PromocaoAdapter;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class PromocaoActivity extends BaseActivity {
  private static final String TAG = "PromocaoActivity";
  private Activity activity;

  private PromocaoAdapter adapter;
  private SharedPreferences sharedPreferences;
  private ProgressDialog progressDialog;

  /**
   * Intent extra keys for the caller's inputs; a missing payment type reads as 0 and missing city
   * or state as null.
   */
  public static final String EXTRA_TIPO_PAGAMENTO_ID = "EXTRA_TIPO_PAGAMENTO_ID";
  public static final String EXTRA_CIDADE_DESC = "EXTRA_CIDADE_DESC";
  public static final String EXTRA_ESTADO_SIGLA = "EXTRA_ESTADO_SIGLA";

  private String mCidadeDesc;
  private String mEstadoSigla;
  private long mTipoPagamentoID;
  /**
   * Read from the "USUARIO_ID" preference, 0 if not stored; sent as clienteID when listing
   * coupons.
   */
  private long usuarioId;
  /**
   * Coupon applied on entry (from the intent) or chosen here; null means none, and it is the value
   * put in the result.
   */
  private Promocao objPromocao;

  private EditText editCupom;
  private TextInputLayout textInputCupom;
  private RecyclerView recyclerView;
  private Button btnOk;
  private ProgressBar progressBar;
  private TextView textCodigo;
  private ImageButton btnExcluir;
  private ViewGroup layoutCupom;
  private ViewGroup layoutAplicado;

  /**
   * Taps on coupons not valid for mTipoPagamentoID are ignored with no feedback.
   */
  private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Promocao>() {
    @Override
    public void onClickListener(View view, int position, Promocao promocao) {
      if (promocao.isValido(mTipoPagamentoID)) {
        objPromocao = promocao;
        aplicarDesconto();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_promocao);
    setDisplayHomeAsUpEnabled(true, true);
    // Error and data view IDs for this layout, used by hideErrorView and showErrorView when
    // listing fails or is retried.
    setupErrorView(R.id.error_view, R.id.view_data);

    activity = this;
    sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

    objPromocao = (Promocao) getIntent().getSerializableExtra(Promocao.EXTRA_KEY);
    mTipoPagamentoID = getIntent().getLongExtra(EXTRA_TIPO_PAGAMENTO_ID, 0);
    mCidadeDesc = getIntent().getStringExtra(EXTRA_CIDADE_DESC);
    mEstadoSigla = getIntent().getStringExtra(EXTRA_ESTADO_SIGLA);

    progressBar = findViewById(R.id.promocao_progress);
    recyclerView = findViewById(R.id.promocao_recyclerView);
    textInputCupom = findViewById(R.id.promocao_textInput_cupom);
    editCupom = findViewById(R.id.promocao_edit_cupom);
    btnOk = findViewById(R.id.promocao_btn_ok);
    textCodigo = findViewById(R.id.promocao_text_codigo);
    btnExcluir = findViewById(R.id.promocao_btn_excluir);
    layoutCupom = findViewById(R.id.promocao_layout_cupom);
    layoutAplicado = findViewById(R.id.promocao_layout_aplicado);

    btnOk.setOnClickListener(btnOkClickListener);
    btnExcluir.setOnClickListener(btnExcluirClickListener);

    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(false);

    // Must be read before listarCupons, which sends it as a parameter.
    usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

    listarCupons();
    cupomAtivo();
  }

  /**
   * Switches between the entry layout and the applied-coupon layout by whether objPromocao is
   * null, clearing or filling the shown code.
   */
  private void cupomAtivo() {
    if (objPromocao == null) {
      layoutCupom.setVisibility(View.VISIBLE);
      layoutAplicado.setVisibility(View.GONE);
      textCodigo.setText(null);
    } else {
      layoutCupom.setVisibility(View.GONE);
      layoutAplicado.setVisibility(View.VISIBLE);
      textCodigo.setText(objPromocao.getCupom());
    }
  }

  private void listarCupons() {
    String url = getString(R.string.server_url_webservices) + "Promocao/ListarCupons";
    Map<String, String> params = new HashMap<>();
    params.put("clienteID", String.valueOf(usuarioId));
    params.put("tipoPagamentoID", String.valueOf(mTipoPagamentoID));
    params.put("cidade", mCidadeDesc);
    params.put("estado", mEstadoSigla);

    // Clears any earlier error and detaches the old adapter so a reload or retry starts from an
    // empty list under the spinner.
    hideErrorView();
    progressBar.setVisibility(View.VISIBLE);
    recyclerView.setAdapter(null);
    VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cuponsVolleyCallback, "CUPOM_LISTAR");
  }

  private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      limparErros();

      // An empty field does nothing. Otherwise the code is uppercased in place (e.g. "promo10"
      // becomes "PROMO10") before verificarCupom reads it back from the field, and the cursor is
      // placed at the end.
      String cupom = editCupom.getText().toString();
      if (!TextUtils.isEmpty(cupom)) {
        editCupom.setText(cupom.toUpperCase());
        editCupom.setSelection(cupom.length());
        verificarCupom();
      }
    }
  };

  private View.OnClickListener btnExcluirClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The result is set but the activity stays open; the caller gets a null Promocao extra when
      // the user leaves.
      objPromocao = null;
      cupomAtivo();
      setResult(RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, objPromocao));
    }
  };

  private void limparErros() {
    textInputCupom.setError(null);
    textInputCupom.setErrorEnabled(false);
  }

  private void verificarCupom() {
    // Non-cancelable dialog, dismissed by cupomVolleyCallback or onPause_onDestroy.
    progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_promocao_processando), true, false);

    String cupom = editCupom.getText().toString();
    // Same preference key and default as usuarioId, read again at validation time.
    long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
    String url = getString(R.string.server_url_webservices) + "Promocao/ValidarCupom";
    Map<String, String> params = new HashMap<>();
    params.put("cupom", cupom);
    params.put("clienteID", String.valueOf(clienteId));
    params.put("tipoPagamentoID", String.valueOf(mTipoPagamentoID));
    params.put("cidade", mCidadeDesc);
    params.put("estado", mEstadoSigla);

    VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, cupomVolleyCallback, "CUPOM_VALIDAR");
  }

  private VolleyCallback cuponsVolleyCallback = new VolleyCallback() {
    @Override
    public void onSuccess(JSONObject response) throws JSONException {
      // A missing "Promocao" key throws JSONException. A null or empty list leaves the
      // RecyclerView without an adapter and shows no error.
      progressBar.setVisibility(View.GONE);

      String arrayJSON = response.getString("Promocao");
      List<Promocao> cupons = Promocao.decodeJsonList(arrayJSON);

      if (activity != null && cupons != null && !cupons.isEmpty()) {
        adapter = new PromocaoAdapter(activity, cupons, listClickListener, null, mTipoPagamentoID);
        recyclerView.setAdapter(adapter);
      }
    }

    @Override
    public void onError(ErrorMessage errorMessage) {
      LogUtil.d(TAG, "cuponsVolleyCallback: onError: " + errorMessage);
      progressBar.setVisibility(View.GONE);

      String msg = errorMessage.getMessage();
      // An empty server message falls back to the default listing error, and the error view's
      // retry repeats the whole listing.
      msg = (msg.isEmpty() ? getString(R.string.msg_promocao_listar_erro_default) : msg);

      showErrorView(msg, new ErrorView.RetryListener() {
        @Override
        public void onRetry() {
          listarCupons();
        }
      });
    }
  };

  private VolleyCallback cupomVolleyCallback = new VolleyCallback() {
    @Override
    public void onSuccess(JSONObject response) throws JSONException {
      LogUtil.d(TAG, "cupomVolleyCallback: onSuccess: " + response.toString());

      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      // A "Promocao" object in the response means the code was accepted; otherwise the server's
      // "msg" is shown as the field error and the screen stays open.
      if (response.has("Promocao")) {
        objPromocao = Promocao.decodeJson(response.getString("Promocao"));
        aplicarDesconto();
      } else {
        textInputCupom.setError(response.getString("msg"));
      }
    }

    @Override
    public void onError(ErrorMessage errorMessage) {
      LogUtil.d(TAG, "cupomVolleyCallback: onError: " + errorMessage);

      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      String msg = errorMessage.getMessage();
      msg = (msg.isEmpty() ? activity.getString(R.string.msg_promocao_erro_default) : msg);

      Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
  };

  /**
   * Shared end point for a tapped coupon and a validated code: confirms with a toast, returns
   * objPromocao under Promocao.EXTRA_KEY and closes.
   */
  private void aplicarDesconto() {
    Toast.makeText(activity, R.string.msg_promocao_ok, Toast.LENGTH_LONG).show();

    setResult(RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, objPromocao));
    finish();
  }

  @Override
  protected void onPause_onDestroy() {
    // Cancels both listing and validation requests by tag and closes any open progress dialog.
    VolleyController.getInstance(getApplicationContext()).cancelRequest("CUPOM_LISTAR", "CUPOM_VALIDAR");
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
}
