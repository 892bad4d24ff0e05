/*
 * Runs the client's main map screen as a four-step flow held in mMode: pick a destination, choose
 * a service and payment on a quoted route, confirm the pickup point, then follow the accepted
 * trip. Each server call goes through VolleyController with its own callback, and route and
 * address lookups go through DirectionsRequest and GeocodeRequest. Each callback starts the next
 * step: a destination leads to directions, directions lead to a fare quote, and the quote leads to
 * creating the solicitacao. A single Handler runs the polling loops for nearby prestadores,
 * solicitacao status, prestador position and the time countdown, and changeMode, resetMode and the
 * lifecycle methods stop them. The GPS service binding, local broadcasts and the results of the
 * screens it opens all feed the same fields, while SharedPreferences keeps the active solicitacao
 * id and change counters across restarts.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.adapter.ServicoItemAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.GeoLocalizacao;
import br.com.wellaren.cluberlibrary.classe.MarkerPolyline;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.PrestadorMarker;
import br.com.wellaren.cluberlibrary.classe.PrestadorProximo;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoDestino;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoIDs;
import br.com.wellaren.cluberlibrary.classe.TipoVeiculo;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.location.DirectionsRequest;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.location.Places;
import br.com.wellaren.cluberlibrary.location.PlacesDevBase;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.ui.AvaliacaoActivity;
import br.com.wellaren.cluberlibrary.ui.ChatActivity;
import br.com.wellaren.cluberlibrary.ui.DestinoActivity;
import br.com.wellaren.cluberlibrary.ui.FormaPagamentoActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.PixActivity;
import br.com.wellaren.cluberlibrary.ui.PromocaoActivity;
import br.com.wellaren.cluberlibrary.ui.ServicoItemDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoOkActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitandoActivity;
import br.com.wellaren.cluberlibrary.ui.TarifaDinamicaConfirmaActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class MapsFragment extends BaseFragment implements OnMapReadyCallback {

    private static final String TAG = "MapsFragment";

    /**
     * Static, so every instance shares it. onResume sets it and onPause clears it, and the
     * prestador polling runnables only reach the server while it is true.
     */
    public static boolean mResume; //Status da Tela
    public static final String EXTRA_CANCELADO = "EXTRA_CANCELADO";
    public static final String EXTRA_ENDERECO_ALTERADO = "EXTRA_ENDERECO_ALTERADO";

    /**
     * The host activity, cast in onCreateView. It is the context for every request, dialog and
     * intent here.
     */
    private NavigationActivity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null until onMapReady runs. changeMode only clears the map when it is set.
     */
    private GoogleMap mMap;
    /**
     * Runs every polling loop. It is created in onCreateView and set to null in onDestroy, and
     * handlerPost uses it without a null check.
     */
    private Handler mHandler;
    private GpsServiceBind mService;
    /**
     * mBound is true only between onServiceConnected and either onServiceDisconnected or onStop.
     * mBindSolicitado records that bindService returned true, so onStop can unbind even if the
     * connection never arrived.
     */
    private boolean mBound = false;
    private boolean mBindSolicitado = false;
    /**
     * Pin bitmap per vehicle type id, built by tipoVeiculoVolleyCallback. It stays null until that
     * list loads, and several paths ask for the list again while it is null.
     */
    private LongSparseArray<Bitmap> sparseTipoVeiculoPin;
    /**
     * Markers of nearby prestadores keyed by prestador id, reconciled on each poll. changeMode
     * sets it to null when it clears the map.
     */
    private HashMap<Long, PrestadorMarker> mHashMarker;
    /**
     * Marker and connector line for each destination during a trip, keyed by destino id. It is
     * null after each map clear, so printPolyline rebuilds it on the next draw.
     */
    private LongSparseArray<MarkerPolyline> mSparseDestinoMarker;

    /**
     * Modes in forward order. onBackPressed steps back by subtracting one and callOnBack compares
     * against MODE_DESTINO, so the numeric order matters.
     */
    private static final int MODE_DESTINO = 1;
    private static final int MODE_ROTA = 2;
    private static final int MODE_ORIGEM = 3;
    private static final int MODE_VIAGEM = 4;

    /**
     * Tells criarSolicitacaoGeocodeCallback whether the address geocoded by validarEnderecos was
     * the origin or a destination.
     */
    private static final int ENDERECO_ORIGEM = 1;
    private static final int ENDERECO_DESTINO = 2;

    /**
     * Keys of the params maps that travel with a request to its callback, so a response can be
     * matched to the state that sent it.
     */
    private static final String PARAM_SOLICITACAO_DESTINO_TOKEN = "PARAM_SOLICITACAO_DESTINO_TOKEN";
    private static final String PARAM_SERVICO_ITEM_ID = "PARAM_SERVICO_ITEM_ID";
    private static final String PARAM_CAMPO_ENDERECO = "PARAM_CAMPO_ENDERECO";
    private static final String PARAM_INDEX = "PARAM_INDEX";
    private static final String PARAM_ATUALIZAR_ROTA = "PARAM_ATUALIZAR_ROTA";

    private int mMode = MODE_DESTINO;
    /**
     * Retry interval, in seconds, of runnableGps while the service, the fix or the map is not
     * ready.
     */
    private int mSecondsRefresh = 1;
    /**
     * Set when the pickup point was moved in MODE_ORIGEM. The next entry to MODE_ROTA then asks
     * for fresh directions instead of redrawing the stored route.
     */
    private boolean flagNewLatLng = false;
    /**
     * Poll intervals in seconds. setTsGps overwrites the two prestador ones from the TS_GPS
     * setting, and the status interval stays at 10.
     */
    private int mSecondsRefreshPrestador = ClUber.Defaults.TS_GPS;
    private int mSecondsRefreshSolicitacao = 10;
    private int mSecondsRefreshPrestadores = 10;
    /**
     * Duration of the prestador marker glide. setTsGps can only shorten it below one default GPS
     * interval.
     */
    private int mMilisecondsMoveCar = ClUber.Defaults.TS_GPS * Constantes.MILISEGUNDOS_POR_SEGUNDO;
    /**
     * Attempt counter for the startup requests. Each error increments it, and the request is
     * repeated while the counter is at most TENTATIVAS_QTDE. So 5 requests are made in total
     * (counter 1 to 5), and the sixth value shows the connection alert.
     */
    private int mTentativa = 1;
    private static final int TENTATIVAS_QTDE = 5;
    private static final int ALERTA_CONEXAO = 1;
    private static final int ALERTA_AVALIACAO = 2;
    private static final int ALERTA_PIX = 3;
    /**
     * Which alert the shared alert card shows. btnAlertaClickListener branches on the same value.
     */
    private int mAlertaTipo;
    /**
     * Epoch millis of the last route time estimate. Zero makes the next check in
     * shouldAndCallDirections run at once.
     */
    private long mTimeLastDirections = 0;
    /**
     * Minimum gap between route estimates during a trip. Each directions answer and each
     * straight-line estimate recompute it from the remaining time.
     */
    private long mTimeRefreshDirections = Constantes.MILISEGUNDOS_POR_SEGUNDO * 60; //1min
    private final long mTimeRefreshDirectionsTime = Constantes.MILISEGUNDOS_POR_SEGUNDO * 60; //1min
    private final long mTimeRefreshBtnViagemRefresh = Constantes.MILISEGUNDOS_POR_SEGUNDO * 60; //1min
    /**
     * Latest fix from the GPS service. A value of 0,0 stands for no fix and makes the location
     * button do nothing.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    /**
     * Remaining time in seconds, from directions or the straight-line estimate.
     * runnableViagemTempo lowers it by 60 each minute.
     */
    private int mDirectionsDurationValue = 0;
    /**
     * Chooses the MAPS_API_NATIVO geocoder type for reverse geocoding and for the current-location
     * lookup.
     */
    private boolean mGeocodeMapaNativo = false;
    /**
     * Set from MODO_PREVISAO_VIAGEM: F, M or MP, compared ignoring case, so at most one of the
     * three is true. They select the branches in shouldAndCallDirections.
     */
    private boolean mModoPrevisaoViagemFinal = false;
    private boolean mModoPrevisaoViagemMeio = false;
    private boolean mModoPrevisaoViagemMeioPrevisao = false;
    /**
     * Whether the middle or the final estimate calls directions, or uses the straight-line
     * estimate instead.
     */
    private boolean mConsultaDirectionsViagemMeio = false;
    private boolean mConsultaDirectionsViagemFinal = false;
    /**
     * Armed on each entry to MODE_VIAGEM. In mode M it is cleared after the first middle estimate,
     * and in mode MP it stays set. While set, the refresh gap is half the remaining time.
     */
    private boolean flagConsultaPrevisaoViagemMeio = false;
    /**
     * Set by a map gesture, or by the location button in MODE_ORIGEM, so that only those camera
     * stops trigger a reverse geocode.
     */
    private boolean flagUsuarioMoveuMapa = false;
    private boolean mGravarClienteOnLine = false;
    /**
     * One-shot request to fit the camera on the next drawn route. printPolyline clears it when it
     * uses it.
     */
    private boolean flagBounds = false;

    /**
     * Pending evaluations from the last check. The alert button opens only the first one.
     */
    private List<SolicitacaoIDs> listSolicitacaoIDs;
    private long usuarioId;
    private Marker markerOrigem;
    private Polyline polyline, polylineOrigem;
    /**
     * The route being quoted before a solicitacao exists. Its token tags directions and fare
     * requests so stale answers can be dropped.
     */
    private SolicitacaoDestino objSolicitacaoDestino;
    /**
     * The active solicitacao, replaced by server responses and broadcasts. It is null when nothing
     * is active.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * The chosen payment. Null means none is chosen yet, which validar rejects in MODE_ROTA.
     */
    private FormaPagamento objFormaPagamento;
    /**
     * Trip prestador details and its map marker. The marker's position is also the start point of
     * every trip route estimate.
     */
    private PrestadorVeiculo objPrestadorVeiculo;
    private PrestadorMarker objPrestadorMarker;
    /**
     * Shared by solicitacao creation and the history geocode, and dismissed by their callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Hint next to the trip refresh button. It is dismissed before a new one is built and in
     * onPause_onDestroy.
     */
    private Balloon balloon;

    // Components UI
    private ImageView imgPin;
    private TextView textBusca, textOrigemEndereco, textOrigemMover;
    private TextView textTipoServico, textTipoServicoMensagem, textValorAtualizado, textValorAtualizadoComplemento;
    private ViewGroup layoutTipoServico;
    private ViewGroup layoutOrigem;
    private ViewGroup layoutViagem;
    private ErrorView errorView;
    /**
     * recyclerView lists the quoted service items. recyclerViewEnderecoHistorico lists recent
     * addresses on the search card.
     */
    private RecyclerView recyclerView, recyclerViewEnderecoHistorico;
    private ImageButton btnTipoServicoHelp, btnChat, btnRecyclerLeft, btnRecyclerRight;
    private FloatingActionButton btnLocalizacao, btnShare;
    private Button btnTipoPagamento, btnRotaProximo, btnOrigemProximo;
    private TextView textBtnCupomCount;
    private View btnCupom;
    private ViewGroup layoutValorAtualizado;

    private MapView mMapView;
    private ProgressBar progressBar;
    private ProgressBar progressBarViagemRefresh;
    /**
     * Adapter of the quoted service items. It is recreated for every fare result and set to null
     * by resetMode and by changeMode to MODE_DESTINO.
     */
    private ServicoItemAdapter adapter;
    /**
     * Passed on to several of the screens this fragment opens. mAnuncioReceiver can replace it at
     * any time.
     */
    private ModelAnuncios modelAnuncios;

    // Views Resumo
    private TextView textPrestadorChegouOrigem;
    private ImageView imgPrestador;
    private TextView textPrestadorNome, textVeiculo, textVeiculoPlaca;
    private TextView textViagemPrevisao;
    private ImageButton btnViagemRefresh;

    // Alerta
    private ViewGroup cardBusca;
    private ViewGroup cardAlerta;
    private TextView textAlerta;
    private Button btnAlerta;

    // Request code for start activityforresult
    private static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_TIPO_PAGAMENTO = 1002;
    private static final int REQUEST_SOLICITANDO = 1003;
    private static final int REQUEST_ANDAMENTO = 1004;
    private static final int REQUEST_AVALIACAO_PENDENTE = 1005;
    private static final int REQUEST_TARIFA_DINAMICA_CONFIRMA = 1006;
    private static final int REQUEST_PROMOCAO = 1007;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1008;
    private static final int REQUEST_PIX = 1009;

    /**
     * Puts ModelAnuncios in the argument bundle, so onCreate can read it back when the fragment is
     * recreated.
     */
    public static MapsFragment newInstance(ModelAnuncios modelAnuncios) {

        MapsFragment fragment = new MapsFragment();

        Bundle args = new Bundle();
        args.putSerializable(ModelAnuncios.EXTRA_KEY, modelAnuncios);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was built through newInstance. Otherwise
        // modelAnuncios stays null until mAnuncioReceiver supplies one.
        if (getArguments() != null) {
            this.modelAnuncios = (ModelAnuncios) getArguments().getSerializable(ModelAnuncios.EXTRA_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_maps, container, false);

        // The host must be a NavigationActivity, or this cast throws.
        activity = (NavigationActivity) getLifecycleActivity();
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        // Is 0 when no user id is stored. It is sent as clienteID by most of the client requests
        // below.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Obtem componentes de suporte do mapa
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded by hand. This call and the onResume, onPause,
        // onDestroy and onLowMemory overrides do that.
        mMapView.onCreate(savedInstanceState);

        mMapView.onResume(); // needed to get the map to display immediately

        try {
            // A failure here is only logged, and setup goes on.
            MapsInitializer.initialize(getLifecycleActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Carrega o mapa de forma assíncrona
        mMapView.getMapAsync(this);

        // Obtem componentes na tela
        errorView = (ErrorView) view.findViewById(R.id.maps_error_footer);
        progressBar = (ProgressBar) view.findViewById(R.id.maps_progress);
        imgPin = (ImageView) view.findViewById(R.id.maps_img_pin);
        cardBusca = (ViewGroup) view.findViewById(R.id.maps_card_busca);
        textBusca = (TextView) view.findViewById(R.id.maps_text_busca);
        btnLocalizacao = (FloatingActionButton) view.findViewById(R.id.maps_btn_localizacao);
        btnShare = (FloatingActionButton) view.findViewById(R.id.maps_btn_share);
        layoutTipoServico = (ViewGroup) view.findViewById(R.id.maps_view_tipo_servico);
        layoutOrigem = (ViewGroup) view.findViewById(R.id.maps_view_origem);
        layoutViagem = (ViewGroup) view.findViewById(R.id.maps_view_viagem);
        recyclerView = (RecyclerView) view.findViewById(R.id.maps_recyclerView);
        btnTipoPagamento = (Button) view.findViewById(R.id.maps_btn_forma_pagamento);
        btnCupom = view.findViewById(R.id.maps_layout_btn_cupom);
        btnRotaProximo = (Button) view.findViewById(R.id.maps_btn_tipo_servico_proximo);
        btnOrigemProximo = (Button) view.findViewById(R.id.maps_btn_origem_proximo);
        btnTipoServicoHelp = (ImageButton) view.findViewById(R.id.maps_btn_tipo_servico_help);
        textTipoServico = (TextView) view.findViewById(R.id.maps_text_tipo_servico);
        textTipoServicoMensagem = (TextView) view.findViewById(R.id.maps_text_tipo_servico_mensagem);
        layoutValorAtualizado = (ViewGroup) view.findViewById(R.id.maps_layout_valor_atualizado);
        textValorAtualizado = (TextView) view.findViewById(R.id.maps_text_valor_atualizado);
        textValorAtualizadoComplemento = (TextView) view.findViewById(R.id.maps_text_valor_atualizado_complemento);
        textBtnCupomCount = (TextView) view.findViewById(R.id.maps_text_btn_cupom_count);
        textOrigemMover = (TextView) view.findViewById(R.id.maps_text_origem_mover);
        textOrigemEndereco = (TextView) view.findViewById(R.id.maps_text_origem_endereco);
        imgPrestador = (ImageView) view.findViewById(R.id.maps_img_viagem_prestador);
        textPrestadorNome = (TextView) view.findViewById(R.id.maps_text_viagem_prestador);
        textVeiculo = (TextView) view.findViewById(R.id.maps_text_viagem_veiculo);
        textVeiculoPlaca = (TextView) view.findViewById(R.id.maps_text_viagem_veiculo_placa);
        textViagemPrevisao = (TextView) view.findViewById(R.id.maps_text_viagem_previsao);
        textPrestadorChegouOrigem = (TextView) view.findViewById(R.id.maps_text_prestador_chegou_origem);
        btnViagemRefresh = (ImageButton) view.findViewById(R.id.maps_btn_viagem_refresh);
        progressBarViagemRefresh = (ProgressBar) view.findViewById(R.id.maps_progress_viagem_refresh);
        cardAlerta = (ViewGroup) view.findViewById(R.id.maps_aviso_card);
        textAlerta = (TextView) view.findViewById(R.id.maps_aviso_text);
        btnAlerta = (Button) view.findViewById(R.id.maps_aviso_btn);
        btnChat = (ImageButton) view.findViewById(R.id.maps_btn_chat);
        btnRecyclerLeft = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_left);
        btnRecyclerRight = (ImageButton) view.findViewById(R.id.maps_btn_recycler_view_right);
        recyclerViewEnderecoHistorico = (RecyclerView) view.findViewById(R.id.maps_recyclerView_endereco_historico);

        //RecyclerView Configuration
        setupRecyclerView();

        //RecyclerViewEnderecoHistorico Configuration
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // The history list is always vertical. The service list layout is chosen separately in
        // setupRecyclerView.
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewEnderecoHistorico.setLayoutManager(layoutManager);
        recyclerViewEnderecoHistorico.setHasFixedSize(false);
        recyclerViewEnderecoHistorico.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Adiciona os listenners
        textBusca.setOnClickListener(textBuscaClickListener);
        btnAlerta.setOnClickListener(btnAlertaClickListener);
        btnLocalizacao.setOnClickListener(btnLocationClickListener);
        btnShare.setOnClickListener(btnShareClickListener);
        btnChat.setOnClickListener(btnChatClickListener);
        btnTipoServicoHelp.setOnClickListener(btnTipoServicoClickListener);
        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnCupom.setOnClickListener(btnCupomClickListener);
        btnRotaProximo.setOnClickListener(btnRotaProximoClickListener);
        btnOrigemProximo.setOnClickListener(btnOrigemProximoClickListener);
        btnViagemRefresh.setOnClickListener(btnViagemRefreshClickListener);
        layoutViagem.setOnClickListener(layoutViagemClickListener);

        // runnableGps keeps polling until the bound GPS service has a fix and the map is ready,
        // then centres the camera once.
        mHandler = new Handler();
        mHandler.post(runnableGps);

        //Iniciando a tela
        cardBusca.setVisibility(View.VISIBLE);
        // The search card stays disabled until acompanharVolleyCallback or showAlerta has settled
        // whether a solicitacao is active.
        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);

        //Ler Configurações
        setTsGps(sharedPreferences.getInt("TS_GPS", ClUber.Defaults.TS_GPS));
        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", ClUber.Defaults.GEOCODE_MAPA_NATIVO);
        String modoPrevisaoViagem = sharedPreferences.getString("MODO_PREVISAO_VIAGEM", ClUber.Defaults.MODO_PREVISAO_VIAGEM);
        // An unknown value leaves all three modes false, and shouldAndCallDirections then never
        // refreshes the estimate by itself.
        mModoPrevisaoViagemFinal = modoPrevisaoViagem.equalsIgnoreCase("F");
        mModoPrevisaoViagemMeio = modoPrevisaoViagem.equalsIgnoreCase("M");
        mModoPrevisaoViagemMeioPrevisao = modoPrevisaoViagem.equalsIgnoreCase("MP");
        mConsultaDirectionsViagemMeio = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_MEIO", ClUber.Defaults.CONSULTA_DIRECTIONS_VIAGEM_MEIO);
        mConsultaDirectionsViagemFinal = sharedPreferences.getBoolean("CONSULTA_DIRECTIONS_VIAGEM_FINAL", ClUber.Defaults.CONSULTA_DIRECTIONS_VIAGEM_FINAL);
        mGravarClienteOnLine = sharedPreferences.getBoolean("GRAVAR_CLIENTE_ONLINE", ClUber.Defaults.GRAVAR_CLIENTE_ONLINE);
        // Replaces the initial value before any trip starts. Directions callbacks and the
        // straight-line estimate recompute it later.
        mTimeRefreshDirections = 60000;
        // Loads the vehicle pin bitmaps early, so prestador markers can get their icons on the
        // first poll.
        listarTipoVeiculos();

        //SolicitacaoReceiver
        IntentFilter filter = new IntentFilter();
        // Trip events from elsewhere in the app arrive as local broadcasts. All three receivers
        // are unregistered in onDestroy.
        filter.addAction("ACTION_ATUALIZAR_SOLICITACAO");
        filter.addAction("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        filter.addAction("ACTION_ATUALIZAR_SOLICITACAO_TRAJETO_ALTERADO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mStatusReceiver, filter);

        //AvaliacaoReceiver
        IntentFilter filterVerificar = new IntentFilter();
        filterVerificar.addAction("ACTION_VERIFICAR_AVALIACAO");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mVerificarAvaliacaoReceiver, filterVerificar);

        //AnuncioReceiver
        IntentFilter filterAnuncio = new IntentFilter("ACTION_ANUNCIO_GET");
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, filterAnuncio);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap mMap) {

        this.mMap = mMap;
        // The blue location dot needs the runtime permission. Without it the map just has no dot.
        if (PermissionUtil.checkLocationPermission(activity))
            this.mMap.setMyLocationEnabled(true);

        // The fragment's own btnLocalizacao replaces the built-in location button.
        this.mMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.mMap.getUiSettings().setRotateGesturesEnabled(false);
        this.mMap.getUiSettings().setMapToolbarEnabled(false);

        // Returning true consumes every marker click, so the map shows no info window and does not
        // move the camera on a tap.
        this.mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        // The camera starts on the stored fix, and iniciarFluxo then decides which state the
        // screen is in.
        moverMapaInicio();
        iniciarFluxo();
    }

    /**
     * Start of the startup chain, also rerun by the connection retry button. With EXIGE_AVALIACAO
     * set it checks pending evaluations first, and that callback goes on to verificarAcompanhar
     * when none are pending.
     */
    private void iniciarFluxo() {
        setupRecyclerView();
        setTsGps(sharedPreferences.getInt("TS_GPS", ClUber.Defaults.TS_GPS));

        boolean exigeAvaliacao = sharedPreferences.getBoolean("EXIGE_AVALIACAO", false);
        if (exigeAvaliacao)
            verificarAvaliacaoPendente();
        else
            verificarAcompanhar();
    }

    /**
     * Swaps the search card for the alert card, with texts set by mAlertaTipo. Any other value
     * only hides the search card.
     */
    private void showAlerta() {

        cardBusca.setVisibility(View.GONE);

        if (mAlertaTipo == ALERTA_CONEXAO) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_config_erro_default);
            btnAlerta.setText(R.string.maps_btn_config_tente_novamente);
        }
        else if (mAlertaTipo == ALERTA_AVALIACAO) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.maps_label_avaliar);
            btnAlerta.setText(R.string.maps_btn_avaliar);
        }
        else if (mAlertaTipo == ALERTA_PIX) {
            cardAlerta.setVisibility(View.VISIBLE);
            textAlerta.setText(R.string.msg_maps_pix_aguardando_pagamento);
            btnAlerta.setText(R.string.maps_btn_pix_aguardando_pagamento);
        }
    }

    /**
     * Asks the server for the active or latest solicitacao, sending 0 when no active id is stored.
     * acompanharVolleyCallback then chooses the mode from the returned status.
     */
    private void verificarAcompanhar() {
        long ativoSolicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);

        final String url = getString(R.string.server_url_webservices) + "Cliente/SolicitacaoMapa";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("solicitacaoID", String.valueOf(ativoSolicitacaoId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                params, acompanharVolleyCallback, "SOLICITACAO_ACOMPANHAR");
    }

    /**
     * The answer lands in avaliacaoPendenteVolleyCallback. It either shows the evaluation alert or
     * goes on with verificarAcompanhar.
     */
    private void verificarAvaliacaoPendente() {
        final String url = getString(R.string.server_url_webservices) + "Cliente/ObjAvaliacoesPendentes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                params, avaliacaoPendenteVolleyCallback, "AVALIACAO_PENDENTE");
    }

    /**
     * Only MODE_ROTA is checked, payment first and then a selected service, so other modes always
     * pass. Only the first failing message is shown, as a long toast.
     */
    private boolean validar() {

        String msg = null;

        if (mMode == MODE_ROTA) {

            if (objFormaPagamento == null) {
                msg = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);
            }
            else if (adapter == null || adapter.getSelectedItem() == null) {
                msg = getString(R.string.msg_maps_tipo_servico_nao_selecionado);
            }
        }

        boolean valido = TextUtils.isEmpty(msg);

        if (!valido)
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

        return valido;
    }

    /**
     * The dialog is shown before validation, because validarEnderecos may start an async geocode
     * whose callback comes back here. The isShowing check keeps one dialog across those rounds.
     * The request is only sent once every address has a city and state.
     */
    private void criarSolicitacao() {

        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_solicitacao_criar_processando), true, false);
        }

        if (validarEnderecos()) {

            String url = getString(R.string.server_url_webservices) + "Solicitacao/CriarSolicitacao";

            Map<String, String> params = new HashMap<>();
            params.put("ClienteID", String.valueOf(usuarioId));
            params.put("Ambiente", "A");
            params.put("SimulacaoID", String.valueOf(objSolicitacaoDestino.getSimulacaoID()));
            params.put("OrigemEndereco", objSolicitacaoDestino.getOrigemEndereco());
            params.put("OrigemLat", objSolicitacaoDestino.getOrigemLat());
            params.put("OrigemLon", objSolicitacaoDestino.getOrigemLon());
            params.put("OrigemCEP", objSolicitacaoDestino.getOrigemCEP());
            params.put("OrigemPlaceID", objSolicitacaoDestino.getOrigemPlaceID());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getMapsApiID()));
            params.put("CidadeDesc", objSolicitacaoDestino.getCidadeDesc());
            params.put("EstadoSigla", objSolicitacaoDestino.getEstadoSigla());
            params.put("DistanciaEstimada", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
            params.put("TempoEstimado", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
            params.put("TipoPagamentoID", String.valueOf(objSolicitacaoDestino.getTipoPagamentoID()));
            params.put("CartaoID", String.valueOf(objSolicitacaoDestino.getCartaoID()));
            params.put("Valor", String.valueOf(objSolicitacaoDestino.getValor()));
            params.put("ValorDesconto", String.valueOf(objSolicitacaoDestino.getValorDesconto()));
            params.put("RetornoSomado", String.valueOf(true));
            params.put("objCalculoServicoItem", objSolicitacaoDestino.getJsonCalculoServicoItem());
            params.put("lstDestino", new Gson().toJson(objSolicitacaoDestino.getLstDestino()));
            // Sends 0 when no promotion is attached to the quote.
            params.put("PromocaoID", String.valueOf(objSolicitacaoDestino.getObjPromocao() == null ? 0 : objSolicitacaoDestino.getObjPromocao().getPromocaoID()));

            // criarSolicitacaoVolleyCallback handles the normal path as well as the Pix and
            // card-completion branches.
            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url,
                    params, criarSolicitacaoVolleyCallback, "SOLICITACAO_CRIAR");

        }
    }

    /**
     * Stops the trip loops before handing over to SolicitandoActivity. Its result comes back as
     * REQUEST_SOLICITANDO, which restarts status polling.
     */
    private void abrirSolicitando() {

        if (mHandler != null) {
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableViagemTempo);
        }

        Intent intent = new Intent(activity, SolicitandoActivity.class);
        intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        intent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
        startActivityForResult(intent, REQUEST_SOLICITANDO);
    }

    /**
     * With mostrarAlerta the Pix alert card stays visible behind PixActivity, so the client can
     * reopen it through btnAlerta. Needs objSolicitacaoCliente with its solicitacao.
     */
    private void abrirPix(boolean mostrarAlerta) {

        if (mostrarAlerta) {
            mAlertaTipo = ALERTA_PIX;
            showAlerta();
        }

        Intent intent = new Intent(activity, PixActivity.class);
        intent.putExtra(Pix.EXTRA_KEY, objSolicitacaoCliente.getObjPix());
        intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
        startActivityForResult(intent, REQUEST_PIX);
    }

    /**
     * Fits the camera to all points, then zooms out half a level for margin. For example, a fit at
     * zoom 14 ends at 13.5. An empty list makes LatLngBounds.Builder.build throw, which is caught
     * and only logged.
     */
    private void boundLocations(List<LatLng> pointsDestino, boolean animate) {

        try {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : pointsDestino)
                builder.include(point);

            LatLngBounds bounds = builder.build();
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Constantes.MAP_BOUNDS_PADDING));
            float zoom = mMap.getCameraPosition().zoom;
            if (zoom > 0)
                zoom -= 0.5f;

            if (animate)
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));
            else
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the prestadores around the current fix. prestadoresVolleyCallback reconciles their
     * markers.
     */
    private void consultarPrestadores() {

        // Without pins the markers would keep the default icon, so another load of the vehicle
        // types is attempted.
        if (sparseTipoVeiculoPin == null) {
            listarTipoVeiculos();
        }

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadoresProximos";

        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(mLatitude));
        params.put("longitude", String.valueOf(mLongitude));
        params.put("gravarClienteOnLine", String.valueOf(mGravarClienteOnLine));
        params.put("clienteID", String.valueOf(usuarioId));

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params, prestadoresVolleyCallback, "PRESTADOR_ATIVOS");
    }

    private void listarTipoVeiculos() {

        // Skipped while the fragment is closing, because getString and the activity cannot be used
        // then.
        if (isClosed())
            return;

        String url = getString(R.string.server_url_webservices) + "TipoVeiculo";
        Map<String, String> params = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                params, tipoVeiculoVolleyCallback, "TIPO_VEICULO_LISTAR");
    }

    /**
     * True when the host is gone or finishing, or when the fragment is being removed, is detached
     * or is not added.
     */
    private boolean isClosed() {
        return (getLifecycleActivity() == null || getLifecycleActivity().isFinishing() || isRemoving() || isDetached() || !isAdded());
    }

    /**
     * Posts the route metrics for a fare quote. The token in calculoParams lets
     * calcularValoresVolleyCallback drop an answer meant for an older route.
     */
    private void calcularValores() {

        String url = getString(R.string.server_url_webservices) + "ServicoItem/CalcularValores?simulacao=true";
        Map<String, String> params = new HashMap<>();
        params.put("distancia", String.valueOf(objSolicitacaoDestino.getDistanciaEstimada()));
        params.put("tempo", String.valueOf(objSolicitacaoDestino.getTempoEstimado()));
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("latitude", objSolicitacaoDestino.getOrigemLat());
        params.put("longitude", objSolicitacaoDestino.getOrigemLon());
        params.put("quantidadeDestinos", String.valueOf(objSolicitacaoDestino.getQuantidadeDestinos()));
        params.put("origemCidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("origemEstado", objSolicitacaoDestino.getEstadoSigla());
        params.put("ListaDestinoCidade", new Gson().toJson(objSolicitacaoDestino.getListDestCidades()));

        // In MODE_ORIGEM the current service item id is added, because the callback then takes
        // only the first item of the returned list.
        if (mMode == MODE_ORIGEM) {

            if (objSolicitacaoDestino.getObjCalculoServicoItem() != null && objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID() > 0)
                params.put("servicoItemID", String.valueOf(objSolicitacaoDestino.getObjCalculoServicoItem().getServicoItemID()));
        }

        params.put("EnderecoOrigem", objSolicitacaoDestino.getOrigemEndereco());
        params.put("EnderecoDestino", objSolicitacaoDestino.getUltimoDestinoEndereco());
        params.put("Ambiente", "A");
        // Route data is sent only when directions were stored on the quote. A route without
        // destinations has none.
        if (objSolicitacaoDestino.getObjDirections() != null) {
            params.put("InformacoesDirections", objSolicitacaoDestino.getObjDirections().getJsonObject());
            params.put("RotaSimulacao", objSolicitacaoDestino.getObjDirections().getPolylineEncoded());
            params.put("MapsApiID", String.valueOf(objSolicitacaoDestino.getObjDirections().getMapsApiId()));
        }

        Map<String, Object> calculoParams = new HashMap<>();
        calculoParams.put(PARAM_SOLICITACAO_DESTINO_TOKEN, objSolicitacaoDestino.getToken());

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url,
                params, calcularValoresVolleyCallback, calculoParams, "SERVICO_ITEM_LISTAR");
    }

    /**
     * An empty list replaces the panel with the error view, whose retry reruns MODE_ROTA.
     * Otherwise a new adapter is bound, and just before the list draws, the first selectable item
     * is clicked. That loads its payment and texts without a tap.
     */
    private void exibirValores(List<CalculoServicoItem> listServicoItem) {

        if (listServicoItem.isEmpty()) {

            layoutTipoServico.setVisibility(View.GONE);

            errorView.setVisibility(View.VISIBLE);
            errorView.setSubtitle(R.string.msg_maps_tipo_servico_vazio);
            errorView.setRetryListener(new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    changeMode(MODE_ROTA);
                }
            });
        }
        else {

            // Tells the adapter whether it sits in the three-column grid or the horizontal row.
            boolean isGrid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
            // The discount bar appears only when the route has destinations. The same condition
            // gates Pix in the payment requests.
            boolean exibirBarraDesconto = !objSolicitacaoDestino.getLstDestino().isEmpty();

            adapter = new ServicoItemAdapter(activity, listServicoItem, listClickListener, null, isGrid, exibirBarraDesconto);
            recyclerView.setAdapter(adapter);

            // Seleciona o primeiro item disponível após o desenho da lista
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {

                try {
                    // Removed first, so the automatic click fires once and not on every redraw.
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // If the holder is not laid out yet, the lookup returns null and the call
                    // throws. The empty catch then leaves nothing selected.
                    recyclerView.findViewHolderForAdapterPosition(adapter.getFirstSelectable()).itemView.performClick();
                    // Fits the camera to the stored route again once the list is shown.
                    if (objSolicitacaoDestino != null && objSolicitacaoDestino.getPolyline() != null)
                        boundLocations(objSolicitacaoDestino.getPolyline(), false);
                }
                catch (Exception e) {
                }

                return true;
                }
            });

            // The coupon badge is refreshed for the new quote's city and state.
            carregarCupomCount();
        }
    }

    /**
     * Limpa os dados da atividade ativa.
     */
    private void limparAtividadeAtiva() {

        // The close broadcast must read ATIVO_SOLICITACAO_ID before the editor removes it. commit
        // writes synchronously, so the cleared keys are stored before the mode reset.
        Intent intent = new Intent("ACTION_SOLICITACAO_CLOSE");
        intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.remove("ATIVO_TRAJETO_ALTERADO");
        editor.remove("ATIVO_PRESTADOR_ALTERADO");
        editor.commit();

        // resetMode drops all trip state and returns to MODE_DESTINO. The address history is then
        // fetched again for the search card.
        resetMode();
        listarEnderecoHistorico();
    }

    private void getDirections() {
        getDirections(false);
    }

    /**
     * mode and refresh travel with the request, so directionsCallback can ignore answers that
     * arrive after a mode change. MODE_ROTA routes the quoted origin through all destinations.
     * MODE_VIAGEM routes from the prestador marker, so objPrestadorMarker must be set.
     */
    private void getDirections(boolean atualizarRota) {

        Map<String, Object> params = new HashMap<>();
        params.put("mode", mMode);
        params.put("refresh", atualizarRota);

        if (mMode == MODE_ROTA) {

            // The token ties the answer to this exact quote.
            params.put(PARAM_SOLICITACAO_DESTINO_TOKEN, objSolicitacaoDestino.getToken());
            LatLng pointOrigem = objSolicitacaoDestino.getOrigemLatLng();
            List<LatLng> pointsDestino = objSolicitacaoDestino.getListLatLngDestino();

            DirectionsRequest.getDirections(activity, pointOrigem, pointsDestino,
                    directionsCallback, params, Constantes.Tipos.DIRECTIONS_CALCULAR_VALORES);
        }
        else if (mMode == MODE_VIAGEM) {

            // Stamped before the request, so shouldAndCallDirections waits a full interval even
            // while this request is still pending.
            mTimeLastDirections = System.currentTimeMillis();

            // The prestador is on another trip, so the route passes that trip's point before
            // reaching this pickup.
            if (objSolicitacaoCliente.isPrestadorOutraViagem()) {

                LatLng origemLatLng = objPrestadorMarker.getLatLng();
                List<LatLng> pointsDestino = new ArrayList<>();
                pointsDestino.add(objSolicitacaoCliente.getOutraViagemLatLng());
                pointsDestino.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());
                params.put(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

                DirectionsRequest.getDirections(activity, origemLatLng, pointsDestino,
                        directionsCallback, params, Constantes.Tipos.DIRECTIONS_AGUARDANDO);
            }
            else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {

                // Waiting for pickup: the route runs from the prestador to the pickup point only.
                LatLng origemLatLng = objPrestadorMarker.getLatLng();
                LatLng destino = objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng();
                params.put(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

                DirectionsRequest.getDirections(activity, origemLatLng, destino,
                        directionsCallback, params, Constantes.Tipos.DIRECTIONS_AGUARDANDO);
            }
            else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {

                // A trip without destinations has nothing to estimate, so the time, the refresh
                // button and the drawn routes are cleared.
                if (objSolicitacaoCliente.getLstDestino().isEmpty()) {

                    textViagemPrevisao.setText(null);

                    btnViagemRefresh.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    if (markerOrigem != null)
                        markerOrigem.remove();
                    if (polylineOrigem != null)
                        polylineOrigem.remove();
                    if (polyline != null)
                        polyline.remove();
                }
                else {

                    LatLng origemLatLng = objPrestadorMarker.getLatLng();
                    // The same destination list, with the same false argument, feeds the
                    // straight-line estimate in getDirectionsMatematicamente.
                    List<LatLng> pointsDestino = objSolicitacaoCliente.getListLatLngDestino(false);
                    params.put(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());

                    DirectionsRequest.getDirections(activity, origemLatLng, pointsDestino,
                            directionsCallback, params, Constantes.Tipos.DIRECTIONS_EM_VIAGEM);
                }
            }
            else {
                // No trip state matched. After a manual refresh, only the button is restored so
                // the spinner does not stay up.
                if (atualizarRota) {
                    progressBarViagemRefresh.setVisibility(View.GONE);
                    btnViagemRefresh.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Merges a newer copy of the active solicitacao from polling, broadcasts or
     * SolicitandoActivity. A copy for another id, or one arriving while none is held, is ignored.
     * Once the ids match, the held copy is always replaced. Changes are checked in order: the
     * prestador counter, the status, the trajeto counter, then the pickup-arrival flag.
     */
    private void processarStatus(SolicitacaoCliente solicitacaoNova) {

        boolean alterouPrestador = false;
        if (objSolicitacaoCliente != null && solicitacaoNova.getObjSolicitacao().getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()) {

            if (solicitacaoNova.getObjSolicitacao().getPrestadorAlterado() > objSolicitacaoCliente.getObjSolicitacao().getPrestadorAlterado()) {

                // Also compared with the stored counter, so a value already handled is not handled
                // again. For example, held 1, stored 2 and new 2 does nothing here and falls
                // through to the status check.
                int prestadorAlterado = sharedPreferences.getInt("ATIVO_PRESTADOR_ALTERADO", 0);
                if (solicitacaoNova.getObjSolicitacao().getPrestadorAlterado() > prestadorAlterado) {
                    sharedPreferences.edit().putInt("ATIVO_PRESTADOR_ALTERADO", solicitacaoNova.getObjSolicitacao().getPrestadorAlterado()).commit();
                    alterouPrestador = true;
                    // Clearing it makes changeMode(MODE_VIAGEM) load the new prestador instead of
                    // reusing the old one.
                    objPrestadorVeiculo = null;

                    // A new prestador while the status is CRIADA hands over to
                    // SolicitandoActivity, and processing stops here.
                    if (solicitacaoNova.getObjSolicitacao().getStatusSolicitacaoID() == Constantes.Status.SOLICITACAO_CRIADA) {
                        objSolicitacaoCliente = solicitacaoNova;
                        abrirSolicitando();
                        return;
                    }
                }
            }

            //Caso altere o status ou o prestador, sempre redesenhar o layout.
            if ((solicitacaoNova.getObjSolicitacao().getStatusSolicitacaoID() != objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID()) || alterouPrestador) {

                // Both statuses are read before the held copy is replaced, because the EM_VIAGEM
                // check below needs the previous one.
                long statusSolicitacaoID = solicitacaoNova.getObjSolicitacao().getStatusSolicitacaoID();
                long statusSolicitacaoIDAnterior = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();
                objSolicitacaoCliente = solicitacaoNova; //Atualiza
                flagBounds = true; //Ajusta o zoom

                // Enters trip mode when the prestador accepted. It also does so when the status
                // went straight from CRIADA to EM_VIAGEM, skipping the waiting state.
                if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA || (statusSolicitacaoID == Constantes.Status.SOLICITACAO_EM_VIAGEM && statusSolicitacaoIDAnterior == Constantes.Status.SOLICITACAO_CRIADA)) {
                    changeMode(MODE_VIAGEM);

                    //Salva o ID da corrida aceita no aplicativo
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
                    editor.commit();
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_EM_VIAGEM) {
                    // Already in trip mode, a move from waiting to EM_VIAGEM only updates the
                    // banner and asks for the route to the destinations.
                    verificarPrestadorChegouOrigem();
                    getDirections();
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE) {
                    limparAtividadeAtiva();
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_CANCELADO_MOTORISTA) {

                    alertaMotoristaCancelou();
                    limparAtividadeAtiva();
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_CANCELADO_ADMINISTRADOR) {

                    alertaAdministradorCancelou();
                    limparAtividadeAtiva();
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_CANCELADO_SISTEMA) {

                    limparAtividadeAtiva();
                    // limparAtividadeAtiva has removed the stored id, so this asks the server
                    // again with 0.
                    verificarAcompanhar(); //Chama novamente para consultar a solicitação em andamento ou a próxima.
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_EXCEDEU_TENTATIVAS || statusSolicitacaoID == Constantes.Status.SOLICITACAO_EXCEDEU_RAIO_ATENDIMENTO) {

                    limparAtividadeAtiva();
                    AppUtil.showAlertDialogOK(activity, R.string.msg_maps_excedeu_tentativas);
                }
                else if (statusSolicitacaoID == Constantes.Status.SOLICITACAO_VIAGEM_FINALIZADA) {
                    // abrirResumo reads objSolicitacaoCliente and objPrestadorVeiculo, so it has
                    // to run before limparAtividadeAtiva resets them.
                    abrirResumo();
                    limparAtividadeAtiva();
                }
            }
            else {

                // A higher trajeto counter means the route changed. The stored counter keeps the
                // redraw to once per counter value.
                if (solicitacaoNova.getObjSolicitacao().getTrajetoAlterado() > objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado()) {

                    objSolicitacaoCliente = solicitacaoNova; //Atualiza

                    int trajetoAlterado = sharedPreferences.getInt("ATIVO_TRAJETO_ALTERADO", 0);
                    if (objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado() > trajetoAlterado) {
                        sharedPreferences.edit().putInt("ATIVO_TRAJETO_ALTERADO", objSolicitacaoCliente.getObjSolicitacao().getTrajetoAlterado()).commit();
                        flagBounds = true; //Ajusta o zoom
                        getDirections();
                    }
                }
                else if (solicitacaoNova.getObjSolicitacao().getPrestadorChegouOrigem() !=
                        objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem()) {

                    // Only the pickup-arrival flag changed, and that only switches the trip
                    // banner.
                    objSolicitacaoCliente = solicitacaoNova; //Atualiza
                    verificarPrestadorChegouOrigem();
                }
                else {
                    objSolicitacaoCliente = solicitacaoNova; //Atualiza
                }
            }
        }
    }

    /**
     * While waiting at pickup after arrival, shows the arrived text in place of the time and
     * refresh button. Otherwise, and always in trip, shows the time and the button.
     */
    private void verificarPrestadorChegouOrigem() {

        if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getPrestadorChegouOrigem() && !objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
            textViagemPrevisao.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.GONE);
            textPrestadorChegouOrigem.setVisibility(View.VISIBLE);
            textPrestadorChegouOrigem.setText(R.string.msg_maps_motorista_chegou_origem);
        }
        else {
            textViagemPrevisao.setVisibility(View.VISIBLE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            textPrestadorChegouOrigem.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the summary only when no evaluation exists yet, that is, a null evaluation or an id
     * not above 0.
     */
    private void abrirResumo() {

        if (objSolicitacaoCliente.getObjAvaliacao() == null || objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() <= 0) {
            Intent intent = new Intent(activity, SolicitacaoOkActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
            startActivity(intent);
        }
    }

    // Alerta de motorista cancelou viagem
    private void alertaMotoristaCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_prestador);
    }

    // Alerta de administrador cancelou viagem
    private void alertaAdministradorCancelou() {
        AppUtil.showAlertDialogOK(activity, R.string.msg_maps_viagem_cancelada_adm);
    }

    // Centraliza o mapa na localização atual
    private void moveCameraOfRunnable() {

        // Acts only in MODE_DESTINO, so a late first fix does not pull the camera off a route or
        // trip. A null location throws inside the try and is only logged.
        if (mMode == MODE_DESTINO) {
            try {
                Location location = mService.getLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constantes.MAPA_ZOOM));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prestador poll intervals follow the TS_GPS setting. The marker glide is only shortened, to
     * valor seconds, when valor is below the default, and otherwise keeps its default length.
     */
    private void setTsGps(int valor) {

        if (valor < ClUber.Defaults.TS_GPS) {
            mMilisecondsMoveCar = valor * Constantes.MILISEGUNDOS_POR_SEGUNDO;
        }

        mSecondsRefreshPrestador = valor;
        mSecondsRefreshPrestadores = valor;
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------CLICK LISTENER------------------------------------
    //-----------------------------------------------------------------------------------

    private final View.OnClickListener btnLocationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Does nothing before the map exists or while the fix is 0,0.
            if (mMap != null && mLatitude != 0 && mLongitude != 0) {

                // An animation is not a gesture, so the flag is set by hand. That way
                // cameraIdleListener geocodes the new centre in MODE_ORIGEM.
                if (mMode == MODE_ORIGEM)
                    flagUsuarioMoveuMapa = true;

                int zoom = (mMode == MODE_ORIGEM) ? Constantes.MAPA_ZOOM_ORIGEM : Constantes.MAPA_ZOOM;
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude, mLongitude), zoom));
            }
        }
    };

    private final View.OnClickListener btnShareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The shared link ends with the encrypted, URL-encoded active id. With no active
            // solicitacao the id is 0.
            long solicitacaoId = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
            int mapaWebMapsApi = sharedPreferences.getInt("MAPA_WEB_MAPS_API", ClUber.Defaults.MAPA_WEB_MAPS_API);
            int resourceUrlSharedMap = R.string.google_url_shared_map;
            // MAPA_WEB_MAPS_API selects which of the two web map URL prefixes in resources starts
            // the link.
            if (mapaWebMapsApi == Constantes.Tipos.MAPS_API_MAPBOX)
                resourceUrlSharedMap = R.string.mapbox_url_shared_map;
            String texto = getString(R.string.msg_compartilhar_viagem_texto_default,
                    getString(resourceUrlSharedMap) + Uri.encode(CryptoSecurity.encrypt(String.valueOf(solicitacaoId))));

            AppUtil.shareText(activity, getString(R.string.msg_dialog_compartilhar_viagem_titulo), texto);
        }
    };

    private View.OnClickListener btnChatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(activity, ChatActivity.class);
            // Needs an active solicitacao. The chat button only appears in MODE_VIAGEM.
            intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private View.OnClickListener textBuscaClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(activity, DestinoActivity.class);
            // Passes the current fix when the service is bound and has one. Otherwise
            // DestinoActivity gets no coordinates.
            if (mBound) {
                Location location = mService.getLocation();
                if (location != null) {
                    intent.putExtra(DestinoActivity.EXTRA_LATITUDE, location.getLatitude());
                    intent.putExtra(DestinoActivity.EXTRA_LONGITUDE, location.getLongitude());
                }
            }
            startActivityForResult(intent, REQUEST_ENDERECO);
        }
    };

    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Without a selected item, an id of 0 and a value of 0 are sent.
            long servicoItemId = 0;
            double valor = 0;

            if (adapter != null && adapter.getSelectedItem() != null) {
                CalculoServicoItem item = adapter.getSelectedItem();
                servicoItemId = item.getServicoItemID();
                valor = item.getValorTotal();
            }

            Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
            intent.putExtra("EXTRA_SOLICITACAO", true);
            intent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemId);
            intent.putExtra("EXTRA_LATITUDE", objSolicitacaoDestino.getOrigemLat());
            intent.putExtra("EXTRA_LONGITUDE", objSolicitacaoDestino.getOrigemLon());
            intent.putExtra("EXTRA_VALOR", valor);
            intent.putExtra("EXTRA_TIPO_SOLICITACAO", Constantes.Tipos.SOLICITACAO_MOBILIDADE);
            // Pix is offered only when the route has destinations, as in carregarFormaPagamento.
            intent.putExtra("EXTRA_PIX", !objSolicitacaoDestino.getLstDestino().isEmpty());
            startActivityForResult(intent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    private final View.OnClickListener btnCupomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Is 0 when no payment is chosen yet.
            long tipoPagamentoId = (objFormaPagamento == null) ? 0 : objFormaPagamento.getTipoPagamentoID();

            Intent intent = new Intent(activity, PromocaoActivity.class);
            intent.putExtra(Promocao.EXTRA_KEY, objSolicitacaoDestino.getObjPromocao());
            intent.putExtra("EXTRA_TIPO_PAGAMENTO_ID", tipoPagamentoId);
            intent.putExtra("EXTRA_CIDADE_DESC", objSolicitacaoDestino.getCidadeDesc());
            intent.putExtra("EXTRA_ESTADO_SIGLA", objSolicitacaoDestino.getEstadoSigla());
            startActivityForResult(intent, REQUEST_PROMOCAO);
        }
    };

    private View.OnClickListener btnRotaProximoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (validar()) {

                CalculoServicoItem item = adapter.getSelectedItem();

                // A dynamic table factor other than 1, together with the
                // JANELA_CONFIRMA_TABELA_DINAMICA setting, sends the client to a confirmation
                // screen first. The confirmed item returns through
                // REQUEST_TARIFA_DINAMICA_CONFIRMA into btnRotaAvancar.
                boolean exibirAlerta = (item.getFatorTabelaDinamicaAux() != 1) && sharedPreferences.getBoolean("JANELA_CONFIRMA_TABELA_DINAMICA", false);

                if (exibirAlerta) {
                    Intent intent = new Intent(activity, TarifaDinamicaConfirmaActivity.class);
                    intent.putExtra(CalculoServicoItem.EXTRA_KEY, item);
                    startActivityForResult(intent, REQUEST_TARIFA_DINAMICA_CONFIRMA);
                }
                else {
                    btnRotaAvancar(item);
                }
            }
        }
    };

    private View.OnClickListener btnOrigemProximoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // When verificarToleranciaOrigem reports true for the current fix, a dialog asks
            // before going on. Answering no only closes it.
            boolean exibirAlerta = objSolicitacaoDestino.verificarToleranciaOrigem(mLatitude, mLongitude);

            if (exibirAlerta) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.msg_dialog_origem_diferente)
                        .setPositiveButton(R.string.dialog_origem_diferente_sim, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                btnOrigemAvancar();
                            }
                        })
                        .setNegativeButton(R.string.dialog_origem_diferente_nao, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        });
                builder.show();
            }
            else {
                btnOrigemAvancar();
            }
        }
    };

    private View.OnClickListener btnViagemRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restarts the status timer, fetches the prestador position with atualizarRota set so
            // fresh directions follow, and posts the refresh counter to the server.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            localizacaoPrestador(true);
            contadorAtualizarRota();
        }
    };

    //-----------------------------------------------------------------------------------
    //---------------------------------MAP CALLBACK--------------------------------------
    //-----------------------------------------------------------------------------------

    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {

            // Only stops that follow a gesture or the location button trigger a geocode. Moves
            // started by the code, such as entering MODE_ORIGEM, leave the address alone.
            if (mMode == MODE_ORIGEM && flagUsuarioMoveuMapa) {
                getNewAddressFromLocation(mMap.getCameraPosition().target);
                flagUsuarioMoveuMapa = false;
            }
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {

        @Override
        public void onCameraMoveStarted(int reason) {

            // Animations started by the code report other reasons and are ignored.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {

                flagUsuarioMoveuMapa = true;
                if (mMode == MODE_ORIGEM)
                    textOrigemEndereco.setText("Carregando...");
            }
        }
    };

    /**
     * Starts the map on the last stored fix (NavigationActivity saves it), or on the default
     * coordinates, until the GPS runnable centres it on the current location.
     */
    private void moverMapaInicio() {
        LatLng latLng;
        // A missing or unparsable stored value falls back to the default coordinates.
        try {
            latLng = new LatLng(Double.parseDouble(sharedPreferences.getString("LATITUDE", "")),
                    Double.parseDouble(sharedPreferences.getString("LONGITUDE", "")));
        } catch (Exception e) {
            latLng = new LatLng(ClUber.Defaults.LATITUDE, ClUber.Defaults.LONGITUDE);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constantes.MAPA_ZOOM));
    }

    /**
     * Camera listeners exist only in MODE_ORIGEM. changeMode removes them on every switch, and
     * only the ORIGEM branch adds them back.
     */
    private void adicionarListenerMapa() {
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
        mMap.setOnCameraIdleListener(cameraIdleListener);
    }

    private void removerListenerMapa() {
        mMap.setOnCameraMoveStartedListener(null);
        mMap.setOnCameraIdleListener(null);
    }

    //-----------------------------------------------------------------------------------
    //--------------------------------LIST CALLBACK--------------------------------------
    //-----------------------------------------------------------------------------------

    private RecyclerViewListenerHack.OnClickListener<CalculoServicoItem> listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {

        @Override
        public void onClickListener(View view, int position, CalculoServicoItem item) {

            int id = view.getId();
            // When the adapter's selected item equals its previous selection, the tap opens the
            // detail screen. Otherwise the panel texts, discount and payment are updated for the
            // newly selected item.
            CalculoServicoItem itemClicado = adapter.getSelectedItem();

            if (itemClicado.equals(adapter.getPreviousSelectedItem())) {

                Intent intent = new Intent(activity, ServicoItemDetalheActivity.class);
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, itemClicado);
                intent.putExtra("EXTRA_FLAG_DESTINO", !objSolicitacaoDestino.getLstDestino().isEmpty());
                startActivity(intent);
            }
            else {

                textTipoServico.setText(itemClicado.getServicoNome());
                atualizarValorDesconto(itemClicado);

                // Items with a pop-up message keep it behind the help button. Other items show
                // their message inline.
                if (itemClicado.isExibeMensagemPopUp() && !TextUtils.isEmpty(itemClicado.getMensagem())) {
                    btnTipoServicoHelp.setVisibility(View.VISIBLE);
                    textTipoServicoMensagem.setText(null);
                }
                else {
                    btnTipoServicoHelp.setVisibility(View.GONE);
                    textTipoServicoMensagem.setText(itemClicado.getMensagem());
                }

                // Every newly selected item loads its own payment, since faturado items use a
                // fixed one.
                carregarFormaPagamento(itemClicado);
            }
        }
    };

    private View.OnClickListener layoutViagemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The result may report a cancellation or an address change, both handled under
            // REQUEST_ANDAMENTO.
            Intent intent = new Intent(activity, SolicitacaoAndamentoDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
            startActivityForResult(intent, REQUEST_ANDAMENTO);
        }
    };

    //-----------------------------------------------------------------------------------
    //--------------------------------ALERT CALLBACK--------------------------------------
    //-----------------------------------------------------------------------------------

    private View.OnClickListener btnAlertaClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Connection retry: resets the attempts, restores the processing state and reruns the
            // startup chain.
            if (mAlertaTipo == ALERTA_CONEXAO) {

                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);

                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                textBusca.setEnabled(false);

                mTentativa = 1;
                iniciarFluxo();
            }
            else if (mAlertaTipo == ALERTA_AVALIACAO) {

                // Only the first pending evaluation is opened. An OK result runs
                // startAvaliacaoPendente, which checks for the next one.
                if (listSolicitacaoIDs != null && !listSolicitacaoIDs.isEmpty()) {
                    SolicitacaoIDs objSolicitacaoIDs = listSolicitacaoIDs.get(0);

                    Intent intent = new Intent(activity, AvaliacaoActivity.class);
                    intent.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, objSolicitacaoIDs.getSolicitacaoID());
                    intent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
                    startActivityForResult(intent, REQUEST_AVALIACAO_PENDENTE);
                }
            }
            else if (mAlertaTipo == ALERTA_PIX) {

                // Without Pix data the button does nothing.
                if (objSolicitacaoCliente.getObjPix() != null) {
                    abrirPix(false);
                }
            }
        }
    };

    private RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            showRecyclerBtnLeftRight();
        }
    };

    private RecyclerViewListenerHack.OnClickListener<Places> enderecoListClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {

        @Override
        public void onClickListener(View view, int position, Places places) {

            // With a fix, the tapped place and the current location are geocoded together and the
            // route starts directly. Otherwise DestinoActivity handles the place.
            boolean executarDestinoActivity = true;

            if (mBound) {

                Location location = mService.getLocation();
                if (location != null) {

                    List<GeocodeSearch> list = new ArrayList<>(2);
                    // Order matters: geocodeHistoricoCallback takes element 0 as the origin and
                    // the rest as destinations. The type is 0 when mGeocodeMapaNativo is off.
                    list.add(GeocodeSearch.withLatLng(new LatLng(location.getLatitude(), location.getLongitude()), mGeocodeMapaNativo ? Constantes.Tipos.MAPS_API_NATIVO : 0));
                    list.add(GeocodeSearch.withPlaces(places));

                    progressDialog = ProgressDialog.show(activity, null, null, true, false);
                    GeocodeRequest.getGeocode(activity, list, geocodeHistoricoCallback, null, true);

                    executarDestinoActivity = false;
                }
            }

            if (executarDestinoActivity) {
                Intent intent = new Intent(activity, DestinoActivity.class);
                intent.putExtra(Places.EXTRA_KEY, places);
                startActivityForResult(intent, REQUEST_ENDERECO);
            }
        }
    };

    private View.OnClickListener btnTipoServicoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (adapter != null && adapter.getSelectedItem() != null) {

                AppUtil.showAlertDialog(activity, adapter.getSelectedItem().getMensagem());
            }
        }
    };

    //-----------------------------------------------------------------------------------
    //---------------------------------GPS CALLBACK--------------------------------------
    //-----------------------------------------------------------------------------------

    private GpsServiceBind.GpsServiceBindListener gpsServiceBindListener = new GpsServiceBind.GpsServiceBindListener() {
        @Override
        public void onUpdateLocation(Location location) {
            // A null location resets to 0,0, the value that stands for no fix.
            if (location != null) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
            }
            else {
                mLatitude = 0;
                mLongitude = 0;
            }
        }
    };

    private Runnable runnableGps = new Runnable() {

        @Override
        public void run() {

            // Retries every mSecondsRefresh seconds until the service, its fix and the map are all
            // ready.
            if (mService == null || mService.getLocation() == null || mMap == null) {
                handlerPost(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            }
            else {
                moveCameraOfRunnable();
                // Centres once and stops. Later fixes only update mLatitude and mLongitude.
                mHandler.removeCallbacks(runnableGps);
            }
        }
    };

    private Runnable runnablePrestadorGps = new Runnable() {

        @Override
        public void run() {

            if (sparseTipoVeiculoPin == null)
                listarTipoVeiculos();

            // While paused it only reschedules itself. When resumed, prestadorGpsVolleyCallback
            // posts it again on both success and error, which keeps the loop going.
            if (mResume)
                localizacaoPrestador();
            else
                handlerPost(this, mSecondsRefreshPrestador * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
        }
    };

    private Runnable runnableSolicitacaoStatus = new Runnable() {

        @Override
        public void run() {

            // Never reschedules itself. solicitacaoStatusVolleyCallback does that on both
            // outcomes, and with no active solicitacao nothing is sent, which ends the loop.
            if (objSolicitacaoCliente != null) {

                long solicitacaoId = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                String url = getString(R.string.server_url_webservices) + "Cliente/Solicitacoes";

                Map<String, String> params = new HashMap<>();
                params.put("clienteID", String.valueOf(usuarioId));
                params.put("acompOuHist", "A");
                params.put("solicitacaoID", String.valueOf(solicitacaoId));
                params.put("tipoSolicitacao", String.valueOf(Constantes.Tipos.SOLICITACAO_MOBILIDADE));

                VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                        params, solicitacaoStatusVolleyCallback, "SOLICITACAO_STATUS");
            }
        }
    };

    private Runnable runnablePrestadores = new Runnable() {

        @Override
        public void run() {

            // Reschedules itself every time but only queries while resumed. changeMode stops it on
            // every switch and restarts it in MODE_DESTINO.
            if (mResume)
                consultarPrestadores();
            handlerPost(this, mSecondsRefreshPrestadores * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
        }
    };

    private Runnable runnableViagemTempo = new Runnable() {

        @Override
        public void run() {

            // Counts the shown time down by a minute, every minute, between route estimates.
            atualizarTempo();
            handlerPost(this, Constantes.MILISEGUNDOS_POR_SEGUNDO * 60, true);
        }
    };

    private Runnable runnableBtnViagemRefresh = new Runnable() {
        @Override
        public void run() {
            // Ends the one-minute cooldown that directionsCallback starts after a manual refresh.
            btnViagemRefresh.setEnabled(true);
            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);
        }
    };

    private Runnable runnablePrestador = new Runnable() {
        @Override
        public void run() {
            // Retry target after a failed prestador load. It does nothing once trip mode has been
            // left.
            if (mMode == MODE_VIAGEM && objSolicitacaoCliente != null)
                carregarDadosPrestador();
        }
    };

    //-----------------------------------------------------------------------------------
    //---------------------------------RECEIVERS-----------------------------------------
    //-----------------------------------------------------------------------------------

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        //Solicitação de Cliente

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mStatusReceiver: " + intent.getAction());

            // Restarts the status timer, so the next poll comes a full interval after this update,
            // then merges the broadcast copy.
            if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO")) {
                handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
                SolicitacaoCliente objSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                processarStatus(objSolicitacaoCliente);
            }
            else if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO")) {
                // The alert depends on who cancelled, but the active state is cleared for any
                // cancel status.
                long statusId = intent.getLongExtra(Solicitacao.EXTRA_STATUS_SOLICITACAO_ID, 0);
                if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_MOTORISTA)
                    alertaMotoristaCancelou();
                else if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_ADMINISTRADOR)
                    alertaAdministradorCancelou();
                limparAtividadeAtiva();
            }
            else if (intent.getAction().equals("ACTION_ATUALIZAR_SOLICITACAO_TRAJETO_ALTERADO")) {
                // The broadcast copy replaces the held one directly, and trip mode is rebuilt with
                // a camera fit.
                objSolicitacaoCliente = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                flagBounds = true;
                changeMode(MODE_VIAGEM);
            }
        }
    };

    private BroadcastReceiver mVerificarAvaliacaoReceiver = new BroadcastReceiver() {
        //Avaliacao

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVerificarAvaliacaoReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_VERIFICAR_AVALIACAO")) {
                startAvaliacaoPendente();
            }
        }
    };

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        //Anuncio

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                // Later screens opened from here receive the replaced value.
                modelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
            }
        }
    };

    /**
     * Returns to the processing state and restarts the evaluation check with a fresh attempt
     * count. Called from the broadcast and after an evaluation returns OK.
     */
    private void startAvaliacaoPendente() {

        cardAlerta.setVisibility(View.GONE);
        textAlerta.setText(null);
        btnAlerta.setText(null);

        textBusca.setText(R.string.msg_maps_config_processando);
        textBusca.setEnabled(false);
        cardBusca.setVisibility(View.VISIBLE);

        mTentativa = 1;
        verificarAvaliacaoPendente();
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------VOLLEY--------------------------------------------
    //-----------------------------------------------------------------------------------

    private VolleyCallback avaliacaoPendenteVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // SolicitacaoIDs lists the pending evaluations. A null or empty list means none.
            JSONArray jsonArray = result.getJSONArray("SolicitacaoIDs");
            Type type = new TypeToken<ArrayList<SolicitacaoIDs>>(){}.getType();
            listSolicitacaoIDs = new Gson().fromJson(jsonArray.toString(), type);
            mTentativa = 1;

            if (listSolicitacaoIDs == null || listSolicitacaoIDs.isEmpty()) {
                verificarAcompanhar(); //Verifica outra solicitação
            }
            else {
                mAlertaTipo = ALERTA_AVALIACAO;
                showAlerta();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "avaliacaoPendenteVolleyCallback: onError: " + errorMessage);
            // Retries at once, with no delay, until the attempts exceed TENTATIVAS_QTDE.
            mTentativa++;

            if (mTentativa <= TENTATIVAS_QTDE) {
                verificarAvaliacaoPendente();
            }
            else {
                mAlertaTipo = ALERTA_CONEXAO;
                showAlerta();
            }
        }
    };

    private VolleyCallbackParams formaPagamentoVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {

            // The long cast matches the long stored by carregarFormaPagamento. An answer for an
            // item no longer selected, or one arriving after the client picked a payment, is
            // dropped.
            long servicoItemId = (long) params.get(PARAM_SERVICO_ITEM_ID);

            if (adapter != null && adapter.getSelectedItem() != null &&
                    adapter.getSelectedItem().getServicoItemID() == servicoItemId &&
                    objFormaPagamento == null) {
                objFormaPagamento = new Gson().fromJson(result.getString("FormaPagamento"), FormaPagamento.class);
                exibirFormaPagamento();
                atualizarValorDesconto();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "formaPagamentoVolleyCallback: onError: " + errorMessage);
        }
    };

    private VolleyCallbackParams calcularValoresVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {

            // A token mismatch means the route changed or was reset while the quote was pending,
            // so the answer is ignored.
            long token = (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN);

            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == token) {

                progressBar.setVisibility(View.GONE);

                JSONObject jsonObject = result.getJSONObject("CalculoServicoItem");
                // Kept on the quote and sent as SimulacaoID by CriarSolicitacao.
                objSolicitacaoDestino.setSimulacaoID(jsonObject.optLong("SimulacaoID"));

                // In MODE_ORIGEM this is the recalculation after the pickup moved. The first item
                // is applied with the current payment, and the solicitacao is created straight
                // away.
                if (mMode == MODE_ORIGEM) {

                    jsonObject = jsonObject.getJSONArray("lstCalculoServicoItem").getJSONObject(0);
                    CalculoServicoItem item = new Gson().fromJson(jsonObject.toString(), CalculoServicoItem.class);
                    item.setObjFormaPagamento(objFormaPagamento);
                    objSolicitacaoDestino.setRotaPagamento(item, jsonObject.toString(), objFormaPagamento);
                    criarSolicitacao();
                }
                else {

                    JSONArray jsonArray = jsonObject.getJSONArray("lstCalculoServicoItem");
                    Type type = new TypeToken<ArrayList<CalculoServicoItem>>(){}.getType();
                    // The raw JSON array is stored on the quote next to the parsed list.
                    List<CalculoServicoItem> listServicoItem = new Gson().fromJson(jsonArray.toString(), type);

                    //Salva o JSON
                    objSolicitacaoDestino.setJsonLstCalculoServicoItem(jsonArray.toString());

                    exibirValores(listServicoItem);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + errorMessage);

            long token = (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN);

            if (objSolicitacaoDestino != null && objSolicitacaoDestino.getToken() == token) {

                progressBar.setVisibility(View.GONE);

                String message = errorMessage.getMessage();
                // An empty server message falls back to the default text. The route is then
                // dropped with resetMode.
                if (message.isEmpty())
                    message = getString(R.string.msg_maps_calcular_valores_erro_default);

                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                resetMode();
            }
        }
    };

    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // Closes the dialog shown by criarSolicitacao, which stayed up across any address
            // geocodes.
            if (progressDialog != null)
                progressDialog.dismiss();

            objSolicitacaoCliente = SolicitacaoCliente.decodeJson(result.getString("SolicitacaoCliente"));

            // AGUARDANDO_PAGAMENTO with Pix data resets the quote screen but keeps
            // objSolicitacaoCliente (resetMode(false)), because abrirPix reads it. Without Pix
            // data the response goes through onError.
            if (objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == Constantes.Status.SOLICITACAO_AGUARDANDO_PAGAMENTO) {

                if (objSolicitacaoCliente.getObjPix() != null) {
                    resetMode(false);
                    abrirPix(true);
                }
                else {
                    onError(new ErrorMessage());
                }
            }
            else {
                abrirSolicitando();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage)  {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + errorMessage);

            if (progressDialog != null)
                progressDialog.dismiss();

            if (activity != null) {

                // Dropped so that no half-created solicitacao stays held after a failed creation.
                objSolicitacaoCliente = null;

                // When the error carries card data, getIntentCartaoToken returns a screen that
                // completes the card. Its OK result calls criarSolicitacao again with the same
                // quote.
                Intent intent = Cartao.getIntentCartaoToken(activity, errorMessage.getObj());
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_CARTAO_COMPLEMENTO);
                }
                else {
                    String message = errorMessage.getMessage();
                    if (message.isEmpty())
                        message = getString(R.string.msg_solicitacao_criar_erro_default);
                    AppUtil.showAlertDialogOK(activity, message);
                }
            }
        }
    };

    private VolleyCallback solicitacaoStatusVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // Rescheduled before parsing, so a malformed response cannot end the polling loop.
            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsonArraySolicitacoes = result.getJSONArray("SolicitacaoCliente");
            // Only the first element is used, since the request names one solicitacaoID.
            JSONObject jsonObjectSolicitacao = jsonArraySolicitacoes.getJSONObject(0);
            SolicitacaoCliente objSolicitacaoCliente = gson.fromJson(jsonObjectSolicitacao.toString(), SolicitacaoCliente.class);
            processarStatus(objSolicitacaoCliente);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoStatusVolleyCallback: onError: " + errorMessage);

            handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
        }
    };

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // Fills the trip panel, then creates the marker and starts the trip loops.
            objPrestadorVeiculo = new Gson().fromJson(result.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                Glide.with(activity).load(objPrestadorVeiculo.getFoto())
                        .thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
            }

            textPrestadorNome.setText(objPrestadorVeiculo.getPrestadorNome());
            textVeiculo.setText(objPrestadorVeiculo.getVeiculoDesc());
            textVeiculoPlaca.setText(objPrestadorVeiculo.getPlaca());

            // A new marker object on every load. Its Marker and pin are set by
            // addChangeMarkerPrestador.
            objPrestadorMarker = new PrestadorMarker(objPrestadorVeiculo.getPrestadorID(), objPrestadorVeiculo.getTipoVeiculoID(),
                    objPrestadorVeiculo.getLatLng().latitude, objPrestadorVeiculo.getLatLng().longitude);
            addChangeMarkerPrestador(objPrestadorMarker);
            flagBounds = true;
            getDirections();

            // mHandler is null after onDestroy, so a new one is created before the loops are
            // posted.
            if (mHandler == null)
                mHandler = new Handler();
            // Starts the prestador position loop and the one-minute countdown.
            handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            handlerPost(runnableViagemTempo, 60000, true);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);

            if (activity != null) {
                if (mHandler == null)
                    mHandler = new Handler();
                // Retries the load after one prestador interval through runnablePrestador.
                handlerPost(runnablePrestador, mSecondsRefreshPrestador * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            }
        }
    };

    private VolleyCallbackParams prestadorGpsVolleyCallback = new VolleyCallbackParams() {

        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {

            // Rescheduled first, like the status loop, so a parse failure does not stop polling.
            handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            GeoLocalizacao objGeoLocalizacao = new Gson().fromJson(result.getString("GeoLocalizacao"), GeoLocalizacao.class);
            // Needs objPrestadorMarker, which prestadorVolleyCallback sets.
            if (activity != null) {

                objPrestadorMarker.setLatLng(objGeoLocalizacao.getLatLng());
                addChangeMarkerPrestador(objPrestadorMarker);

                // A manual refresh asks for directions now. Otherwise shouldAndCallDirections
                // decides from the elapsed time and the mode.
                boolean atualizarRota = (Boolean) params.get(PARAM_ATUALIZAR_ROTA);
                if (atualizarRota)
                    getDirections(true);
                else
                    shouldAndCallDirections();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage, Map<String, Object> params) {
            handlerPost(runnablePrestadorGps, mSecondsRefreshPrestador * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
        }
    };

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // A success resets the attempt counter used by both startup requests.
            mTentativa = 1;

            textBusca.setText(R.string.maps_text_buscar);
            textBusca.setEnabled(true);
            cardBusca.setVisibility(View.VISIBLE);

            // The history is loaded whether or not a solicitacao is active.
            listarEnderecoHistorico();
            List<SolicitacaoCliente> listSolicitacaoCliente = SolicitacaoCliente.decodeJsonList(result.getString("SolicitacaoCliente"));
            if (listSolicitacaoCliente != null && !listSolicitacaoCliente.isEmpty()) {

                objSolicitacaoCliente = listSolicitacaoCliente.get(0);
                long statusId = objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID();

                //Salva o ID da corrida ativa no aplicativo
                if (statusId == Constantes.Status.SOLICITACAO_CRIADA || statusId == Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA || statusId == Constantes.Status.SOLICITACAO_EM_VIAGEM) {
                    // Stores the id only for live statuses, and writes only when it differs from
                    // the stored one.
                    long ativoSolicitacaoID = sharedPreferences.getLong("ATIVO_SOLICITACAO_ID", 0);
                    long solicitacaoID = objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
                    if (ativoSolicitacaoID != solicitacaoID) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID());
                        editor.commit();
                    }
                }

                // The same status dispatch as processarStatus, but starting with nothing held.
                if (statusId == Constantes.Status.SOLICITACAO_CRIADA) {
                    abrirSolicitando();
                }
                else if (statusId == Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA || statusId == Constantes.Status.SOLICITACAO_EM_VIAGEM) {
                    // Trip mode and the status poll start together, and later changes come through
                    // processarStatus.
                    changeMode(MODE_VIAGEM);
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
                }
                else if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE) {
                    limparAtividadeAtiva(); //Limpa os dados
                }
                else if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_MOTORISTA) {
                    alertaMotoristaCancelou();
                    limparAtividadeAtiva(); //Limpa os dados
                }
                else if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_ADMINISTRADOR) {
                    alertaAdministradorCancelou();
                    limparAtividadeAtiva(); //Limpa os dados
                }
                else if (statusId == Constantes.Status.SOLICITACAO_CANCELADO_SISTEMA) {
                    limparAtividadeAtiva(); //Limpa os dados
                    verificarAcompanhar(); //Chama novamente para consultar a solicitação em andamento ou a próxima.
                }
                else if (statusId == Constantes.Status.SOLICITACAO_EXCEDEU_TENTATIVAS || statusId == Constantes.Status.SOLICITACAO_EXCEDEU_RAIO_ATENDIMENTO) {
                    limparAtividadeAtiva(); //Limpa os dados
                }
                else if (statusId == Constantes.Status.SOLICITACAO_VIAGEM_FINALIZADA) {
                    abrirResumo();
                    limparAtividadeAtiva(); //Limpa os dados
                }
                else if (statusId == Constantes.Status.SOLICITACAO_AGUARDANDO_PAGAMENTO) {
                    //Pix
                    if (objSolicitacaoCliente.getObjPix() != null) {
                        abrirPix(true);
                    }
                }
            }
            else {
                // No solicitacao: shows the nearby prestadores now and keeps polling them.
                consultarPrestadores();
                handlerPost(runnablePrestadores, mSecondsRefreshPrestadores * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            // Same retry rule as the evaluation check: up to 5 requests, then the connection
            // alert.
            mTentativa++;

            if (mTentativa <= TENTATIVAS_QTDE) {
                verificarAcompanhar();
            }
            else {
                mAlertaTipo = ALERTA_CONEXAO;
                showAlerta();
            }
        }
    };

    private VolleyCallback prestadoresVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            JSONArray jsonArray = result.getJSONArray("PrestadorProximo");
            Type type = new TypeToken<ArrayList<PrestadorProximo>>(){}.getType();
            List<PrestadorProximo> listPrestadoresProximos = new Gson().fromJson(jsonArray.toString(), type);

            if (mHashMarker == null)
                mHashMarker = new HashMap<>();

            // Reconciles markers. Prestadores still present move from mHashMarker into this map,
            // so whatever remains in mHashMarker has left and loses its marker. For example, old
            // {1,2} and answer {2,3}: 2 keeps its marker, 3 is new, and 1's marker is removed.
            HashMap<Long, PrestadorMarker> mHashMarkerLoop = new HashMap<>();

            for (PrestadorProximo prestadorProximo : listPrestadoresProximos) {

                long idPrestador = prestadorProximo.getPrestadorID();

                if (mHashMarker.containsKey(idPrestador)) {
                    PrestadorMarker objPrestadorMarker = mHashMarker.get(idPrestador);
                    objPrestadorMarker.setLatLng(prestadorProximo.getLatLng());
                    mHashMarkerLoop.put(idPrestador, objPrestadorMarker);
                    mHashMarker.remove(idPrestador);
                }
                else {
                    mHashMarkerLoop.put(idPrestador, PrestadorMarker.fromPrestadorProximo(prestadorProximo));
                }
            }

            if (activity != null) {

                //Limpar os itens mapa
                for (PrestadorMarker prestador : mHashMarker.values())
                    prestador.getMarker().remove();

                mHashMarker = mHashMarkerLoop; //Recria a lista de marcadores ativos
                for (PrestadorMarker prestador : mHashMarker.values()) {

                    // New entries get a marker, and kept ones glide to their new position.
                    if (prestador.getMarker() == null) {
                        Marker marker = createMarker(prestador);
                        prestador.setMarker(marker);
                        mHashMarker.put(prestador.getPrestadorId(), prestador); //Substituindo informação
                    }
                    else {
                        updateMarker(prestador);
                        mHashMarker.put(prestador.getPrestadorId(), prestador); //Substituindo informação
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadoresVolleyCallback: onError: " + errorMessage);
        }
    };

    private VolleyCallback tipoVeiculoVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
                JSONArray jsonArray = result.getJSONArray("TipoVeiculo");
                Type type = new TypeToken<ArrayList<TipoVeiculo>>(){}.getType();
                List<TipoVeiculo> lista = gson.fromJson(jsonArray.toString(), type);

                sparseTipoVeiculoPin = new LongSparseArray<>();
                // Pins are 32 dp squares keyed by TipoVeiculoID. Any exception is only logged and
                // leaves whatever was built so far.
                int sizePin = AppUtil.convertDpToPx(getContext(), 32);
                for (TipoVeiculo tipoVeiculo : lista) {
                    tipoVeiculo.createPinBitmap();
                    sparseTipoVeiculoPin.put(tipoVeiculo.getTipoVeiculoID(), tipoVeiculo.getPinBitmap(sizePin));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "tipoVeiculoVolleyCallback: onError: " + errorMessage);
        }
    };

    private VolleyCallback enderecoHistoricoVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            JSONArray jsonArray = result.getJSONArray("PlacesDevBase");
            Type type = new TypeToken<ArrayList<PlacesDevBase>>(){}.getType();
            List<PlacesDevBase> listPlacesDevBase = new Gson().fromJson(jsonArray.toString(), type);

            // Rebinds the history list only while attached and with a list.
            if (activity != null && listPlacesDevBase != null) {

                List<Places> listPlaces = new ArrayList<>(listPlacesDevBase.size());
                for (PlacesDevBase placesDevBase : listPlacesDevBase) {
                    listPlaces.add(placesDevBase.createPlaces());
                }

                recyclerViewEnderecoHistorico.setAdapter(new EnderecoHistoricoAdapter(activity, listPlaces, enderecoListClickListener, null));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onError: " + errorMessage);
        }
    };

    private VolleyCallback cupomCountVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            // optInt gives 0 when the field is missing, which hides the badge.
            int countPromocao = result.optInt("CountPromocao");
            exibirCupomCount(countPromocao);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cupomCountVolleyCallback: onError: " + errorMessage);
        }
    };

    /**
     * For calls whose answer is not needed, such as the route refresh counter.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject result) throws JSONException {
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
        }
    };

    //-----------------------------------------------------------------------------------
    //---------------------------------DIRECTIONS----------------------------------------
    //-----------------------------------------------------------------------------------

    private DirectionsRequest.DirectionsCallback directionsCallback = new DirectionsRequest.DirectionsCallback() {

        @Override
        public void onSuccess(Directions directions, Map<String, Object> params) {

            // Answers from a previous mode are dropped by comparing them with the mode sent with
            // the request.
            if (activity != null && (Integer) params.get("mode") == mMode) {

                List<LatLng> polyline = null;

                if (mMode == MODE_ROTA) {

                    // Only the directions for the current quote are stored and quoted.
                    if (objSolicitacaoDestino.getToken() == (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {

                        polyline = directions.getPolyline();
                        objSolicitacaoDestino.setRota(directions);
                        calcularValores();
                    }
                }
                else if (mMode == MODE_VIAGEM) {

                    // Checks that the answer belongs to the solicitacao still held.
                    long solicitacaoID = (long) params.get(Solicitacao.EXTRA_SOLICITACAO_ID);

                    if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {

                        boolean refresh = (boolean) params.get("refresh");
                        // After a manual refresh the button returns disabled and grey for
                        // mTimeRefreshBtnViagemRefresh, one minute, before
                        // runnableBtnViagemRefresh enables it again.
                        if (refresh) {
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);

                            //Desabilitar o botão de atualizar por um tempo
                            btnViagemRefresh.setEnabled(false);
                            btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_gray_24dp);
                            handlerPost(runnableBtnViagemRefresh, mTimeRefreshBtnViagemRefresh, true);
                        }

                        mDirectionsDurationValue = directions.getDurationValue();

                        // Gap until the next estimate: half the remaining minutes in middle mode,
                        // otherwise one minute, and never less than one minute. For example, 10
                        // min gives 5 min (300000 ms), and 1 min gives 0.5, raised to 1 (60000
                        // ms).
                        double time = (flagConsultaPrevisaoViagemMeio) ? directions.getDurationMinute() * 0.5 : 1;
                        mTimeRefreshDirections = (long) (60 * ((time < 1) ? 1 : time) * Constantes.MILISEGUNDOS_POR_SEGUNDO);

                        exibirTempo();

                        // When the prestador is on another trip, only the time is shown and no
                        // route line is drawn.
                        if (!objSolicitacaoCliente.isPrestadorOutraViagem()) {
                            polyline = directions.getPolyline();
                            objSolicitacaoCliente.setRota(directions);
                        }
                    }
                }

                if (polyline != null) {
                    printPolyline(polyline);
                }
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processErrorOrNotFound(params);
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processErrorOrNotFound(params);
        }

        // A failed route in MODE_ROTA drops the quote. In trip mode only the manual-refresh
        // spinner is undone.
        private void processErrorOrNotFound(Map<String, Object> params) {

            if (activity != null) {

                if ((Integer) params.get("mode") == mMode) {

                    if (mMode == MODE_ROTA) {

                        if (objSolicitacaoDestino.getToken() == (long) params.get(PARAM_SOLICITACAO_DESTINO_TOKEN)) {
                            Toast.makeText(activity, R.string.msg_maps_directions_rota_erro, Toast.LENGTH_LONG).show();
                            resetMode();
                        }
                    }
                    else if (mMode == MODE_VIAGEM) {

                        if ((boolean) params.get("refresh")) {
                            progressBarViagemRefresh.setVisibility(View.GONE);
                            btnViagemRefresh.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Zero lets shouldAndCallDirections try again on the next position update.
                mTimeLastDirections = 0;
            }
        }
    };

    /**
     * Draws or updates the main route line, fits the camera once if flagBounds is set, and adds
     * markers plus dotted connectors wherever a marker is not at the line's end. MODE_ROTA adds
     * markers on each call and depends on changeMode clearing the map. MODE_VIAGEM keeps its
     * markers in fields and redraws only those that moved. Exceptions are only logged.
     */
    private void printPolyline(List<LatLng> points) {

        try {

            float polylineWidthPx = getResources().getDimension(R.dimen.maps_polyline);
            // Connector style: dots with gaps of three quarters of the line width.
            List<PatternItem> PATTERN_POLYGON_BETA = Arrays.asList(new Dot(), new Gap(polylineWidthPx * 0.75f));
            PolylineOptions polylineOptions = new PolylineOptions().width(polylineWidthPx).color(Color.GRAY)
                    .geodesic(true).pattern(PATTERN_POLYGON_BETA);

            // polyline is null after each changeMode map clear, so the first draw in a mode
            // creates it.
            if (polyline == null) {
                //Adicionando as opcoes e retornando a polyline
                polyline = mMap.addPolyline(new PolylineOptions().addAll(points)
                        .width(polylineWidthPx).color(getResources().getColor(R.color.maps_polyline))
                        .geodesic(true).startCap(new RoundCap()).endCap(new RoundCap()));
            }
            else {
                //Polyline já existe em memoria, apenas atualizar coordenadas
                polyline.setPoints(points);
            }

            // Fits the camera once, then clears the request so later updates keep the client's
            // view.
            if (flagBounds) {
                flagBounds = false;
                boundLocations(points, false);
            }

            if (mMode == MODE_ROTA) {

                LatLng origem = objSolicitacaoDestino.getOrigemLatLng();
                // Route points may start away from the origin. When they differ, a dotted
                // connector joins the origin marker to the line.
                LatLng primeiraRota = points.get(0);

                mMap.addMarker(new MarkerOptions().position(origem)
                        .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));

                if (primeiraRota != null && !origem.equals(primeiraRota)) {
                    // The options object is shared, so its points are cleared before each
                    // connector is added.
                    polylineOptions.getPoints().clear();
                    mMap.addPolyline(polylineOptions.add(origem, primeiraRota));
                }

                for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {

                    Destino objDestino = objSolicitacaoDestino.getLstDestino().get(i);
                    LatLng destino = objDestino.getLatLng();
                    // The last destination connects to the route's final point, and earlier ones
                    // to the route point stored on each destination.
                    LatLng ultimaRota = (i == (objSolicitacaoDestino.getLstDestino().size() - 1)) ?
                            points.get(points.size()-1) : objDestino.getLatLngPolyline();

                    mMap.addMarker(new MarkerOptions().position(destino)
                            .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp)));

                    if (ultimaRota != null && !destino.equals(ultimaRota)) {
                        polylineOptions.getPoints().clear();
                        mMap.addPolyline(polylineOptions.add(destino, ultimaRota));
                    }
                }
            }
            else if (mMode == MODE_VIAGEM) {

                if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {

                    LatLng origem = objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng();
                    // Waiting for pickup: the route ends near the pickup, so the pickup marker and
                    // its connector are redrawn only when missing or when the pickup moved.
                    LatLng ultimaRota = points.get(points.size()-1);

                    //Se já trocou de marcador, remover o existente
                    if (markerOrigem == null || (markerOrigem.getPosition().latitude != origem.latitude || markerOrigem.getPosition().longitude != origem.longitude)) {

                        if (markerOrigem != null) {
                            markerOrigem.remove();
                            markerOrigem = null;
                        }

                        if (polylineOrigem != null) {
                            polylineOrigem.remove();
                            polylineOrigem = null;
                        }

                        markerOrigem = mMap.addMarker(new MarkerOptions().position(origem)
                                .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));

                        if (ultimaRota != null && !origem.equals(ultimaRota)) {
                            polylineOptions.getPoints().clear();
                            polylineOrigem = mMap.addPolyline(polylineOptions.add(origem, ultimaRota));
                        }
                    }
                }
                else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {

                    //Limpa o marcador e a rota da origem quando estiver em viagem
                    BitmapDescriptor bitmapDescriptor = AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp);

                    // In trip the pickup marker and its connector are removed.
                    if (markerOrigem != null) {
                        markerOrigem.remove();
                        markerOrigem = null;
                    }

                    if (polylineOrigem != null) {
                        polylineOrigem.remove();
                        polylineOrigem = null;
                    }

                    // First trip draw after a clear: one empty holder per destination id.
                    if (mSparseDestinoMarker == null) {
                        mSparseDestinoMarker = new LongSparseArray<>();
                        for (Destino destino : objSolicitacaoCliente.getLstDestino()) {
                            MarkerPolyline markerPolyline = new MarkerPolyline();
                            mSparseDestinoMarker.put(destino.getDestinoID(), markerPolyline);
                        }
                    }

                    // Walks backwards so removeAt does not shift entries not yet visited.
                    // Destinations missing from the current list lose their marker and connector.
                    for (int j = mSparseDestinoMarker.size() - 1; j >= 0; j--) {
                        boolean existe = false;
                        for (Destino destino : objSolicitacaoCliente.getLstDestino()) {
                            if (destino.getDestinoID() == mSparseDestinoMarker.keyAt(j))
                                existe = true;
                        }
                        if (!existe) {
                            MarkerPolyline antigo = mSparseDestinoMarker.valueAt(j);
                            if (antigo != null && antigo.getMarker() != null)
                                antigo.getMarker().remove();
                            if (antigo != null && antigo.getPolyline() != null)
                                antigo.getPolyline().remove();
                            mSparseDestinoMarker.removeAt(j);
                        }
                    }

                    for (int i = 0; i < objSolicitacaoCliente.getLstDestino().size(); i++) {

                        Destino objDestino = objSolicitacaoCliente.getLstDestino().get(i);
                        LatLng destino = objDestino.getLatLng();

                        LatLng ultimaRota = (i == (objSolicitacaoCliente.getLstDestino().size() - 1)) ?
                                points.get(points.size()-1) : objDestino.getLatLngPolyline();

                        MarkerPolyline markerPolyline = mSparseDestinoMarker.get(objDestino.getDestinoID());
                        if (markerPolyline == null) {
                            markerPolyline = new MarkerPolyline();
                        }

                        // Redrawn only when missing or moved, so unchanged markers and connectors
                        // are left as they are.
                        if (markerPolyline.getMarker() == null || (markerPolyline.getMarker().getPosition().latitude != destino.latitude || markerPolyline.getMarker().getPosition().longitude != destino.longitude)) {

                            if (markerPolyline.getMarker() != null) {
                                markerPolyline.getMarker().remove();
                                markerPolyline.setMarker(null);
                            }

                            if (markerPolyline.getPolyline() != null) {
                                markerPolyline.getPolyline().remove();
                                markerPolyline.setPolyline(null);
                            }

                            markerPolyline.setMarker(mMap.addMarker(new MarkerOptions().position(destino).icon(bitmapDescriptor)));
                            if (ultimaRota != null && !destino.equals(ultimaRota)) {
                                polylineOptions.getPoints().clear();
                                markerPolyline.setPolyline(mMap.addPolyline(polylineOptions.add(destino, ultimaRota)));
                            }
                        }

                        mSparseDestinoMarker.put(objDestino.getDestinoID(), markerPolyline);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------FORMA PAGAMENTO-----------------------------------
    //-----------------------------------------------------------------------------------

    private void carregarFormaPagamento(CalculoServicoItem objCalculoServicoItem) {

        // A null item clears the payment and resets the button text.
        if (objCalculoServicoItem == null) {
            objFormaPagamento = null;
            exibirFormaPagamento();
            return;
        }

        //Executar consulta somente se o cliente for diferente de faturado
        if (objCalculoServicoItem.getTipoClienteID() == Constantes.Tipos.CLIENTE_FATURADO) {
            // Faturado clients get a fixed payment and no payment or coupon buttons, and no
            // request is made.
            objFormaPagamento = FormaPagamento.newFaturado(getResources());
            btnTipoPagamento.setVisibility(View.GONE);
            btnCupom.setVisibility(View.GONE);
        }
        else {

            // Cleared first, so the button shows its default while the last-used payment loads.
            // The callback only fills it if it is still null by then.
            objFormaPagamento = null;
            exibirFormaPagamento();
            btnTipoPagamento.setVisibility(View.VISIBLE);
            btnCupom.setVisibility(View.VISIBLE);

            String url = getString(R.string.server_url_webservices) + "Cliente/UltimaFormaPagamento";
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("servicoItemID", String.valueOf(objCalculoServicoItem.getServicoItemID()));
            params.put("latitude", objSolicitacaoDestino.getOrigemLat());
            params.put("longitude", objSolicitacaoDestino.getOrigemLon());
            params.put("valor", String.valueOf(objCalculoServicoItem.getValorTotal()));

            // Pix is allowed only when the route has destinations.
            params.put("pix", String.valueOf(!objSolicitacaoDestino.getLstDestino().isEmpty()));

            Map<String, Object> paramsCallback = new HashMap<>();
            paramsCallback.put(PARAM_SERVICO_ITEM_ID, objCalculoServicoItem.getServicoItemID());

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                    params, formaPagamentoVolleyCallback, paramsCallback, "FORMA_PAGAMENTO_ULTIMA");
        }
    }

    private void exibirFormaPagamento() {

        Resources resources = getResources();

        // With a payment, shows its description and a dropdown arrow. Without one, the default
        // label.
        if (objFormaPagamento != null) {

            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);

            // The icon loads into a custom target because it becomes the button's left compound
            // drawable. It is scaled to 16 dp.
            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {

                int size = AppUtil.convertDpToPx(activity, 16f);

                Glide.with(activity).asDrawable().load(objFormaPagamento.getIcone())
                        .thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .apply(new RequestOptions().override(size, size)).into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                        btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        }
        else {

            btnTipoPagamento.setText(R.string.maps_btn_forma_pagamento);
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_drop_down_black_24dp, null), null);
        }

        // The adapter is told about every payment display update, including the cleared state.
        atualizarListaServicoItemPagamento();
    }

    private void atualizarValorDesconto() {
        if (adapter != null && adapter.getSelectedItem() != null)
            atualizarValorDesconto(adapter.getSelectedItem());
    }

    private void atualizarValorDesconto(CalculoServicoItem objCalculoServicoItem) {

        // Three cases: no promotion hides the discount area, a promotion not valid for the payment
        // shows only the warning, and otherwise the discount and an optional complement text are
        // shown.
        Promocao objPromocao = objSolicitacaoDestino.getObjPromocao();

        if (objPromocao == null) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.GONE);
            layoutValorAtualizado.setVisibility(View.GONE);
        }
        else if (!objPromocao.isValido(objFormaPagamento)) {
            textValorAtualizado.setVisibility(View.GONE);
            textValorAtualizadoComplemento.setVisibility(View.VISIBLE);
            layoutValorAtualizado.setVisibility(View.VISIBLE);

            textValorAtualizadoComplemento.setText(R.string.msg_promocao_tipo_pagamento_invalido);
        }
        else {

            textValorAtualizado.setText(objPromocao.getTextDesconto(getResources(), objCalculoServicoItem));
            textValorAtualizadoComplemento.setText(objPromocao.getTextDescontoComplemento(getResources(), objCalculoServicoItem));

            textValorAtualizado.setVisibility(View.VISIBLE);
            textValorAtualizadoComplemento.setVisibility(!TextUtils.isEmpty(textValorAtualizadoComplemento.getText()) ? View.VISIBLE : View.GONE);
            layoutValorAtualizado.setVisibility(View.VISIBLE);
        }
    }

    private void carregarCupomCount() {

        // Hidden until the count arrives from cupomCountVolleyCallback.
        exibirCupomCount(0);

        final String url = getString(R.string.server_url_webservices) + "Promocao/Count";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("cidade", objSolicitacaoDestino.getCidadeDesc());
        params.put("estado", objSolicitacaoDestino.getEstadoSigla());

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                params, cupomCountVolleyCallback, "CUPOM_COUNT");
    }

    private void exibirCupomCount(int quantidadePromocoes) {

        // The plural resource picks the singular or plural form for the count.
        if (quantidadePromocoes > 0) {
            textBtnCupomCount.setVisibility(View.VISIBLE);
            textBtnCupomCount.setText(getResources().getQuantityString(R.plurals.promocao_disponiveis,
                    quantidadePromocoes, quantidadePromocoes));
        }
        else {
            textBtnCupomCount.setVisibility(View.GONE);
            textBtnCupomCount.setText(null);
        }
    }

    private void atualizarListaServicoItemPagamento() {
        if (adapter != null)
            adapter.atualizarPagamento(objFormaPagamento);
    }

    /**
     * Rota sem destino: calcula os valores e marca apenas a origem no mapa.
     */
    private void modeRotaSemDestino() {
        // With no destinations there is no route, so the quote uses only the origin, and the
        // camera and a pickup marker show it.
        calcularValores();
        LatLng origem = objSolicitacaoDestino.getOrigemLatLng();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(origem, Constantes.MAPA_ZOOM));
        markerOrigem = mMap.addMarker(new MarkerOptions().position(origem).icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_person_pin_circle_black_24dp)));
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------CONTROLE DE MODOS---------------------------------
    //-----------------------------------------------------------------------------------

    public void onBackPressed() {

        // Steps back one mode: ORIGEM (3) goes to ROTA (2), and ROTA (2) goes to DESTINO (1)
        // through resetMode, which also drops the quote. From VIAGEM (4) it would go to ORIGEM,
        // but callOnBack returns false there.
        int newMode = (mMode > MODE_DESTINO) ? (mMode - 1) : MODE_DESTINO;
        if (newMode == MODE_DESTINO) {
            resetMode();
        }
        else {
            changeMode(newMode);
        }
    }

    public boolean callOnBack() {
        // True only in ROTA and ORIGEM, the modes where back is handled here.
        return (mMode > MODE_DESTINO && mMode != MODE_VIAGEM);
    }

    /**
     * Switches the screen to a mode. It clears everything drawn on the map together with the
     * marker caches and camera listeners, stops the nearby prestadores loop, then shows the new
     * mode's views and starts its drawing or loading. Callers set the needed state first:
     * objSolicitacaoDestino for ROTA and ORIGEM, objSolicitacaoCliente for VIAGEM.
     */
    private void changeMode(int mode) {

        mMode = mode;

        if (mMap != null) {
            // After the clear, every held marker and line reference is stale, so they are dropped
            // and rebuilt by the drawing code.
            mMap.clear();
            mHashMarker = null;
            polyline = null;
            markerOrigem = null;
            mSparseDestinoMarker = null;
            removerListenerMapa();
        }

        errorView.setVisibility(View.GONE);
        // Needs mHandler, which is null after onDestroy.
        mHandler.removeCallbacks(runnablePrestadores);

        if (mMode == MODE_DESTINO) {
            cardBusca.setVisibility(View.VISIBLE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            adapter = null;
            recyclerView.setAdapter(null);
            // Recentres on the fix through the location button's own handler, which does nothing
            // without a fix.
            btnLocalizacao.callOnClick();
            // Shows the nearby prestadores at once and keeps polling them.
            handlerPost(runnablePrestadores, 0, false);
        }
        else if (mMode == MODE_ROTA) {

            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.VISIBLE);
            layoutOrigem.setVisibility(View.GONE);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();
            // The badge is hidden until the new quote's count loads.
            exibirCupomCount(0);

            // Three ways in: no destinations, a moved pickup that needs new directions, or the
            // stored route, which is redrawn and quoted again without calling directions. On first
            // entry none applies, and iniciarSolicitacaoDestino requests directions itself.
            if (objSolicitacaoDestino.getLstDestino().isEmpty()) {
                modeRotaSemDestino();
            }
            else if (flagNewLatLng) {
                flagNewLatLng = false;
                getDirections();
            }
            else if (objSolicitacaoDestino.getPolyline() != null) {
                flagBounds = true;
                printPolyline(objSolicitacaoDestino.getPolyline());
                calcularValores();
            }
        }
        else if (mMode == MODE_ORIGEM) {

            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.VISIBLE);
            imgPin.setVisibility(View.VISIBLE);
            layoutViagem.setVisibility(View.GONE);
            btnChat.setVisibility(View.GONE);
            btnShare.hide();

            textOrigemEndereco.setText(objSolicitacaoDestino.getOrigemEndereco());
            // The centre pin imgPin marks the point the client picks by dragging the map.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(objSolicitacaoDestino.getOrigemLatLng(), Constantes.MAPA_ZOOM_ORIGEM));

            adicionarListenerMapa();
        }
        else if (mMode == MODE_VIAGEM) {

            cardBusca.setVisibility(View.GONE);
            layoutTipoServico.setVisibility(View.GONE);
            layoutOrigem.setVisibility(View.GONE);
            imgPin.setVisibility(View.GONE);
            layoutViagem.setVisibility(View.VISIBLE);
            // The chat button follows the EXIBE_CHAT setting.
            if (sharedPreferences.getBoolean("EXIBE_CHAT", ClUber.Defaults.EXIBE_CHAT)) {
                btnChat.setVisibility(View.VISIBLE);
            }
            else {
                btnChat.setVisibility(View.GONE);
            }
            btnShare.show();

            showBtnViagemRefreshBalloon();

            progressBarViagemRefresh.setVisibility(View.GONE);
            btnViagemRefresh.setVisibility(View.VISIBLE);
            verificarPrestadorChegouOrigem();

            mHandler.removeCallbacks(runnablePrestadores);
            // Arms the middle estimate for this trip.
            flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao;

            // A new trip or a changed prestador loads its data, and the callback draws the marker
            // and starts the loops. Otherwise the held marker is redrawn on the cleared map and
            // the route is requested again.
            if (objPrestadorVeiculo == null) {
                carregarDadosPrestador();
            }
            else {
                if (objSolicitacaoCliente != null) {

                    layoutViagem.setVisibility(View.VISIBLE);
                    if (mMap != null && objPrestadorMarker != null) {
                        // The old Marker was removed by mMap.clear(). Resetting the pin flag lets
                        // setMarkerIcon apply the icon again.
                        objPrestadorMarker.setMarker(null);
                        objPrestadorMarker.setPinBitmap(false);
                        addChangeMarkerPrestador(objPrestadorMarker);
                        getDirections();
                    }
                }
                else {
                    layoutViagem.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilt on each entry to trip mode. It closes on click or after 10 s, but not on outside
     * touches.
     */
    private void showBtnViagemRefreshBalloon() {

        if (balloon != null)
            balloon.dismiss();

        balloon = new Balloon.Builder(activity.getApplicationContext())
                .setArrowOrientation(ArrowOrientation.END)
                .setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_text))
                .setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.balloon_background))
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setText(getString(R.string.msg_maps_balloon_prestador_gps))
                .setTextSize(12f)
                .setDismissWhenTouchOutside(false)
                .setDismissWhenClicked(true)
                .setAutoDismissDuration(10_000)
                .setPadding(8)
                .setWidthRatio(0.7f)
                .build();

        // Shown 2 s later, beside the refresh button.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (balloon != null) {
                    balloon.showAlignLeft(btnViagemRefresh);
                }
            }
        }, 2000L);
    }

    private void resetMode() {
        resetMode(true);
    }

    /**
     * Drops the quote, the payment, the trip prestador and, unless false is passed, the active
     * solicitacao. It then stops the trip timers and returns to MODE_DESTINO. The Pix path passes
     * false because abrirPix still needs the solicitacao.
     */
    private void resetMode(boolean clearSolicitacaoCliente) {

        objSolicitacaoDestino = null;
        objPrestadorVeiculo = null;
        objFormaPagamento = null;
        if (clearSolicitacaoCliente)
            objSolicitacaoCliente = null;
        adapter = null;
        recyclerView.setAdapter(null);
        btnTipoPagamento.setVisibility(View.VISIBLE);
        btnCupom.setVisibility(View.VISIBLE);
        btnViagemRefresh.setEnabled(true);
        btnViagemRefresh.setImageResource(R.drawable.ic_baseline_sync_black_24dp);
        // Runs after objFormaPagamento is cleared, so the button shows its default label.
        exibirFormaPagamento();
        textTipoServico.setText(null);
        textTipoServicoMensagem.setText(null);
        textValorAtualizado.setText(null);
        textValorAtualizado.setVisibility(View.GONE);
        textValorAtualizadoComplemento.setVisibility(View.GONE);
        layoutValorAtualizado.setVisibility(View.GONE);
        mHandler.removeCallbacks(runnableViagemTempo);
        mHandler.removeCallbacks(runnablePrestadorGps);
        mHandler.removeCallbacks(runnableSolicitacaoStatus);
        mHandler.removeCallbacks(runnableBtnViagemRefresh);
        changeMode(MODE_DESTINO);
    }

    private void setupRecyclerView() {
        // TIPO_SERVICO_HORIZONTAL chooses a horizontal row or a three-column grid.
        if (sharedPreferences.getBoolean("TIPO_SERVICO_HORIZONTAL", ClUber.Defaults.TIPO_SERVICO_HORIZONTAL)) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        else {
            GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.setHasFixedSize(true);
        // Scrolling updates the left and right arrows of the horizontal row.
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    /**
     * Arrows only show for the horizontal row. GridLayoutManager extends LinearLayoutManager but
     * is vertical here, so the orientation check keeps them hidden. Left hides when the first item
     * is fully visible, and right when the last one is.
     */
    private void showRecyclerBtnLeftRight() {

        btnRecyclerLeft.setVisibility(View.GONE);
        btnRecyclerRight.setVisibility(View.GONE);

        if (adapter != null && adapter.getList() != null) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager.getOrientation() == RecyclerView.HORIZONTAL) {

                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                        btnRecyclerLeft.setVisibility(View.GONE);
                    else
                        btnRecyclerLeft.setVisibility(View.VISIBLE);

                    if (layoutManager.findLastCompletelyVisibleItemPosition() == (adapter.getItemCount() - 1))
                        btnRecyclerRight.setVisibility(View.GONE);
                    else
                        btnRecyclerRight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void listarEnderecoHistorico() {

        // Cleared first, so an old list is not shown while the new one loads.
        recyclerViewEnderecoHistorico.setAdapter(null);

        // A value of 0 for ENDERECO_HISTORICO_QTDE_MAPA turns the history off.
        if (ClUber.Defaults.ENDERECO_HISTORICO_QTDE_MAPA > 0) {

            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
            String url = getString(R.string.server_url_webservices) + "Destino/EndHistoricoPlacesDevBase";
            Map<String, String> params = new HashMap<>();
            params.put("clienteID", String.valueOf(usuarioId));
            params.put("quantidade", String.valueOf(ClUber.Defaults.ENDERECO_HISTORICO_QTDE_MAPA));
            params.put("ambiente", "A");

            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                    params, enderecoHistoricoVolleyCallback, "ENDERECO_LISTAR");
        }
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------MAP NEW REQUEST-----------------------------------
    //-----------------------------------------------------------------------------------

    private GeocodeRequest.GeocodeCallback newGpsAddressCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode geocode, Map<String, Object> params) {
            // Ignored once MODE_ORIGEM is left. The new geocode is kept apart from the origin
            // until btnOrigemAvancar applies it.
            if (activity != null && mMode == MODE_ORIGEM) {
                objSolicitacaoDestino.setNewOrigemGeocode(geocode);
                textOrigemEndereco.setText(objSolicitacaoDestino.getNewOrigemGeocode().getAddressDescription());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {

        }

        @Override
        public void notFound(Map<String, Object> params) {

        }
    };

    /**
     * Reverse geocodes the map centre. mGeocodeMapaNativo picks the geocoder type.
     */
    private void getNewAddressFromLocation(LatLng latLng) {
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        GeocodeRequest.getGeocode(activity, latitude, longitude, newGpsAddressCallback,
                null, true, mGeocodeMapaNativo);
    }

    //-----------------------------------------------------------------------------------
    //------------------------------GEOCODE HISTORICO------------------------------------
    //-----------------------------------------------------------------------------------

    private GeocodeRequest.GeocodeListCallback geocodeHistoricoCallback = new GeocodeRequest.GeocodeListCallback() {

        @Override
        public void onSuccess(List<Geocode> result, Map<String, Object> params) {

            if (activity != null) {

                if (progressDialog != null)
                    progressDialog.dismiss();

                // Element 0 is the current location, as enderecoListClickListener ordered the
                // list.
                Geocode origem = result.remove(0);
                iniciarSolicitacaoDestino(origem, result);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            notFound(params);
        }

        @Override
        public void notFound(Map<String, Object> params) {

            if (activity != null) {

                if (progressDialog != null)
                    progressDialog.dismiss();

                Toast.makeText(activity, R.string.msg_maps_geocode_historico_erro, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Starts a route quote from an origin and destinations, then enters MODE_ROTA.
     */
    private void iniciarSolicitacaoDestino(Geocode origemGeocode, List<Geocode> listDestinoGeocode) {

        objSolicitacaoDestino = new SolicitacaoDestino();
        objSolicitacaoDestino.setOrigem(origemGeocode);
        objSolicitacaoDestino.setDestino(listDestinoGeocode);

        changeMode(MODE_ROTA);
        // Set after changeMode, so the first route drawn for the new quote fits the camera.
        flagBounds = true;
        if (!objSolicitacaoDestino.getLstDestino().isEmpty())
            getDirections();
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------GEOCODE CRIAR SOLICITACAO-------------------------
    //-----------------------------------------------------------------------------------

    private GeocodeRequest.GeocodeCallback criarSolicitacaoGeocodeCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode geocode, Map<String, Object> params) {

            if (activity != null) {

                // The field and index sent by validarEnderecos say which address to complete.
                int campoEndereco = (int) params.get(PARAM_CAMPO_ENDERECO);
                int index = (int) params.get(PARAM_INDEX);

                if (campoEndereco == ENDERECO_ORIGEM) {
                    objSolicitacaoDestino.completarOrigem(geocode);
                    criarSolicitacao();
                }
                else if (campoEndereco == ENDERECO_DESTINO) {
                    objSolicitacaoDestino.completarDestino(geocode, index);
                    criarSolicitacao();
                }
                else {
                    // Any other field value is treated as a creation error.
                    criarSolicitacaoVolleyCallback.onError(new ErrorMessage());
                }
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            // Errors and empty results take the same path with a null geocode.
            onSuccess(null, params);
        }

        @Override
        public void notFound(Map<String, Object> params) {
            onSuccess(null, params);
        }
    };

    /**
     * Finds the first address lacking a city or state: the origin if it is neither complete nor
     * has both, otherwise the first such destination. When one exists, it geocodes that address
     * and returns false. criarSolicitacaoGeocodeCallback then completes it and calls
     * criarSolicitacao, which validates again, so addresses are fixed one per round trip. Returns
     * true when nothing is missing or the address text is empty.
     */
    private boolean validarEnderecos() {

        String enderecoWebService = null;
        int campoEndereco = 0;
        int index = 0;

        // && binds before ||, so the origin passes when complete, or when both city and state are
        // present.
        if (objSolicitacaoDestino.isFlagOrigemCompleto() ||
                !TextUtils.isEmpty(objSolicitacaoDestino.getCidadeDesc()) &&
                        !TextUtils.isEmpty(objSolicitacaoDestino.getEstadoSigla())) {

            for (int i = 0; i < objSolicitacaoDestino.getLstDestino().size(); i++) {

                Destino objDestino = objSolicitacaoDestino.getLstDestino().get(i);
                if (!objDestino.isFlagCompleto() &&
                        (TextUtils.isEmpty(objDestino.getCidadeDesc()) || TextUtils.isEmpty(objDestino.getEstadoSigla()))) {
                    campoEndereco = ENDERECO_DESTINO;
                    enderecoWebService = objDestino.getDestinoEndereco();
                    index = i;
                    break;
                }
            }
        }
        else {
            campoEndereco = ENDERECO_ORIGEM;
            enderecoWebService = objSolicitacaoDestino.getOrigemEndereco();
        }

        if (TextUtils.isEmpty(enderecoWebService))
            return true;

        Map<String, Object> geocodeParams = new HashMap<>();
        geocodeParams.put(PARAM_CAMPO_ENDERECO, campoEndereco);
        geocodeParams.put(PARAM_INDEX, index);
        GeocodeRequest.getGeocode(activity, enderecoWebService, criarSolicitacaoGeocodeCallback, geocodeParams, true);

        return false;
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------PROXIMO-------------------------------------------
    //-----------------------------------------------------------------------------------

    private void btnRotaAvancar(CalculoServicoItem item) {
        objSolicitacaoDestino.setRotaPagamento(item, null, objFormaPagamento);
        objSolicitacaoDestino.setNewOrigemGeocode(null); //Caso o usuario retorne para a rota.
        // MODE_ORIGEM adds the camera listeners so the client can adjust the pickup point.
        changeMode(MODE_ORIGEM);
    }

    private void btnOrigemAvancar() {

        Geocode newOrigemGeocode = objSolicitacaoDestino.getNewOrigemGeocode();
        // No move, or a move back to the same point: creates the solicitacao with the current
        // quote.
        if (newOrigemGeocode == null || newOrigemGeocode.isLatLngEquals(objSolicitacaoDestino.getOrigemLatLng())) {
            flagNewLatLng = false;
            criarSolicitacao();
        }
        else {
            // Pickup moved: the origin is replaced, and flagNewLatLng makes a return to MODE_ROTA
            // fetch new directions. A pre-calculated price skips the recalculation. Otherwise
            // calcularValores, in MODE_ORIGEM, creates the solicitacao from its callback.
            flagNewLatLng = true;
            objSolicitacaoDestino.setOrigem(newOrigemGeocode);
            objSolicitacaoDestino.setNewOrigemGeocode(null);
            if (objSolicitacaoDestino.getObjCalculoServicoItem().isPrecoPreCalculado())
                criarSolicitacao();
            else
                calcularValores();
        }
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------MAPS MARKER---------------------------------------
    //-----------------------------------------------------------------------------------

    private void addChangeMarkerPrestador(PrestadorMarker objPrestadorMarker) {

        // The Marker lives on the field objPrestadorMarker, and the argument supplies the icon
        // state and target position. Every call site passes the field itself.
        if (this.objPrestadorMarker.getMarker() == null) {
            this.objPrestadorMarker.setMarker(createMarker(this.objPrestadorMarker));
        }
        else {
            setMarkerIcon(objPrestadorMarker, this.objPrestadorMarker.getMarker());
            changePositionSmoothly(this.objPrestadorMarker.getMarker(), objPrestadorMarker.getLatLng());
        }
    }

    private void changePositionSmoothly(final Marker marker, final LatLng newLatLng) {

        if (marker == null)
            return;

        // Animates from 0 to 100 over mMilisecondsMoveCar and moves the marker by the share of the
        // total delta added since the last frame, so the steps add up to the full delta. For
        // example, a delta of 0.001 with frames at 0, 40 and 100 moves 0.0004, then 0.0006.
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 100f);
        final float[] previousAnimatedFraction = {0f};
        final double deltaLatitude = newLatLng.latitude - marker.getPosition().latitude;
        final double deltaLongitude = newLatLng.longitude - marker.getPosition().longitude;

        animator.setDuration(mMilisecondsMoveCar);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float fraction = (float) valueAnimator.getAnimatedValue() - previousAnimatedFraction[0];
                previousAnimatedFraction[0] = (float) valueAnimator.getAnimatedValue();

                LatLng step = new LatLng(marker.getPosition().latitude + deltaLatitude * fraction * 1 / 100,
                        marker.getPosition().longitude + deltaLongitude * fraction * 1 / 100);

                // Turns the icon along the step. A negative bearing result is not applied.
                float rotation = AppUtil.bearingBetweenLocations(marker.getPosition(), step);
                if (rotation >= 0f)
                    marker.setRotation(rotation);

                marker.setPosition(step);
            }
        });
        animator.start();
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------PIN MARKER----------------------------------------
    //-----------------------------------------------------------------------------------

    private Marker createMarker(PrestadorMarker objPrestadorMarker) {

        LatLng latLng = objPrestadorMarker.getLatLng();
        // Flat and anchored at the centre, so rotation turns the pin about its middle.
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).flat(true));
        setMarkerIcon(objPrestadorMarker, marker);

        return marker;
    }

    private void updateMarker(PrestadorMarker objPrestadorMarker) {
        setMarkerIcon(objPrestadorMarker, objPrestadorMarker.getMarker());
        changePositionSmoothly(objPrestadorMarker.getMarker(), objPrestadorMarker.getLatLng());
    }

    private void setMarkerIcon(PrestadorMarker objPrestadorMarker, Marker marker) {

        // Applied once per marker, and only after the pins have loaded. The flag is set even when
        // no pin exists for the type, so that marker keeps the default icon.
        if (sparseTipoVeiculoPin != null && !objPrestadorMarker.isPinBitmap()) {
            Bitmap bitmap = sparseTipoVeiculoPin.get(objPrestadorMarker.getTipoVeiculoId());
            if (bitmap != null)
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));

            objPrestadorMarker.setPinBitmap(true);
        }
    }

    //-----------------------------------------------------------------------------------
    //---------------------------------VIAGEM--------------------------------------------
    //-----------------------------------------------------------------------------------

    private void shouldAndCallDirections() {

        // Runs at most once per mTimeRefreshDirections. Final mode acts only when 60 s or less
        // remain. The middle modes act while flagConsultaPrevisaoViagemMeio is set, which mode M
        // clears after the first use. The settings choose between directions and the straight-line
        // estimate.
        if (System.currentTimeMillis() >= (mTimeLastDirections + mTimeRefreshDirections)) {

            mTimeLastDirections = System.currentTimeMillis();

            if (mModoPrevisaoViagemFinal && mDirectionsDurationValue <= 60) {

                if (mConsultaDirectionsViagemFinal)
                    getDirections();
                else
                    getDirectionsMatematicamente();
            }
            else if (flagConsultaPrevisaoViagemMeio && (mModoPrevisaoViagemMeio || mModoPrevisaoViagemMeioPrevisao)) {

                flagConsultaPrevisaoViagemMeio = mModoPrevisaoViagemMeioPrevisao;
                if (mConsultaDirectionsViagemMeio)
                    getDirections();
                else
                    getDirectionsMatematicamente();
            }
        }
    }

    /**
     * The text depends on the state: prestador on another trip, waiting for pickup, or in trip.
     */
    private void exibirTempo() {

        String textoTempo = AppUtil.getDurationText(getResources(), mDirectionsDurationValue);
        String texto;

        if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
            texto = getString(R.string.maps_prestador_outra_viagem) + " ";
            texto += getString(R.string.maps_prestador_outra_viagem_previsao, textoTempo);
        }
        else {
            texto = (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) ? getString(R.string.maps_prestador_a_caminho) + " " : "";
            texto += getString(R.string.maps_viagem_text_previsao, textoTempo);
        }

        textViagemPrevisao.setText(texto);
    }

    private void atualizarTempo() {

        // Stops at one minute or less, so the countdown never shows zero or a negative time. For
        // example, 130 becomes 70, then stays there.
        if (mDirectionsDurationValue > 60) {

            mDirectionsDurationValue -= 60;
            exibirTempo();
        }
    }

    /**
     * Straight-line estimate at 180 s per km. For example, 2500 m gives 450 s, and in middle mode
     * the next estimate comes after half of 7.5 min, that is 3.75 min (225000 ms), otherwise after
     * one minute.
     */
    private void calcularTempoMatematicamente(List<LatLng> points) {

        // Estimativa de 180 segundos por km
        double dist = SphericalUtil.computeLength(points);
        double segundos = (dist / 1000) * 180;
        mDirectionsDurationValue = (int) segundos;

        double time = (flagConsultaPrevisaoViagemMeio) ? (segundos / 60) * 0.5 : 1;
        mTimeRefreshDirections = (long) (60 * ((time < 1) ? 1 : time) * Constantes.MILISEGUNDOS_POR_SEGUNDO);

        exibirTempo();
    }

    private void getDirectionsMatematicamente() {
        // Stamped like getDirections, so the refresh timer restarts.
        mTimeLastDirections = System.currentTimeMillis();

        List<LatLng> points = new ArrayList<>();
        // Follows the same point order as getDirections for each trip state.
        if (objSolicitacaoCliente.isPrestadorOutraViagem()) {
            points.add(objPrestadorMarker.getLatLng());
            points.add(objSolicitacaoCliente.getOutraViagemLatLng());
            points.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());
            calcularTempoMatematicamente(points);
        }
        else if (objSolicitacaoCliente.getObjSolicitacao().isAguardando()) {
            points.add(objPrestadorMarker.getLatLng());
            points.add(objSolicitacaoCliente.getObjSolicitacao().getOrigemLatLng());
            calcularTempoMatematicamente(points);
        }
        else if (objSolicitacaoCliente.getObjSolicitacao().isViagem()) {
            if (objSolicitacaoCliente.getLstDestino().isEmpty()) {
                textViagemPrevisao.setText(null);
            }
            else {
                points.add(objPrestadorMarker.getLatLng());
                points.addAll(objSolicitacaoCliente.getListLatLngDestino(false));
                calcularTempoMatematicamente(points);
            }
        }
    }

    private void contadorAtualizarRota() {

        String url = getString(R.string.server_url_webservices) + "Solicitacao/ContadorAtualizarRota";
        // The id travels in the query string, and the body params stay empty.
        String urlParams = url + "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        HashMap<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, urlParams,
                params, vazioVolleyCallback, "SOLICITACAO_CONTADOR_ATUALIZAR_ROTA");
    }

    private void localizacaoPrestador() {
        localizacaoPrestador(false);
    }

    /**
     * atualizarRota puts a spinner in place of the refresh button and is passed on to
     * prestadorGpsVolleyCallback.
     */
    private void localizacaoPrestador(boolean atualizarRota) {

        if (objSolicitacaoCliente != null) {

            if (atualizarRota) {
                btnViagemRefresh.setVisibility(View.GONE);
                progressBarViagemRefresh.setVisibility(View.VISIBLE);
            }

            String url = getString(R.string.server_url_webservices) + "GeoLocalizacao/LocalizacaoPrestador";
            Map<String, String> params = new HashMap<>();
            params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
            Map<String, Object> paramsCallback = new HashMap<>();
            paramsCallback.put(PARAM_ATUALIZAR_ROTA, atualizarRota);

            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.GET, url, params, prestadorGpsVolleyCallback, paramsCallback, "PRESTADOR_GPS");
        }
    }

    /**
     * Needs objSolicitacaoCliente. The answer lands in prestadorVolleyCallback.
     */
    private void carregarDadosPrestador() {

        String url = getString(R.string.server_url_webservices) + "Prestador/PrestadorViagem";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getPrestadorID()));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url,
                params, prestadorVolleyCallback, "PRESTADOR_CONSULTAR");
    }

    /**
     * Removes any pending copy first, so a runnable is never queued twice. With delayed false it
     * is posted to run next. Uses mHandler without a null check.
     */
    private void handlerPost(Runnable runnable, long delayMillis, boolean delayed) {

        mHandler.removeCallbacks(runnable);

        if (delayed)
            mHandler.postDelayed(runnable, delayMillis);
        else
            mHandler.post(runnable);
    }

    //-----------------------------------------------------------------------------------
    //--------------------------------LIFE CYCLE-----------------------------------------
    //-----------------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();

        //Vincular o serviço
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // bindService only reports whether binding was requested. The connection itself arrives
        // later in mConnection.
        mBindSolicitado = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The fragment unbinds only if the bind was requested or the connection made. The listener
        // is removed first so no update reaches a stopped fragment.
        if (mBound || mBindSolicitado) {
            if (mService != null)
                mService.removeListener(gpsServiceBindListener);
            activity.unbindService(mConnection);
            mBound = false;
            mBindSolicitado = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the prestador polling runnables query the server again.
        mResume = true;
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();

        // Removes the receivers registered in onCreateView.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mStatusReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mVerificarAvaliacaoReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);

        if (mHandler != null) {
            mHandler.removeCallbacks(runnableBtnViagemRefresh);
            mHandler.removeCallbacks(runnablePrestadores);
            mHandler.removeCallbacks(runnableViagemTempo);
            mHandler.removeCallbacks(runnablePrestadorGps);
            mHandler.removeCallbacks(runnableSolicitacaoStatus);
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePrestador);
            // Null marks the loops as stopped. prestadorVolleyCallback creates a new Handler if it
            // runs afterwards.
            mHandler = null;
        }
    }

    @Override
    protected void onPause_onDestroy() {

        // Cancels pending requests that carry these tags.
        VolleyController.getInstance(activity).cancelRequest(
                "DIRECTIONS_ROTA",
                "FORMA_PAGAMENTO_ULTIMA",
                "PRESTADOR_ATIVOS",
                "PRESTADOR_CONSULTAR",
                "SOLICITACAO_ACOMPANHAR",
                "SOLICITACAO_CRIAR",
                "SOLICITACAO_STATUS",
                "SERVICO_ITEM_LISTAR",
                "TIPO_VEICULO_LISTAR",
                "CONFIG_SISTEMA_CONSULTAR",
                "AVALIACAO_PENDENTE",
                "DIRECTIONS_API",
                "GEOCODE_API");

        if (balloon != null)
            balloon.dismiss();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The address search returns an origin and destinations, and the quote starts the same way
        // as from the history list.
        if (requestCode == REQUEST_ENDERECO) {
            if (resultCode == Activity.RESULT_OK) {
                iniciarSolicitacaoDestino((Geocode) data.getSerializableExtra(Geocode.EXTRA_KEY), (ArrayList<Geocode>) data.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS));
            }
        }
        else if (requestCode == REQUEST_TIPO_PAGAMENTO) {

            if (resultCode == Activity.RESULT_OK) {
                // The payment chosen on the screen replaces the current one and updates the
                // discount.
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                exibirFormaPagamento();
                atualizarValorDesconto();
            }
        }
        else if (requestCode == REQUEST_SOLICITANDO) {

            if (resultCode == Activity.RESULT_OK) {

                // A cancel while searching clears everything. Otherwise status polling resumes and
                // the returned copy, if there is one, is merged.
                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);
                if (cancelado) {
                    limparAtividadeAtiva();
                }
                else {
                    handlerPost(runnableSolicitacaoStatus, mSecondsRefreshSolicitacao * Constantes.MILISEGUNDOS_POR_SEGUNDO, true);
                    SolicitacaoCliente objSolicitacaoCliente = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                    if (objSolicitacaoCliente != null)
                        processarStatus(objSolicitacaoCliente);
                }
            }
        }
        else if (requestCode == REQUEST_ANDAMENTO) {

            if (resultCode == Activity.RESULT_OK) {

                // A cancel clears the active state, and an address change redraws the route with a
                // camera fit.
                boolean cancelado = data.getBooleanExtra(EXTRA_CANCELADO, false);
                boolean alterarEndereco = data.getBooleanExtra(EXTRA_ENDERECO_ALTERADO, false);

                if (cancelado) {
                    limparAtividadeAtiva();
                }
                else if (alterarEndereco) {
                    objSolicitacaoCliente = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
                    flagBounds = true;
                    getDirections();
                }
            }
        }
        else if (requestCode == REQUEST_AVALIACAO_PENDENTE) {

            // After an evaluation is saved, the check runs again for further pending ones.
            if (resultCode == Activity.RESULT_OK)
                startAvaliacaoPendente();
        }
        else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            // The card is completed, so creation is retried with the same quote.
            if (resultCode == Activity.RESULT_OK)
                criarSolicitacao();
        }
        else if (requestCode == REQUEST_TARIFA_DINAMICA_CONFIRMA) {
            if (resultCode == Activity.RESULT_OK) {
                // The confirmed item goes on exactly as if no confirmation had been needed.
                CalculoServicoItem item = (CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
                btnRotaAvancar(item);
            }
        }
        else if (requestCode == REQUEST_PROMOCAO) {
            if (resultCode == Activity.RESULT_OK) {
                Promocao objPromocao = (Promocao) data.getSerializableExtra(Promocao.EXTRA_KEY);
                // The chosen promotion is attached to the quote, and the discount area updates.
                objSolicitacaoDestino.setObjPromocao(objPromocao);
                atualizarValorDesconto();
            }
        }
        else if (requestCode == REQUEST_PIX) {
            if (resultCode == Activity.RESULT_OK) {
                // Payment sent: the screen goes back to processing and asks the server for the
                // current state.
                cardAlerta.setVisibility(View.GONE);
                textAlerta.setText(null);
                btnAlerta.setText(null);
                cardBusca.setVisibility(View.VISIBLE);
                textBusca.setText(R.string.msg_maps_config_processando);
                textBusca.setEnabled(false);
                verificarAcompanhar(); //Aguardando pagamento validar
            }
        }
    }

    //-----------------------------------------------------------------------------------
    //--------------------------------OTHERS---------------------------------------------
    //-----------------------------------------------------------------------------------

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The cast only works for the in-process binder that GpsServiceBind returns.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mService.addListener(gpsServiceBindListener);
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away, so getLocation is no longer reachable until it reconnects.
            mService = null;
            mBound = false;
        }
    };
}
