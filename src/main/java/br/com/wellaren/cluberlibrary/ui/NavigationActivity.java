/*
 * Runs the main post-login screen: a navigation drawer and a content frame that swaps between a
 * map fragment and a delivery fragment. Menu groups, header fields and the first screen all come
 * from flags and profile values in the app's shared preferences, which also carry state between
 * the network callbacks, broadcast receivers and views. onCreate binds a GPS service and starts a
 * profile request. Once the service connects, a polling Runnable waits for a location, stores it
 * and reverse-geocodes it, and the geocode result drives a banner query and a city update that can
 * restart the maps config service. Local broadcasts registered in onCreate, and unregistered in
 * onDestroy, refresh the header, the menu, ads, the alert badge, or trigger logout.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.ListaAnuncios;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.fragment.EntregaInsFragment;
import br.com.wellaren.cluberlibrary.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.service.AnuncioService;
import br.com.wellaren.cluberlibrary.service.ConfigMapsApiService;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.AnuncioView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnNavigationItemSelectedListener so that drawer taps reach displaySelectedScreen
 * through onNavigationItemSelected.
 */
public class NavigationActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    public static final String
            TAG = NavigationActivity.class.getSimpleName();
    private Activity activity;
    private NavigationView mNavigationView;
    private GpsServiceBind mService;
    /**
     * Becomes true only in onServiceConnected and false in onServiceDisconnected or
     * doUnbindService.
     */
    private boolean mBound = false;
    /**
     * Holds the return value of bindService in onCreate, so doUnbindService still unbinds when a
     * bind was requested but the service never connected.
     */
    private boolean mBindSolicitado = false;
    /**
     * Created only in onServiceConnected, so it is null until the GPS service connects; onDestroy
     * checks for that.
     */
    private Handler mHandler;
    /**
     * Polling delay in seconds, multiplied by Constantes.MILISEGUNDOS_POR_SEGUNDO wherever
     * runnableGps is posted.
     */
    private int mSecondsRefresh = 1;
    /**
     * Lets mAnuncioReceiver open the full-screen ad activity at most once per activity instance,
     * on the first ad broadcast.
     */
    private boolean showAnuncioTela = true;
    private boolean mainFragmentActive;
    private TextView textBanner,
            textPerfilNome,
            textPerfilNota,
            textPerfilSaldo,
            viewAlertaNotificacaoIndicador;
    private ViewGroup cardBanner;
    private ImageButton btnBanner;
    private Button btnNavHeaderIndicacao;
    private AnuncioView anuncioView;
    private ImageView imgPerfil,
            imgAlertaNotificacaoIndicador;
    private SharedPreferences sharedPreferences;
    /**
     * Last ad model received through ACTION_ANUNCIO_GET; stays null until that broadcast arrives,
     * and is passed in that state to MapsFragment and the payment screen.
     */
    private ModelAnuncios objModelAnuncios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activity = this;
        sharedPreferences = SharedPreferencesUtil
                .getAppSharedPreferences(getApplicationContext());
        // Binding here lets GPS polling start as soon as the service connects. The result is kept
        // so that doUnbindService knows a bind was requested.
        Intent intent = new Intent(this, GpsServiceBind.class);
        mBindSolicitado = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button, and syncState matches
        // the icon to the drawer's current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colors instead of tinting them.
        mNavigationView.setItemIconTintList(null);
        cardBanner = findViewById(R.id.navigation_banner);
        textBanner = findViewById(R.id.navigation_banner_text);
        btnBanner = findViewById(R.id.navigation_banner_btn);
        anuncioView = findViewById(R.id.navigation_anuncio_view);
        btnBanner.setOnClickListener(btnBannerClickListener);
        // prepararMenuHeader must run before dadosUsuario, because dadosUsuario writes into the
        // header views that prepararMenuHeader looks up.
        prepararMenuHeader();
        exibirMenu();
        dadosUsuario();
        configMapsApi();
        consultarUsuario();
        verificarSolicitacaoDetalhe();
        // ACTION_ABRIR_STEP is registered with mAtualizarReceiver, but that receiver only logs it;
        // only ACTION_ATUALIZAR_USUARIO refreshes the header.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("ACTION_ATUALIZAR_USUARIO");
        iFilter.addAction("ACTION_ABRIR_STEP");
        // All receivers are registered on the application context's LocalBroadcastManager, and
        // onDestroy unregisters them from that same instance.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAtualizarReceiver, iFilter);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mConfigSistemaReceiver, new IntentFilter("ACTION_CONFIG_SISTEMA"));
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAnuncioReceiver, new IntentFilter("ACTION_ANUNCIO_GET"));
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mLogoutReceiver, new IntentFilter("ACTION_LOGOUT"));
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mAlertaNotificacaoReceiver, new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
        // On recreation the FragmentManager restores the previous fragment, so the first screen is
        // chosen only on a fresh start.
        if (savedInstanceState == null) {
            getSupportActionBar().setTitle("");
            exibirTelaPrincipal();
        }
    }

    /**
     * Mobility wins over delivery when both flags are set. When both are false no fragment is
     * placed and the content frame stays empty.
     */
    private void exibirTelaPrincipal() {
        boolean liberaMobilidade = sharedPreferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false);
        boolean liberaEntrega = sharedPreferences.getBoolean("LIBERA_UTILIZA_ENTREGA", false);
        if (liberaMobilidade) {
            displaySelectedScreen(R.id.nav_mapa);
        } else if (liberaEntrega) {
            displaySelectedScreen(R.id.nav_entrega);
        }
    }

    @Override
    public void onBackPressed() {
        // Finds the first attached MapsFragment, if there is one, so it can handle back before the
        // activity does.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        MapsFragment mapsFragment = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof MapsFragment) {
                mapsFragment = (MapsFragment) fragment;
                break;
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Order of handling: an open drawer is closed first. Then the map fragment handles back if
        // its callOnBack returns true. Otherwise the default back behaviour runs.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mapsFragment != null && mapsFragment.callOnBack()) {
            mapsFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHandler is still null if the service never connected, and removing runnableGps stops
        // any pending location poll.
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
        }
        doUnbindService();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAtualizarReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mConfigSistemaReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAnuncioReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mLogoutReceiver);
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mAlertaNotificacaoReceiver);
    }

    /**
     * Hook from BaseActivity that cancels pending requests by tag. Only these three tags are
     * cancelled; the version and city update requests are left to finish.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(getApplicationContext())
                .cancelRequest("USUARIO_VERIFICAR",
                        "BANNER_CONSULTAR",
                        "ALERTA_NOTIFICACAO_INDICADOR");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_navigation, menu);
        // criarMenuAux needs the inflated menu, because it wires the alert item's custom action
        // view and fills its badge.
        criarMenuAux(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reached both by a normal item selection and by the action view click that criarMenuAux
        // forwards through performIdentifierAction.
        if (id == R.id.menu_navigation_alerta_notificacao) {
            Intent intent = new Intent(activity, AlertaNotificacaoActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        displaySelectedScreen(item.getItemId());
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The positive button logs out with a null message, as a user-chosen logout. The negative
     * listener is empty, so that button only dismisses the dialog.
     */
    private void logoutDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_dialog_desconectar)
                .setPositiveButton(R.string.dialog_desconectar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                logout(null);
                            }
                        })
                .setNegativeButton(R.string.dialog_cancelar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    /**
     * Callers pass null for a user-chosen logout, and a string for a forced one such as an invalid
     * session, a 404 or a broadcast message.
     */
    private void logout(String msg) {
        Cliente.logout(activity, msg);
    }

    private void prepararMenuHeader() {
        // Header view index 0 holds the profile name, rating, balance, photo and referral button
        // used by dadosUsuario.
        View headerView = mNavigationView.getHeaderView(0);
        textPerfilNome = headerView.findViewById(R.id.nav_header_nome);
        textPerfilNota = headerView.findViewById(R.id.nav_header_nota);
        textPerfilSaldo = headerView.findViewById(R.id.nav_header_saldo);
        imgPerfil = headerView.findViewById(R.id.nav_header_imageView);
        btnNavHeaderIndicacao = headerView.findViewById(R.id.nav_header_btn_campanha_indicacao);
        textPerfilNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AvaliacaoHistoricoActivity.class);
                startActivity(intent);
            }
        });
        btnNavHeaderIndicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CampanhaIndicacaoActivity.class);
                startActivity(intent);
            }
        });
        // The referral button stays hidden unless UTILIZA_INDICACAO is stored as true.
        boolean utilizaIndicacao = sharedPreferences.getBoolean("UTILIZA_INDICACAO", false);
        btnNavHeaderIndicacao.setVisibility(utilizaIndicacao ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the header from stored profile values. It is called from onCreate, after a successful
     * profile response and on ACTION_ATUALIZAR_USUARIO, and it fetches the preferences again
     * before reading them.
     */
    private void dadosUsuario() {
        sharedPreferences = SharedPreferencesUtil
                .getAppSharedPreferences(getApplicationContext());
        String nome = sharedPreferences.getString("NOME", "");
        float notaMedia = sharedPreferences.getFloat("NOTA_MEDIA", 0);
        String foto = sharedPreferences.getString("FOTO", "");
        // SALDO is stored as a float (usuarioVolleyCallback casts it down), so the double shown
        // here carries only float precision.
        double saldo = sharedPreferences.getFloat("SALDO", 0);
        textPerfilNome.setText(nome);
        textPerfilNota.setText(getString(R.string.nota, notaMedia));
        textPerfilSaldo.setText(getString(R.string.valor,
                getString(R.string.moeda), saldo));
        // With an empty FOTO no load starts, and the image from the layout is kept.
        if (!foto.isEmpty()) {
            Glide.with(this)
                    .load(foto)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgPerfil);
        }
    }

    /**
     * nav_mapa and nav_entrega replace the fragment in content_frame. Every other id starts an
     * activity or the logout dialog and leaves the current fragment and checked item alone. An
     * unknown id only closes the drawer.
     */
    private void displaySelectedScreen(int id) {
        BaseFragment fragment = null;
        if (id == R.id.nav_mapa) {
            // objModelAnuncios is null here if no ad broadcast has arrived yet.
            fragment = MapsFragment.newInstance(objModelAnuncios);
        } else if (id == R.id.nav_devolucao) {
            startActivity(new Intent(activity, DevolucaoTabActivity.class));
        } else if (id == R.id.nav_historico) {
            startActivity(new Intent(activity, HistoricoActivity.class));
        } else if (id == R.id.nav_entrega) {
            fragment = EntregaInsFragment.newInstance();
        } else if (id == R.id.nav_entrega_pedidos) {
            startActivity(new Intent(activity, EntregaPedidosTabActivity.class));
        } else if (id == R.id.nav_venda) {
            startActivity(new Intent(activity, VendaTabActivity.class));
        } else if (id == R.id.nav_parceria) {
            startActivity(new Intent(activity, ParceriaTabActivity.class));
        } else if (id == R.id.nav_forma_pagamento) {
            // The payment screen gets EXTRA_PIX as true together with the current ad model, which
            // may be null.
            Intent intent = new Intent(activity, FormaPagamentoActivity.class);
            intent.putExtra("EXTRA_PIX", true);
            intent.putExtra(ModelAnuncios.EXTRA_KEY, objModelAnuncios);
            startActivity(intent);
        } else if (id == R.id.nav_alterar_cadastro) {
            startActivity(new Intent(activity, CadastroUpdActivity.class));
        } else if (id == R.id.nav_alterar_senha) {
            startActivity(new Intent(activity, AlterarSenhaActivity.class));
        } else if (id == R.id.nav_config) {
            startActivity(new Intent(activity, ConfigActivity.class));
        } else if (id == R.id.nav_logout) {
            logoutDialog();
        }
        // The checked item is set only for fragment screens, so the drawer highlight follows the
        // visible fragment and not the launched activities.
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment is in content_frame; commit schedules the change
            // rather than running it immediately.
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
            getSupportActionBar().setTitle("");
            mNavigationView.setCheckedItem(id);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    private void consultarUsuario() {
        // A missing USUARIO_ID is sent as "0". The response goes to usuarioVolleyCallback, and the
        // tag lets onPause_onDestroy cancel the request.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/DadosPrincipais";
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(usuarioId));
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params,
                        usuarioVolleyCallback, "USUARIO_VERIFICAR");
    }

    /**
     * geocode is null when geocoding failed or found nothing; the request then carries only the
     * entity type and user id, without city and state.
     */
    private void consultarBanner(@Nullable Geocode geocode) {
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "BannerNotificacao";
        Map<String, String> params = new HashMap<String, String>();
        params.put("tipoEntidadeID", String.valueOf(Constantes.Tipos.ENTIDADE_CLIENTE));
        params.put("usuarioID", String.valueOf(usuarioId));
        if (geocode != null) {
            params.put("cidade", geocode.getCity());
            params.put("estado", geocode.getState());
        }
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params,
                        bannerVolleyCallback, "BANNER_CONSULTAR");
    }

    /**
     * Ads are requested only when EXIBE_ANUNCIO (default ClUber.Defaults.EXIBE_ANUNCIO) is true.
     * The result comes back as ACTION_ANUNCIO_GET to mAnuncioReceiver. Exceptions are printed so
     * that runnableGps continues.
     */
    private void consultarAnuncio() {
        try {
            boolean exibeAnuncio = sharedPreferences.getBoolean("EXIBE_ANUNCIO", ClUber.Defaults.EXIBE_ANUNCIO);
            if (exibeAnuncio) {
                AnuncioService.enqueueWorkMode(activity, AnuncioService.MODE_GET, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whatever the geocode outcome, geocodeCallback ends in consultarBanner and atualizarCidade.
     */
    private void getGeocode(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        GeocodeSearch geocodeSearch = GeocodeSearch.withLatLng(latLng);
        GeocodeRequest.getGeocode(activity, geocodeSearch, geocodeCallback,
                null, false, true);
    }

    /**
     * Only a positive EXTRA_SOLICITACAO_ID in the launch intent opens the request detail; a
     * missing extra reads as 0 and is ignored.
     */
    private void verificarSolicitacaoDetalhe() {
        Intent intent = getIntent();
        long solicitacaoId = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
        if (solicitacaoId > 0) {
            Intent intentDetalhe = new Intent(activity, SolicitacaoDetalheActivity.class);
            intentDetalhe.putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoId);
            startActivity(intentDetalhe);
        }
    }

    /**
     * The client id goes in the query string and the app, OS and device versions go as POST
     * params. The response is ignored through vazioVolleyCallback. It is called only after a valid
     * profile response.
     */
    private void updateVersao() {
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = getString(R.string.server_url_webservices) + "Cliente/AtualizarVersao?clienteID=" + usuarioId;
        Map<String, String> params = new HashMap<String, String>();
        params.put("versao", AppUtil.getAppVersion());
        params.put("versaoDispositivo", AppUtil.getAndroidVersion());
        params.put("modeloDispositivo", AppUtil.getDeviceName());
        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params,
                        vazioVolleyCallback, "USUARIO_ALTERAR");
    }

    /**
     * Shows or hides drawer groups from stored flags. It runs in onCreate and again on
     * ACTION_CONFIG_SISTEMA.
     */
    private void exibirMenu() {
        boolean liberaMobilidade = sharedPreferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false);
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_mobilidade).setVisible(liberaMobilidade);
        boolean liberaEntrega = sharedPreferences.getBoolean("LIBERA_UTILIZA_ENTREGA", false);
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_entrega).setVisible(liberaEntrega);
        boolean utilizaVenda = sharedPreferences.getBoolean("UTILIZA_SERVICO_VENDA", ClUber.Defaults.UTILIZA_SERVICO_VENDA);
        boolean utilizaParceria = sharedPreferences.getBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", ClUber.Defaults.UTILIZA_CONFIGURACAO_PARCERIAS);
        // The general group is shown if either item in it is enabled. For example, with venda true
        // and parceria false the group is visible and only nav_venda shows.
        mNavigationView.getMenu().findItem(R.id.nav_menu_group_geral).setVisible(utilizaVenda || utilizaParceria);
        mNavigationView.getMenu().findItem(R.id.nav_venda).setVisible(utilizaVenda);
        mNavigationView.getMenu().findItem(R.id.nav_parceria).setVisible(utilizaParceria);
        // nav_devolucao is updated only when mobility is enabled; otherwise its visibility is left
        // as it was.
        if (liberaMobilidade) {
            boolean utilizaItensPerdidos = sharedPreferences.getBoolean("UTILIZA_ITENS_PERDIDOS", false);
            mNavigationView.getMenu().findItem(R.id.nav_devolucao).setVisible(utilizaItensPerdidos);
        }
    }

    /**
     * The alert item uses a custom action view, which takes clicks itself, so the click is
     * forwarded with performIdentifierAction to reach onOptionsItemSelected.
     */
    public void criarMenuAux(Menu menu) {
        final MenuItem item = menu.findItem(R.id.menu_navigation_alerta_notificacao);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.performIdentifierAction(item.getItemId(), 0);
            }
        });
        imgAlertaNotificacaoIndicador = item.getActionView().findViewById(R.id.menu_item_alerta_notificacao_img);
        viewAlertaNotificacaoIndicador = item.getActionView().findViewById(R.id.menu_item_alerta_notificacao_indicador);
        // After the first layout, sets the badge's minimum width to its height and then removes
        // the listener, so a one-digit count such as 3 is never narrower than it is tall.
        viewAlertaNotificacaoIndicador.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewAlertaNotificacaoIndicador.setMinWidth(viewAlertaNotificacaoIndicador.getHeight());
                viewAlertaNotificacaoIndicador.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Shows the stored count right away, then enqueues the service to refresh it. The
        // refreshed count is shown when ACTION_ALERTA_NOTIFICACAO_INDICADOR arrives.
        atualizarIndicadorAlerta();
        consultarIndicadorAlerta();
    }

    /**
     * The badge view exists only after the options menu is created, and the receiver may fire
     * before that, hence the null check.
     */
    private void atualizarIndicadorAlerta() {
        if (viewAlertaNotificacaoIndicador != null) {
            int indicador = sharedPreferences.getInt("ALERTA_NOTIFICACAO_INDICADOR", 0);
            viewAlertaNotificacaoIndicador.setText(String.valueOf(indicador));
            // A count of 0 shows the outline icon and makes the badge INVISIBLE, which keeps its
            // space. A count such as 2 shows the filled icon with "2" in the badge.
            if (indicador > 0) {
                imgAlertaNotificacaoIndicador.setImageResource(R.drawable.menu_ic_notifications_24dp);
                viewAlertaNotificacaoIndicador.setVisibility(View.VISIBLE);
            } else {
                imgAlertaNotificacaoIndicador.setImageResource(R.drawable.menu_ic_notifications_none_24dp);
                viewAlertaNotificacaoIndicador.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void consultarIndicadorAlerta() {
        try {
            Intent intent = new Intent(activity, AlertaNotificacaoIndicadorService.class);
            // Exceptions from enqueueing are printed so that building the menu is not interrupted.
            AlertaNotificacaoIndicadorService.enqueueWork(getApplicationContext(), intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a geocode. Otherwise it PUTs the city and state, and
     * atualizarCidadeVolleyCallback compares the returned CidadeID with the stored one.
     */
    private void atualizarCidade(@Nullable Geocode geocode) {
        if (geocode != null) {
            long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
            String url = getString(R.string.server_url_webservices) + "Cliente/AtualizarCidade?id=" + usuarioId;
            Map<String, String> params = new HashMap<String, String>();
            params.put("CidadeDesc", geocode.getCity());
            params.put("EstadoDesc", geocode.getState());
            VolleyController.getInstance(activity)
                    .makeRequest(Request.Method.PUT, url, params,
                            atualizarCidadeVolleyCallback, "USUARIO_ATUALIZAR_CIDADE");
        }
    }

    private VolleyCallback usuarioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            LogUtil.d(TAG, "usuarioVolleyCallback: onSuccess: " + response.toString());
            // The "Cliente" field is read as a string and parsed by Gson. If the session check
            // fails, the user is logged out and nothing is stored.
            Cliente objCliente = new Gson().fromJson(response.getString("Cliente"), Cliente.class);
            if (!objCliente.isSessaoValida(getApplicationContext())) {
                logout(getString(R.string.msg_usuario_conectou_outro_dispositivo));
            } else {
                // Writes the new profile values before dadosUsuario reads them back into the
                // header, then reports the app version.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("NOME", objCliente.getClienteNome());
                editor.putString("EMAIL", objCliente.getEmail());
                editor.putString("TELEFONE", objCliente.getCelular());
                editor.putString("FOTO", objCliente.getFoto());
                editor.putFloat("NOTA_MEDIA", (float) objCliente.getNotaMedia());
                editor.putFloat("SALDO", (float) objCliente.getSaldo());
                editor.putLong("CIDADE_ID", objCliente.getCidadeID());
                editor.commit();
                dadosUsuario();
                updateVersao();
            }
        }

        @Override
        public void onError(ErrorMessage msg) {
            LogUtil.d(TAG, "usuarioVolleyCallback: onError: " + msg);
            // Only a 404 logs the user out; other errors are logged, and the header keeps its
            // cached values.
            if (msg.getCode() == Constantes.HttpStatusCode.NotFound) {
                logout(getString(R.string.msg_usuario_not_found));
            }
        }
    };

    private VolleyCallback bannerVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // JSONObject.isNull is true for both a missing key and JSON null, so the card is shown
            // only when a banner object is present. It then stays visible until the close button
            // hides it.
            if (!response.isNull("BannerNotificacao")) {
                String banner = response.getJSONObject("BannerNotificacao").getString("BannerNotificacaoDesc");
                textBanner.setText(banner);
                cardBanner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(ErrorMessage msg) {
            LogUtil.d(TAG, "bannerVolleyCallback: onError: " + msg);
        }
    };

    /**
     * Ignores both outcomes; used by updateVersao, whose response is not needed.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {}

        @Override
        public void onError(ErrorMessage msg) {}
    };

    private VolleyCallback atualizarCidadeVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // optLong returns 0 when CidadeID is missing. If the stored id was 10 and the response
            // is 12, the maps config service is started again and 12 is stored; if both are 10,
            // the value is only rewritten.
            long cidadeId = response.optLong("CidadeID");
            if (sharedPreferences == null) {
                sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
            }
            long cidadeIdAtual = sharedPreferences.getLong("CIDADE_ID", 0);
            if (cidadeId != cidadeIdAtual) {
                configMapsApi();
            }
            sharedPreferences.edit().putLong("CIDADE_ID", cidadeId).commit();
        }

        @Override
        public void onError(ErrorMessage msg) {
            LogUtil.d(TAG, "atualizarCidadeVolleyCallback: onError: " + msg);
        }
    };

    private BroadcastReceiver mAtualizarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAtualizarReceiver: " + intent.getAction());
            // Each receiver checks its action again even though its filter already limits it; here
            // ACTION_ABRIR_STEP passes the filter and is only logged.
            if (intent.getAction().equals("ACTION_ATUALIZAR_USUARIO")) {
                dadosUsuario();
            }
        }
    };

    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_CONFIG_SISTEMA")) {
                exibirMenu();
            }
        }
    };

    private BroadcastReceiver mAnuncioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAnuncioReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ANUNCIO_GET")) {
                // The model is kept for later screens, and the footer list goes to anuncioView
                // (null when there is no main list).
                objModelAnuncios = (ModelAnuncios) intent.getSerializableExtra(ModelAnuncios.EXTRA_KEY);
                ListaAnuncios listaAnuncios = objModelAnuncios.getAnunciosPrincipal();
                anuncioView.setAnuncios(listaAnuncios==null ? null : listaAnuncios.getListaRodape());
                // The flag is cleared on the first broadcast even when there is no main list, so
                // later broadcasts never open the full-screen ad.
                if (showAnuncioTela) {
                    showAnuncioTela = false;
                    if (listaAnuncios != null) {
                        AnuncioActivity.shouldAndOpenActivity(activity, listaAnuncios.getListaTela(), TAG);
                    }
                }
            }
        }
    };

    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mLogoutReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_LOGOUT")) {
                // EXTRA_MESSAGE may be absent, in which case logout gets null as for a user-chosen
                // logout.
                logout(intent.getStringExtra("EXTRA_MESSAGE"));
            }
        }
    };

    private BroadcastReceiver mAlertaNotificacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mAlertaNotificacaoReceiver: " + intent.getAction());
            if (intent.getAction().equals("ACTION_ALERTA_NOTIFICACAO_INDICADOR")) {
                atualizarIndicadorAlerta();
            }
        }
    };

    private View.OnClickListener btnBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the banner card and clears its text; it shows again only if a later banner
            // response has content.
            cardBanner.setVisibility(View.GONE);
            textBanner.setText(null);
        }
    };

    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            // Polls the bound service until it has a location. On the first fix it stores the
            // coordinates as strings, starts geocoding and the ad request, and stops reposting, so
            // later location changes are not handled here.
            if (mService!=null && mService.getLocation() != null) {
                Location location = mService.getLocation();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("LATITUDE", String.valueOf(location.getLatitude()));
                editor.putString("LONGITUDE", String.valueOf(location.getLongitude()));
                editor.commit();
                getGeocode(location.getLatitude(), location.getLongitude());
                consultarAnuncio();
                mHandler.removeCallbacks(runnableGps);
            } else {
                // With no service or no location yet, it retries after mSecondsRefresh seconds.
                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    private GeocodeRequest.GeocodeCallback geocodeCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(@Nullable Geocode geocode, Map<String, Object> map) {
            // Error and not-found both arrive here with a null geocode: the banner is still
            // requested without a city, and atualizarCidade skips the update.
            if (activity != null) {
                consultarBanner(geocode);
                atualizarCidade(geocode);
            }
        }
        @Override
        public void onError(Exception e, Map<String, Object> map) {
            onSuccess(null, map);
        }
        @Override
        public void notFound(Map<String, Object> map) {
            onSuccess(null, map);
        }
    };

    /**
     * Starts ConfigMapsApiService with no extras; it runs on create and whenever the server
     * reports a different city id.
     */
    private void configMapsApi() {
        Intent configMapsApiService = new Intent(this, ConfigMapsApiService.class);
        startService(configMapsApiService);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // ServiceConnection callbacks run on the main thread, so the Handler created here
            // posts runnableGps to the main looper, with the first poll after mSecondsRefresh
            // seconds.
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
            mHandler = new Handler();
            mHandler.postDelayed(runnableGps, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * mBound and mBindSolicitado guard against unbinding twice or unbinding a connection that was
     * never requested. Failures are only printed, and the flags are cleared either way.
     */
    private void doUnbindService() {
        if (mBound || mBindSolicitado) {
            try {
                unbindService(mConnection);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mBound = false;
            mBindSolicitado = false;
        }
    }

}
