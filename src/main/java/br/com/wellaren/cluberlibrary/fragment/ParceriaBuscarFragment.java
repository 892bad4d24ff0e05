package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.ParceiroAdapter;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.classe.TipoParceiro;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.ParceriaDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.ParceriaFiltroActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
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

/**
 * Lists partners from the webservice, optionally filtered by city, partner type and name. The
 * filter is chosen in ParceriaFiltroActivity and summarised in the top bar.
 */
public class ParceriaBuscarFragment extends BaseFragment {
    public static final String TAG = ParceriaBuscarFragment.class.getSimpleName();

    // Constantes
    public static final int REQUEST_FILTRO = 1002;
    /**
     * Request codes tell the two screen results apart in onActivityResult.
     */
    private static final int REQUEST_PARCEIRO_DETALHE = 1000;

    // SharedPreferences
    private SharedPreferences sharedPreferences;

    // Activity atual
    private Activity activity;

    // Filtro
    private ViewGroup layoutFiltro;
    private ViewGroup layoutFiltroValores;
    private ViewGroup layoutFooter;

    // Textos
    private TextView textFiltro;
    private TextView textCidade;
    private TextView textTipoParceiro;
    private TextView textNome;

    private ImageButton btnFooterClose;

    // Filtro (parâmetros)
    private Cidade objCidade;
    private TipoParceiro objTipoParceiro;
    /**
     * A null field means that part of the filter is unset. Null objects are sent as id 0, and a
     * null name as an empty string.
     */
    private String strNome;

    // Views
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ParceiroAdapter adapter;

    // Usuario
    private long usuarioId;

    // Click Listener do Filtro
    private View.OnClickListener layoutFiltroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Invocar tela de filtro para preenchimento e retorno de Cidade e Tipo de Parceiro
            Intent intent = new Intent(activity, ParceriaFiltroActivity.class);

            // Enviar Cidade e Tipo de Parceiro, se ja estiverem preenchidos
            intent.putExtra(Cidade.EXTRA_KEY, objCidade);
            // The current filter is sent so the filter screen starts from it. Null extras are
            // allowed for parts that are not set.
            intent.putExtra(TipoParceiro.EXTRA_KEY, objTipoParceiro);
            intent.putExtra("EXTRA_PARCEIRO_NOME", strNome);

