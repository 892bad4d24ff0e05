/*
 * Drives the start of a delivery. onCreateView calls retomar, which asks the server for the stored
 * user's unconfirmed delivery. exibirDados then shows either that delivery's grouping, pickup and
 * destinations, or the grouping choice, loading the groupings when they are not yet in memory. The
 * pickup tap opens the address screen, first building a new SolicitacaoEntrega from the checked
 * grouping when there is none. The add button and the destination rows open the address and
 * destination screens. onActivityResult stores what each screen returns in objSolicitacaoEntrega
 * or its destination list, then redraws.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.EnderecoActivity;
import br.com.wellaren.cluberlibrary.ui.EntregaDestinoActivity;
import br.com.wellaren.cluberlibrary.ui.EntregaEnderecoActivity;
import br.com.wellaren.cluberlibrary.ui.EntregaResumoActivity;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Start of a delivery (entrega) inside NavigationActivity: resumes the client's delivery still being
 * built, or lets the client pick the vehicle grouping. The pickup address creates the request
 * (EntregaEnderecoActivity, origin), each destination and its goods come from EntregaEnderecoActivity
 * and EntregaDestinoActivity, and the summary (EntregaResumoActivity) confirms it.
 */
public class EntregaInsFragment extends BaseFragment {

    private static final String TAG = EntregaInsFragment.class.getSimpleName();

    /**
     * Request codes that tell onActivityResult which screen answered. They must stay distinct.
     */
    private static final int REQUEST_ORIGEM = 1001;
    private static final int REQUEST_DESTINO_ENDERECO = 1002;
    private static final int REQUEST_DESTINO = 1003;
    private static final int REQUEST_RESUMO = 1004;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RadioGroup radioAgrupamento;
    private TextView textAgrupamento;
    private TextView textOrigem;
    private ViewGroup layoutDestinos;
    private RecyclerView recyclerView;

    /**
     * Stays null until the groupings arrive. exibirDados reads null as "fetch them", so a later
     * redraw does not fetch them again.
     */
    private List<AgrupamentoVeiculo> lstAgrupamento;
    /**
     * Null until the pickup address screen returns a request. Null picks the grouping mode in
     * exibirDados and stops the next button.
     */
    private SolicitacaoEntrega objSolicitacaoEntrega;

    public static EntregaInsFragment newInstance() {
        return new EntregaInsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entrega_ins, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);

        activity = getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = view.findViewById(R.id.entrega_ins_progress);
        radioAgrupamento = view.findViewById(R.id.entrega_ins_radio_agrupamento);
        textAgrupamento = view.findViewById(R.id.entrega_ins_text_agrupamento);
        textOrigem = view.findViewById(R.id.entrega_ins_text_origem);
        layoutDestinos = view.findViewById(R.id.entrega_ins_layout_destinos);
        recyclerView = view.findViewById(R.id.entrega_ins_recyclerView_destino);
        Button btnAdicionarDestino = view.findViewById(R.id.entrega_ins_btn_adicionar_destino);
        Button btnProximo = view.findViewById(R.id.entrega_ins_btn_proximo);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        textOrigem.setOnClickListener(origemClickListener);
        btnAdicionarDestino.setOnClickListener(adicionarDestinoClickListener);
        btnProximo.setOnClickListener(proximoClickListener);

        // Runs before anything else, so a delivery the client left unconfirmed comes back instead
        // of a new one starting.
        retomar();

