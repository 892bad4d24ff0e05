/*
 * Shows one delivery destination: its address and contact details and, when the vehicle grouping
 * asks for products, the list of goods with quantity, weight and value totals. The
 * SolicitacaoEntrega (read only for its AgrupamentoVeiculo) and the DestinoMercadoria arrive as
 * intent extras. The list and totals are filled from the DestinoMercadoria, then kept in step as
 * items are added or edited in MercadoriaItemActivity, deleted through a web service, or the
 * address is changed in EntregaEnderecoActivity. Each server reply or child result replaces the
 * destination's MercadoriaPesos and redraws the totals. Leaving by the next button or by back
 * returns the updated DestinoMercadoria with RESULT_OK, while deleting the destination returns the
 * incoming extras without it.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MercadoriaAdapter;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;
import br.com.wellaren.cluberlibrary.classe.MercadoriaPesos;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EntregaDestinoActivity extends BaseActivity {

    private static final String TAG = EntregaDestinoActivity.class.getSimpleName();

    public static final String EXTRA_INDEX_DESTINO = "EXTRA_INDEX_DESTINO";

    private Activity activity;

    /**
     * Its flags decide which sections show (isInformaProdutos, isInformaPeso), whether an empty
     * item list blocks the next button, and whether the add button hides after one item
     * (isProdutoUnico).
     */
    private AgrupamentoVeiculo objAgrupamentoVeiculo;
    /**
     * Working copy handed back to the caller. The address screen's result replaces it as a whole,
     * and each item change replaces its Destino's MercadoriaPesos.
     */
    private DestinoMercadoria objDestinoMercadoria;

    private ViewGroup layoutPeso;
    private ViewGroup layoutProdutos;
    private Button btnAdicionar;
    private Button btnProximo;

    // Resumo
    private TextView textQtde;
    private TextView textPesoTotal;
    private TextView textPesoCubado;
    private TextView textPesoTaxado;
    private RecyclerView recyclerView;
    private MercadoriaAdapter adapter;

    private TextView textValorTotal;
    private TextView textDestinoEndereco;
    private TextView textDestinoObs;
    private TextView textDestinoNomeContato;
    private TextView textDestinoEmailContato;
    private TextView textDestinoCelularContato;
    private ImageButton imgBtnEditEndereco;

    private SharedPreferences sharedPreferences;
    /**
     * Shared by both delete requests. Each callback dismisses it, and onPause_onDestroy dismisses
     * any dialog still showing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrega_destino);

        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        Intent extras = getIntent();

        // If the caller left out this extra, the next line throws NullPointerException. Only the
        // vehicle grouping is kept from it.
        SolicitacaoEntrega objSolicitacaoEntrega = (SolicitacaoEntrega) extras.getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);
        objAgrupamentoVeiculo = objSolicitacaoEntrega.getObjAgrupamentoVeiculo();

        objDestinoMercadoria = (DestinoMercadoria) getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

        layoutPeso = (ViewGroup) findViewById(R.id.entrega_destino_layout_peso);
        layoutProdutos = (ViewGroup) findViewById(R.id.entrega_destino_layout_produtos);
        btnAdicionar = (Button) findViewById(R.id.entrega_destino_btn_adicionar_item);
        btnProximo = (Button) findViewById(R.id.entrega_destino_btn_proximo);

        // Resumo
        textQtde = (TextView) findViewById(R.id.entrega_destino_text_qtde_total);
        textPesoTotal = (TextView) findViewById(R.id.entrega_destino_text_peso_total);
        textPesoCubado = (TextView) findViewById(R.id.entrega_destino_text_peso_cubado);
        textPesoTaxado = (TextView) findViewById(R.id.entrega_destino_text_peso_taxado);
        recyclerView = (RecyclerView) findViewById(R.id.entrega_destino_recyclerView);

        textValorTotal = (TextView) findViewById(R.id.entrega_destino_text_valor_total);

        textDestinoEndereco = (TextView) findViewById(R.id.entrega_destino_text_endereco);
        textDestinoObs = (TextView) findViewById(R.id.entrega_destino_text_obs);
        textDestinoNomeContato = (TextView) findViewById(R.id.entrega_destino_text_contato);
        textDestinoEmailContato = (TextView) findViewById(R.id.entrega_destino_text_email);
        textDestinoCelularContato = (TextView) findViewById(R.id.entrega_destino_text_celular);
        imgBtnEditEndereco = (ImageButton) findViewById(R.id.entrega_destino_img_edit_endereco);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        btnAdicionar.setOnClickListener(btnAdicionarClickListener);
        btnProximo.setOnClickListener(btnProximoClickListener);
        imgBtnEditEndereco.setOnClickListener(imgBtnEditEnderecoClickListener);

        // Starts with an empty list. exibirVolumes fills it from objDestinoMercadoria.
        adapter = new MercadoriaAdapter(activity, new ArrayList<MercadoriaCategoria>(), listClickListener, null, objAgrupamentoVeiculo);
        recyclerView.setAdapter(adapter);

        // prepararViews sets section visibility first. exibirVolumes must run after the adapter is
        // attached, because it calls setList and may click the add button, which opens the item
        // screen at once.
        prepararViews();
        exibirVolumes();

    }

    private View.OnClickListener btnAdicionarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Position -1 with a null item marks a new item. onActivityResult then appends the
            // returned item instead of replacing a row.
            startVolumeItemActivity(-1, null);

        }
    };

    private View.OnClickListener btnProximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (validar()) {

                // Copies the incoming intent so the caller gets back its own extras together with
                // the updated destination.
                Intent intent = new Intent(getIntent());
                intent.putExtra(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);
                setResult(RESULT_OK, intent);
                finish();

            }

        }
    };

    private View.OnClickListener imgBtnEditEnderecoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The screen reuses every incoming extra. Request code 1004 is matched in
            // onActivityResult, which swaps in the returned DestinoMercadoria.
            Intent intent = new Intent(activity, EntregaEnderecoActivity.class);
            intent.putExtras(getIntent());
            intent.putExtra("EXTRA_MSG", getString(R.string.pedido_ins_destino));
            intent.putExtra("EXTRA_TIPO", Constantes.Tipos.ENTREGA_DESTINO);
            intent.putExtra("EXTRA_GEOCODE_LOCAL", false);

            startActivityForResult(intent, 1004);

        }
    };


    /**
     * Returns false only when products are required and the list is empty, and shows a toast in
     * that case. When products are not required it always returns true.
     */
    private boolean validar() {

        boolean ret = true;

        if (objAgrupamentoVeiculo.isInformaProdutos()) {

            if (adapter.getList().isEmpty()) {

                Toast.makeText(activity, R.string.msg_mercadorias_lista_vazio, Toast.LENGTH_LONG).show();

                ret = false;
            }

        }

        return ret;
    }

    /**
     * The weight section's visibility is set only when the products section is shown; otherwise it
     * keeps whatever the layout gave it.
     */
    private void prepararViews() {

        if (objAgrupamentoVeiculo.isInformaProdutos()) {
            layoutProdutos.setVisibility(View.VISIBLE);

            int visible = (objAgrupamentoVeiculo.isInformaPeso() ? View.VISIBLE : View.GONE);
            layoutPeso.setVisibility(visible);

        } else {
            layoutProdutos.setVisibility(View.GONE);
        }

    }

    /**
     * A null destination shows all zeros. The add button hides when the grouping allows a single
     * product and at least one row exists. For example, one row under isProdutoUnico gives GONE,
     * and deleting it back to zero rows gives VISIBLE again.
     */
    private void atualizarResumo(Destino objDestino) {

        int qtde = 0;
        double pesoTotal = 0;
        double pesoCubado = 0;
        double pesoTaxado = 0;
        double valorTotal = 0;

        if (objDestino != null) {
            qtde = objDestino.getQuantidadeTotal();
            pesoTotal = objDestino.getPesoTotal();
            pesoCubado = objDestino.getPesoCubado();
            pesoTaxado = objDestino.getPesoTaxado();
            valorTotal = objDestino.getValorTotal();
        }

        // The valor string is formatted with the currency string and the total as its two
        // arguments.
        textValorTotal.setText(getString(R.string.valor, getString(R.string.moeda), valorTotal));

        textQtde.setText(String.valueOf(qtde));
        textPesoTotal.setText(String.format(getString(R.string.peso), pesoTotal));
        textPesoCubado.setText(String.format(getString(R.string.peso), pesoCubado));
        textPesoTaxado.setText(String.format(getString(R.string.peso), pesoTaxado));

        int visibility = View.VISIBLE;

        if (objAgrupamentoVeiculo.isProdutoUnico() && adapter.getItemCount() >= 1) {
            visibility = View.GONE;
        }

        btnAdicionar.setVisibility(visibility);
    }

    private void excluirMercadoria(long id, int position) {

        // Sends DELETE to Mercadoria/{id}. The row position goes into params so the callback can
        // get it back and remove the right row. The tag lets onPause_onDestroy cancel the request.
        String url = getString(R.string.server_url_webservices) + "Mercadoria/" + id;
        Map headers = new HashMap();

        Map params = new HashMap();
        params.put("position", position);

        // A non-cancelable spinner with empty title and message blocks further taps until a
        // callback dismisses it.
        progressDialog = ProgressDialog.show(activity, "", "", true, false);
        VolleyController.getInstance(activity).makeRequest(com.android.volley.Request.Method.DELETE, url, headers, excluirMercadoriaVolleyCallback, params, "MERCADORIA_EXCLUIR");

    }

    private VolleyCallbackParams excluirMercadoriaVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The row is removed before atualizarResumo runs, so the single-product check there
            // already sees the reduced count. The position was boxed to Integer when it was put in
            // params.
            adapter.removeItem((Integer) params.get("position"));

            // The MercadoriaPesos field holds JSON text that Gson parses. getString throws
            // JSONException if the field is absent.
            MercadoriaPesos objMercadoriaPesos = new Gson().fromJson(response.getString("MercadoriaPesos"), MercadoriaPesos.class);

            objDestinoMercadoria.getObjDestino().setMercadoriaPesos(objMercadoriaPesos);

            // Totals come from the Destino the server returns, not from a local sum.
            atualizarResumo(objMercadoriaPesos.getObjDestino());
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {

            LogUtil.d(TAG, "excluirMercadoriaVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();

            // An empty server message falls back to the default delete-error text.
            if (msg.isEmpty()) {
                msg = getString(R.string.msg_mercadorias_excluir_erro_default);
            }

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };


    /**
     * Dispatches on the id of the tapped view inside the row. Edit opens the item screen for that
     * position. Delete sends the request at once, with no confirmation.
     */
    private RecyclerViewListenerHack.OnClickListener<MercadoriaCategoria> listClickListener = new RecyclerViewListenerHack.OnClickListener<MercadoriaCategoria>() {
        @Override
        public void onClickListener(View view, int position, MercadoriaCategoria item) {
            int viewId = view.getId();

            if (viewId == R.id.item_mercadoria_btn_editar) {
                startVolumeItemActivity(position, item);
            } else if (viewId == R.id.item_mercadoria_btn_excluir) {
                excluirMercadoria(item.getMercadoriaID(), position);
            }
        }
    };


    /**
     * Runs on create and again after the address screen returns. When products are required and
     * the list is empty, it clicks add itself, so the item screen reopens each time the list is
     * still empty.
     */
    private void exibirVolumes() {

        textDestinoEndereco.setText(objDestinoMercadoria.getObjDestino().getDestinoEndereco());
        textDestinoObs.setText(objDestinoMercadoria.getObjDestino().getObservacao());
        textDestinoNomeContato.setText(objDestinoMercadoria.getObjDestino().getNomeContato());
        textDestinoEmailContato.setText(objDestinoMercadoria.getObjDestino().getEmailContato());
        // The mobile number is shown through the TEL mask.
        textDestinoCelularContato.setText(MaskUtil.mask(MaskUtil.MaskType.TEL , objDestinoMercadoria.getObjDestino().getCelularContato()));

        AppUtil.setVisibleTextView(textDestinoObs);
        AppUtil.setVisibleTextView(textDestinoNomeContato);
        AppUtil.setVisibleTextView(textDestinoEmailContato);
        AppUtil.setVisibleTextView(textDestinoCelularContato);

        if (objAgrupamentoVeiculo.isInformaProdutos()) {

            adapter.setList(objDestinoMercadoria.getLstMercadoria());
            atualizarResumo(objDestinoMercadoria.getObjDestino());

            if (adapter.getItemCount() <= 0) {
                btnAdicionar.callOnClick();
            }

        }

    }

    /**
     * Passes the grouping, the destination id, the item (null for a new one) and the position.
     * onActivityResult reads EXTRA_POSITION from the result to decide whether to replace or
     * append.
     */
    private void startVolumeItemActivity(int position, MercadoriaCategoria objMercadoriaCategoria) {

        Intent intent = new Intent(activity, MercadoriaItemActivity.class);
        intent.putExtra(AgrupamentoVeiculo.EXTRA_KEY, objAgrupamentoVeiculo);
        intent.putExtra("EXTRA_DESTINO_ID", objDestinoMercadoria.getObjDestino().getDestinoID());
        intent.putExtra(MercadoriaCategoria.EXTRA_KEY, objMercadoriaCategoria);
        intent.putExtra("EXTRA_POSITION", position);

        startActivityForResult(intent, MercadoriaItemActivity.REQUEST_VOLUME);
    }

    /**
     * Asks for confirmation first. Cancel only closes the dialog.
     */
    private void excluirDestinoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.msg_dialog_entrega_destino_excluir);

        builder.setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                excluirDestino();

            }
        });

        builder.setNegativeButton(R.string.dialog_cancelar, null);

        builder.show();
    }

    private void excluirDestino() {

        // Deletes the whole destination, identified by its id in the query string.
        String url = getString(R.string.server_url_webservices) + "Destino/DeleteDestinoMercadoria?id=" + objDestinoMercadoria.getObjDestino().getDestinoID();
        Map headers = new HashMap();

        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_entrega_destino_excluir_processando), true, false);
        VolleyController.getInstance(activity).makeRequest(com.android.volley.Request.Method.DELETE, url, headers, excluirDestinoVolleyCallback, "ENTREGA_DESTINO_EXCLUIR");

    }

    private VolleyCallback excluirDestinoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The returned intent carries the original extras but no DestinoMercadoria.
            Intent intent = new Intent();
            intent.putExtras(getIntent());
            intent.removeExtra(DestinoMercadoria.EXTRA_KEY);

            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "excluirDestinoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String msg = errorMessage.getMessage();

            if (msg.isEmpty()) {
                msg = getString(R.string.msg_entrega_destino_excluir_erro_default);
            }

            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Always returns RESULT_OK with the current destination, without running validar, so an empty
     * item list can come back this way.
     */
    public void onBackPressed() {

        Intent intent = new Intent(getIntent());
        intent.putExtra(DestinoMercadoria.EXTRA_KEY, objDestinoMercadoria);
        setResult(RESULT_OK, intent);
        super.onBackPressed();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); ///<-- classe pai

        switch (requestCode) {

            case 1004:

                if (resultCode == RESULT_OK) {

                    // The address screen's DestinoMercadoria replaces the working copy, then all
                    // views are redrawn from it.
                    objDestinoMercadoria = (DestinoMercadoria) data.getSerializableExtra(DestinoMercadoria.EXTRA_KEY);

                    exibirVolumes();
                }

                break;

            case MercadoriaItemActivity.REQUEST_VOLUME:

                if (resultCode == RESULT_OK) {

                    // Stays -1 when the result has no position, which leads to an append.
                    int position = -1;
                    if (data.hasExtra("EXTRA_POSITION")) {
                        position = data.getIntExtra("EXTRA_POSITION", -1);
                    }

                    MercadoriaPesos objMercadoriaPesos = (MercadoriaPesos) data.getSerializableExtra(MercadoriaPesos.EXTRA_KEY);

                    objDestinoMercadoria.getObjDestino().setMercadoriaPesos(objMercadoriaPesos);

                    // For example, editing row 2 returns position 2, and changeItem(2, ...)
                    // replaces that row. A new item returns -1 or no extra, so it is appended and
                    // the list scrolls to the last row.
                    if (position > -1) {
                        adapter.changeItem(position, objMercadoriaPesos.getObjMercadoria());
                    } else {
                        adapter.add(objMercadoriaPesos.getObjMercadoria());
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }

                    atualizarResumo(objMercadoriaPesos.getObjDestino());

                }

                break;

        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both delete requests by tag, since Volley does not deliver callbacks for
        // cancelled requests, and closes any open spinner.
        VolleyController.getInstance(activity).cancelRequest("ENTREGA_DESTINO_EXCLUIR", "MERCADORIA_EXCLUIR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_entrega_destino, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The delete menu item only opens the confirmation dialog. The request starts after the
        // user confirms.
        if (id == R.id.menu_entrega_destino_excluir) {

            excluirDestinoDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