            // Iniciar Activity de Filtro
            startActivityForResult(intent, REQUEST_FILTRO);
        }
    };

    private View.OnClickListener layoutFooterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Abrir link no navegador
            if(!TextUtils.isEmpty(ClUber.Defaults.PARCERIA_LINK)) {
                AppUtil.openWebPage(activity, ClUber.Defaults.PARCERIA_LINK);
            }
        }
    };

    private View.OnClickListener btnFooterCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Esconder footer
            layoutFooter.setVisibility(View.GONE);
        }
    };

    // Click Listener da lista
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Parceiro>() {
        @Override
        public void onClickListener(View view, int position, Parceiro parceiro) {
            // Invocar atividade com detalhes do Parceiro
            Intent intent = new Intent(activity, ParceriaDetalheActivity.class);

            // Enviar Parceiro selecionado
            intent.putExtra(Parceiro.EXTRA_KEY, parceiro);

            // Iniciar Activity
            startActivityForResult(intent, REQUEST_PARCEIRO_DETALHE);
        }

    };

    // Volley Callback
    private VolleyCallbackParams parceirosVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject object, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "parceirosVolleyCallback: onSuccess: " + object.toString());

            // Esconder barra de progresso e listar
            progressBar.setVisibility(View.GONE);

            // Parse do JSON
            JSONArray objJSON = object.getJSONArray("Parceiro");

            // Bind do adapter da lista
            Gson gson = new Gson();

            // Parse do JSON
            Type listType = new TypeToken<ArrayList<Parceiro>>(){}.getType();
            List<Parceiro> itens = gson.fromJson(objJSON.toString(), listType);

            // Listar dados
            if(activity != null && itens != null) {
                if(!itens.isEmpty()) {
                    // A new adapter is built for every response. listarParceiros has already
                    // cleared the previous one.
                    adapter = new ParceiroAdapter(activity, itens, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_parceria_buscar_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "parceirosVolleyCallback: onError: " + error);

            // Cancelar barra de progresso
            progressBar.setVisibility(View.GONE);

            // Obter os parâmetros anteriores
            final long cidadeID = (long) params.get("cidadeID");
            final long tipoParceiroID = (long) params.get("tipoParceiroID");
            // This shadows the field. The retry repeats the failed request's name, not whatever
            // the field holds now.
            final String strNome = (String) params.get("strNome");

            // Erro de conexão, exibir EmptyView genérica
            String errorMsg = error.getMessage();
            if(errorMsg.isEmpty()) errorMsg = getString(R.string.msg_parceria_buscar_listar_erro_default);
            // The retry repeats the same request with the same ids and name.
            showErrorView(errorMsg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Recarregar a lista de Parceiros
                    listarParceiros(cidadeID, tipoParceiroID, strNome);
                }
            });
        }
    };

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so state must
     * not depend on constructor arguments.
     */
    public ParceriaBuscarFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ParceriaBuscarFragment.
     */
    public static ParceriaBuscarFragment newInstance() {
        ParceriaBuscarFragment fragment = new ParceriaBuscarFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutView = inflater.inflate(R.layout.fragment_parceria_buscar, container, false);

        // Inicialização do Error View
        setupErrorView(layoutView, R.id.error_view, R.id.view_data);

        // Atividade atual
        activity = getLifecycleActivity();

        // Obter SharedPreferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        // Capturar views
        layoutFiltro = (ViewGroup) layoutView.findViewById(R.id.parceria_buscar_layout_filtro);
        layoutFiltroValores = (ViewGroup) layoutView.findViewById(R.id.parceria_buscar_layout_filtro_valores);
        layoutFooter = (ViewGroup) layoutView.findViewById(R.id.parceria_buscar_footer);

        textFiltro = (TextView) layoutView.findViewById(R.id.parceria_buscar_text_filtro);
        textCidade = (TextView) layoutView.findViewById(R.id.parceria_buscar_text_cidade);
        textTipoParceiro = (TextView) layoutView.findViewById(R.id.parceria_buscar_text_tipo_parceiro);
        textNome = (TextView) layoutView.findViewById(R.id.parceria_buscar_text_nome);

        btnFooterClose = (ImageButton) layoutView.findViewById(R.id.parceria_buscar_footer_btn);

        progressBar = (ProgressBar) layoutView.findViewById(R.id.parceria_buscar_progress);
        recyclerView = (RecyclerView) layoutView.findViewById(R.id.parceria_buscar_recyclerView_parceiro);

        // Setar os eventos de click
        layoutFiltro.setOnClickListener(layoutFiltroClickListener);
        layoutFooter.setOnClickListener(layoutFooterClickListener);
        btnFooterClose.setOnClickListener(btnFooterCloseClickListener);

        // Setar o recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // This tells the RecyclerView that its own size does not change with the number of
        // partners shown.
        recyclerView.setHasFixedSize(true);

        // Obter o ID do usuário
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Exibir filtro, caso tenha sido usado
        exibirFiltro();

        // Obter os dados
        carregarDados();

        return layoutView;
    }

    /**
     * Obter Parceiros a partir do WS, conforme o filtro atual.
     */
    private void carregarDados() {
        // Ids of 0 and a null name mean no filter. Null becomes an empty string in
        // listarParceiros.
        long cidadeID = (objCidade == null) ? 0 : objCidade.getCidadeID();
        long tipoParceiroID = (objTipoParceiro == null) ? 0 : objTipoParceiro.getTipoParceiroID();
        listarParceiros(cidadeID, tipoParceiroID, strNome);
    }

    /**
     * Obter Parceiros a partir do WS, conforme o filtro setado.
     */
    private void listarParceiros(final long cidadeID, final long tipoParceiroID, String strNome) {
        // Cancelar solicitações se ainda pendentes
        VolleyController.getInstance(activity).cancelRequest("PARCEIRO_LISTAR");

        // Esconder Empty View, caso esteja exibindo
        hideErrorView();

        // Exibir progresso enquanto carrega
        progressBar.setVisibility(View.VISIBLE);

        // Limpar o filtro anterior
        recyclerView.setAdapter(null);

        // Se o nome for nulo, usar string vazia
        String strParceiro = (strNome != null) ? strNome : "";

        // URL de webservice
        String url = getString(R.string.server_url_webservices) + "Parceiro/ListaParceiro";

        // Parâmetros de request
        Map<String, String> params = new HashMap<>();
        // Every parameter is sent as a string. An id of 0 leaves that part of the filter out, and
        // the name is never null here.
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidadeID", String.valueOf(cidadeID));
        params.put("tipoParceiroID", String.valueOf(tipoParceiroID));
        params.put("nome", strParceiro);

        // Parâmetros adicionais, usados para repetir a requisição em caso de erro
        Map<String, Object> addParams = new HashMap<>();
        // These raw values are handed back to onError for the retry. The keys and the long type
        // must stay in sync with the casts there.
        addParams.put("cidadeID", cidadeID);
        addParams.put("tipoParceiroID", tipoParceiroID);
        addParams.put("strNome", strParceiro);

        // Chamada do Webservice
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, parceirosVolleyCallback, addParams, "PARCEIRO_LISTAR");
    }

    /**
     * Exibir filtro setado, na barra do topo.
     */
    private void exibirFiltro() {
        // Se todos os parâmetros não estiverem preenchidos, exibir texto padrão
        if(objCidade == null && objTipoParceiro == null && TextUtils.isEmpty(strNome)) {
            // The default text shows only when no part of the filter is set. An empty name counts
            // as unset.
            textFiltro.setVisibility(View.VISIBLE);
            layoutFiltroValores.setVisibility(View.GONE);
        } else {
            // Esconder texto padrão, e exibir Layout com os valores selecionados
            textFiltro.setVisibility(View.GONE);
            layoutFiltroValores.setVisibility(View.VISIBLE);

            // Exibir os dados de Cidade, se selecionado
            if(objCidade != null) {
                textCidade.setText(objCidade.getCidadeDesc());
                textCidade.setVisibility(View.VISIBLE);
            } else {
                textCidade.setVisibility(View.GONE);
            }

            // Exibir os dados de Tipo de Parceiro, se selecionado
            if(objTipoParceiro != null) {
                textTipoParceiro.setText(objTipoParceiro.getTipoParceiroDesc());
                textTipoParceiro.setVisibility(View.VISIBLE);
            } else {
                textTipoParceiro.setVisibility(View.GONE);
            }

            // Exibir os dados de Nome, se digitado
            if(!TextUtils.isEmpty(strNome)) {
                // The name is shown inside literal double quotes, for example "pizza" with the
                // quotes.
                textNome.setText("\"" + strNome + "\"");
                textNome.setVisibility(View.VISIBLE);
            } else {
                textNome.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sobrescreve o metodo ao retornar de activities.
     *
     * @param requestCode (código de requisição).
     * @param resultCode  (código de resultado).
     * @param data        (Intent de dados).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Inicializar método da superclasse.
        super.onActivityResult(requestCode, resultCode, data);

        // Trazer de volta os dados do filtro
        if(requestCode == REQUEST_FILTRO) {
            // A cancelled filter screen keeps the previous filter and list. RESULT_OK expects data
            // to be non-null, because it is read without a check.
            if(resultCode == Activity.RESULT_OK) {
                // Obter os filtros para pesquisa
                objCidade = (Cidade) data.getSerializableExtra(Cidade.EXTRA_KEY);
                objTipoParceiro = (TipoParceiro) data.getSerializableExtra(TipoParceiro.EXTRA_KEY);
                strNome = data.getStringExtra("EXTRA_PARCEIRO_NOME");

                // Filtrar a lista novamente
                carregarDados();

                // Exibir o filtro
                exibirFiltro();
            }
        } else if(requestCode == REQUEST_PARCEIRO_DETALHE) {
            // The detail screen's RESULT_OK reloads the list without changing the filter.
            if(resultCode == Activity.RESULT_OK) {
                // Filtrar a lista novamente
                carregarDados();

                // Exibir o filtro
                exibirFiltro();
            }
        }
    }

    /**
     * This uses the same tag as listarParceiros, so it targets the pending list request.
     */
    @Override
    protected void onPause_onDestroy() {
        // Parar as solicitações
        VolleyController.getInstance(activity).cancelRequest("PARCEIRO_LISTAR");
    }
}