        return view;
    }

    /**
     * Asks for the delivery the client left unconfirmed; without one a new delivery starts.
     */
    private void retomar() {
        String url = getString(R.string.server_url_webservices) + "Solicitacao/RetomarSolicitacaoEntrega";
        Map<String, String> params = new HashMap<>();
        // With no stored user the id falls back to 0, and 0 is sent.
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, retomarVolleyCallback, "ENTREGA_SOLICITACAO_RETOMAR");
    }

    private void listarAgrupamentos() {
        String url = getString(R.string.server_url_webservices) + "AgrupamentoVeiculo";

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, new HashMap<String, String>(), agrupamentoVolleyCallback, "AGRUPAMENTO_VEICULO_LISTAR");
    }

    private VolleyCallback retomarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // Both checks are needed because a JSON null value would otherwise reach decodeJson.
            // When the key is absent, objSolicitacaoEntrega keeps whatever it held.
            if (response.has("SolicitacaoClienteEntrega") && !response.isNull("SolicitacaoClienteEntrega")) {
                objSolicitacaoEntrega = SolicitacaoEntrega.fromSolicitacaoCliente(SolicitacaoClienteEntrega.decodeJson(response.getString("SolicitacaoClienteEntrega")));
            }
            // Called in both cases. With no delivery, it starts the grouping load.
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "retomarVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // An empty server message falls back to the screen's default text.
            String msg = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_entrega_ins_retomar_erro_default) : errorMessage.getMessage();
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    retomar();
                }
            });
        }
    };

    private VolleyCallback agrupamentoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The array is turned back into a string so Gson can decode it as a typed list.
            lstAgrupamento = new Gson().fromJson(response.getJSONArray("AgrupamentoVeiculo").toString(),
                    new TypeToken<List<AgrupamentoVeiculo>>() {
                    }.getType());

            // With no groupings, no radio buttons exist. The pickup tap then finds no checked
            // button and does nothing.
            if (lstAgrupamento.isEmpty()) {
                showEmptyView(getString(R.string.msg_entrega_ins_agrupamento_vazio));
                return;
            }

            // Clears the buttons from an earlier load, so a retry does not duplicate them.
            radioAgrupamento.removeAllViews();
            for (AgrupamentoVeiculo objAgrupamento : lstAgrupamento) {
                RadioButton radio = new RadioButton(activity);
                // Each button needs its own id, or check and getCheckedRadioButtonId cannot tell
                // them apart.
                radio.setId(View.generateViewId());
                radio.setText(objAgrupamento.getAgrupamentoVeiculoDesc());
                // The tag carries the grouping object, which origemClickListener reads back from
                // the checked button.
                radio.setTag(objAgrupamento);
                radioAgrupamento.addView(radio);
            }
            // The list is not empty here, so the first child exists and becomes the default
            // choice.
            radioAgrupamento.check(radioAgrupamento.getChildAt(0).getId());
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "agrupamentoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            String msg = errorMessage.getMessage().isEmpty() ? getString(R.string.msg_entrega_ins_agrupamento_erro_default) : errorMessage.getMessage();
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarAgrupamentos();
                }
            });
        }
    };

    /**
     * Before the pickup address is given there is no request yet: the grouping can still be chosen
     * and there are no destinations. Afterwards the request fixes the grouping.
     */
    private void exibirDados() {
        boolean criada = (objSolicitacaoEntrega != null);

        // Exactly one of the radio group and the fixed grouping text is visible. The destinations,
        // including the add button, appear only once a request exists.
        radioAgrupamento.setVisibility(criada ? View.GONE : View.VISIBLE);
        textAgrupamento.setVisibility(criada ? View.VISIBLE : View.GONE);
        layoutDestinos.setVisibility(criada ? View.VISIBLE : View.GONE);

        if (criada) {
            textAgrupamento.setText(objSolicitacaoEntrega.getObjAgrupamentoVeiculo().getAgrupamentoVeiculoDesc());
            textOrigem.setText(objSolicitacaoEntrega.getObjOrigemEndereco().getDestinoEndereco());
            // A new adapter over the request's own destination list. Edits made in
            // onActivityResult show after this redraw.
            recyclerView.setAdapter(new EntregaDestinoDetalheAdapter(activity, objSolicitacaoEntrega.getListDestinoMercadorias(), destinoClickListener, null));
        } else {
            textOrigem.setText(R.string.entrega_ins_origem_hint);
            // Fetches the groupings only when they are not yet held.
            if (lstAgrupamento == null) {
                listarAgrupamentos();
            }
        }
    }

    private View.OnClickListener origemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A request built here lives only in the intent. The field changes only when
            // REQUEST_ORIGEM returns OK, so cancelling the address screen leaves no request
            // behind.
            SolicitacaoEntrega objSolicitacao = objSolicitacaoEntrega;
            if (objSolicitacao == null) {
                View radio = radioAgrupamento.findViewById(radioAgrupamento.getCheckedRadioButtonId());
                // No checked button means the groupings have not loaded or were empty, so the tap
                // is ignored.
                if (radio == null) {
                    return;
                }
                objSolicitacao = SolicitacaoEntrega.fromAgrupamentoVeiculo((AgrupamentoVeiculo) radio.getTag());
            }

            Intent intent = new Intent(activity, EntregaEnderecoActivity.class);
            intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacao);
            // The same address screen serves pickup and destinations. EXTRA_TIPO says which one it
            // is being asked for.
            intent.putExtra(EntregaEnderecoActivity.EXTRA_TIPO, Constantes.Tipos.ENTREGA_ORIGEM);
            intent.putExtra(EnderecoActivity.EXTRA_MSG, getString(R.string.pedido_ins_origem));
            startActivityForResult(intent, REQUEST_ORIGEM);
        }
    };

    private View.OnClickListener adicionarDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, EntregaEnderecoActivity.class);
            // The button sits in layoutDestinos, which exibirDados shows only when a request
            // exists, so this field is set here.
            intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
            intent.putExtra(EntregaEnderecoActivity.EXTRA_TIPO, Constantes.Tipos.ENTREGA_DESTINO);
            intent.putExtra(EnderecoActivity.EXTRA_MSG, getString(R.string.pedido_ins_destino));
            intent.putExtra(EnderecoActivity.EXTRA_GEOCODE_LOCAL, false);
            startActivityForResult(intent, REQUEST_DESTINO_ENDERECO);
        }
    };

    private RecyclerViewListenerHack.OnClickListener<DestinoMercadoria> destinoClickListener = new RecyclerViewListenerHack.OnClickListener<DestinoMercadoria>() {
        @Override
        public void onClickListener(View view, int position, DestinoMercadoria item) {
            // Only the position is used. abrirDestino reads the item again from the request's
            // list.
            abrirDestino(position);
        }
    };

    private View.OnClickListener proximoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pickup comes first, then at least one destination, before the summary opens.
            if (objSolicitacaoEntrega == null) {
                Toast.makeText(activity, R.string.msg_entrega_ins_origem_vazio, Toast.LENGTH_LONG).show();
            } else if (objSolicitacaoEntrega.getListDestinoMercadorias().isEmpty()) {
                Toast.makeText(activity, R.string.msg_entrega_ins_destino_vazio, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(activity, EntregaResumoActivity.class);
                intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
                startActivityForResult(intent, REQUEST_RESUMO);
            }
        }
    };

    /**
     * The index travels with the extras and comes back in EntregaDestinoActivity's result, which
     * copies them.
     */
    private void abrirDestino(int index) {
        Intent intent = new Intent(activity, EntregaDestinoActivity.class);
        intent.putExtra(SolicitacaoEntrega.EXTRA_KEY, objSolicitacaoEntrega);
        // The destination at index is sent on its own, next to the whole request.
        intent.putExtra(DestinoMercadoria.EXTRA_KEY, objSolicitacaoEntrega.getListDestinoMercadorias().get(index));
        intent.putExtra(EntregaDestinoActivity.EXTRA_INDEX_DESTINO, index);
        startActivityForResult(intent, REQUEST_DESTINO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled screens change nothing. Every case below relies on data being present.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_ORIGEM:
                // Replaces the request with the one the address screen returned, which includes
                // the pickup it set.
                objSolicitacaoEntrega = (SolicitacaoEntrega) data.getSerializableExtra(SolicitacaoEntrega.EXTRA_KEY);
                exibirDados();
                break;
            case REQUEST_DESTINO_ENDERECO: {
                // The new destination is appended, then opened at once so its goods can be
                // entered. With two destinations already, it sits at index 2 and abrirDestino(2)
                // runs.
                List<DestinoMercadoria> lista = objSolicitacaoEntrega.getListDestinoMercadorias();
                lista.add((DestinoMercadoria) data.getSerializableExtra(DestinoMercadoria.EXTRA_KEY));
                exibirDados();
                abrirDestino(lista.size() - 1);
                break;
            }
            case REQUEST_DESTINO: {
                // Without a DestinoMercadoria the destination was deleted.
                int index = data.getIntExtra(EntregaDestinoActivity.EXTRA_INDEX_DESTINO, -1);
                DestinoMercadoria objDestinoMercadoria = (DestinoMercadoria) data.getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
                if (objDestinoMercadoria != null) {
                    // Relies on the result carrying back the index it was sent with. A missing
                    // index gives -1, which is out of range for set and remove.
                    objSolicitacaoEntrega.getListDestinoMercadorias().set(index, objDestinoMercadoria);
                } else {
                    // Removes by position. Later destinations shift down one place.
                    objSolicitacaoEntrega.getListDestinoMercadorias().remove(index);
                }
                exibirDados();
                break;
            }
            case REQUEST_RESUMO:
                // Confirmed: the next delivery starts from scratch.
                objSolicitacaoEntrega = null;
                exibirDados();
                break;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both tagged requests, so their callbacks do not run against a paused or
        // destroyed fragment.
        VolleyController.getInstance(activity).cancelRequest("ENTREGA_SOLICITACAO_RETOMAR", "AGRUPAMENTO_VEICULO_LISTAR");
    }
}
