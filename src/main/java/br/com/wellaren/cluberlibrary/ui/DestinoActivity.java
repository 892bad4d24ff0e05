/*
 * Lets the user pick a pickup address and up to four destinations, either to start a new ride
 * request or to change the route of an existing request passed in the intent. Typing in a field
 * triggers a delayed Places search; an empty or newly focused field shows the address history; a
 * map screen can reverse-geocode its centre. The focused field is tracked in mCampoEndereco, and
 * every list click, map pick or callback writes into that field's Places/Geocode pair. On
 * confirmation, the chosen entries are geocoded as one batch. The result is either returned to the
 * caller or posted to the server as a route change.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseLongArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EnderecoAdapter;
import br.com.wellaren.cluberlibrary.adapter.EnderecoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoTrajeto;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.location.Places;
import br.com.wellaren.cluberlibrary.location.PlacesDevBase;
import br.com.wellaren.cluberlibrary.location.PlacesRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map callback is registered in onCreate through getMapAsync; until onMapReady runs, mMap is
 * null and the map screen and camera code cannot be used.
 */
public class DestinoActivity extends BaseActivity implements OnMapReadyCallback {

    private static String TAG = "DestinoActivity";
    /**
     * Total number of attempts for the GPS reverse geocode of the origin: with mTentativa starting
     * at 1, one failure raises it to 2 and retries, and a second failure raises it to 3, which
     * exceeds 2 and shows the not-found message.
     */
    private static final int TENTATIVAS_QTDE = 2;

    public static String EXTRA_LATITUDE = "EXTRA_LATITUDE";
    public static String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";
    public static String EXTRA_DESTINOS = "EXTRA_DESTINOS";

    private static int ENDERECO_DESTINO = 11;
    /**
     * Field codes stored in mCampoEndereco; every branch that routes a result to an input field
     * compares against these values.
     */
    private static int ENDERECO_ORIGEM = 1;
    private static int ENDERECO_DESTINO1 = 2;
    private static int ENDERECO_DESTINO2 = 3;
    private static int ENDERECO_DESTINO3 = 4;
    private static int ENDERECO_DESTINO4 = 5;

    private static String PARAM_CAMPO_ENDERECO = "PARAM_CAMPO_ENDERECO";
    private static String PARAM_INDEX = "PARAM_INDEX";
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ViewGroup layoutPesquisa, layoutMapa, viewAbrirMapa, viewSemDestino;
    private View viewDestino2, viewDestino3, viewDestino4;
    private EditText editOrigem, editDestino1, editDestino2, editDestino3, editDestino4;
    private ImageView imgDelDestino2, imgDelDestino3, imgDelDestino4, imgPin;
    private RecyclerView recyclerView;
    /**
     * mCampoEndereco names the input field that list clicks, map picks and searches act on. It is
     * set on focus gain and on every keystroke. mTentativa counts reverse-geocode attempts for the
     * GPS origin.
     */
    private int mCampoEndereco, mTentativa = 1;
    private Button btnAdicionar, btnPronto, btnMapa;
    private GpsServiceBind mService;
    private boolean mBound = false;
    private Handler mHandler;
    /**
     * mMilisecondsPlaces is the debounce delay before a Places search; a value of 0 or less makes
     * setHandlerPlaces search on every keystroke. mSecondsRefresh is the polling interval, in
     * seconds, of runnableGps.
     */
    private int mSecondsRefresh = 1, mMilisecondsPlaces = 1;
    private LatLng objLatLng;
    /**
     * Passed to every single-point reverse geocode (GPS origin and map centre) to choose the
     * geocoding source; read from preferences in onCreate.
     */
    private boolean mGeocodeMapaNativo = false;

    /**
     * True when the current session token has not yet been used for a search. The first search
     * after a refresh clears it and schedules the next refresh, so one timer runs per token.
     */
    private boolean mFlagRefreshedSessionToken = true;
    private String mSessionToken;

    private ProgressDialog progressDialog;
    /**
     * Set once the user types, picks or map-selects an origin. From then on the origin must be
     * geocoded with the batch, and the GPS lookup result is ignored.
     */
    private boolean flagUpdOrigem = false;
    /**
     * Per-destination "user has touched this field" flags. In route-change mode an untouched field
     * keeps the existing destination, while a touched field must end with a chosen place or it is
     * deleted.
     */
    private boolean flagTextChangedDestino1, flagTextChangedDestino2, flagTextChangedDestino3,
            flagTextChangedDestino4;

    /**
     * objGeocode holds the last map-centre result; the others hold resolved coordinates per field.
     * A field may instead hold only a Places entry, which the batch geocode resolves later.
     */
    private Geocode objGeocode, objGeocodeOrigem, objGeocodeDestino1, objGeocodeDestino2, objGeocodeDestino3,
            objGeocodeDestino4;

    private Places objPlacesOrigem, objPlacesDestino1, objPlacesDestino2, objPlacesDestino3, objPlacesDestino4;

    //mapa
    private MapView mMapView;
    private GoogleMap mMap;
    private TextView textOrigemEndereco;

    private SolicitacaoCliente objSolicitacaoCliente;
    private SolicitacaoTrajeto objSolicitacaoTrajeto;
    /**
     * Maps stop sequence (1–4) to the existing destination ID for every stop sent to be geocoded
     * in route-change mode. It is rebuilt on each confirmation and read back by
     * processarGeocodesAlteracao.
     */
    private SparseLongArray sparseSeqId;

    /**
     * Handles a tap on a search or history row. A Google result that has no coordinates yet needs
     * a details lookup before it can fill the field. Every other row fills the focused field at
     * once.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places places) {

            if (places.getGeocode() == null && places.getMapsApiId() == Constantes.Tipos.MAPS_API_GOOGLE) {

                // The dialog is not cancelable and stays up until placesDetailCallback dismisses
                // it on success or error.
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_destino_places_detail_google_processando), true, false);
                PlacesRequest.getPlacesDetailsGoogleDevBase(activity, places, mSessionToken, placesDetailCallback, null);

                // The details call ends the autocomplete session, so a fresh token is generated
                // for the next search.
                refreshSessionToken();

            } else {

                setCamposPlaces(places);

                // Rows from the stored history carry a positive stored ID; choosing one reports
                // that ID to the server through incrementarPlacesDevBase.
                if (places.getGeocode() != null && places.getGeocode().getPlacesDevBaseID() > 0) {
                    incrementarPlacesDevBase(places.getGeocode().getPlacesDevBaseID());
                }

            }

            KeyboardUtils.hideKeyboard(activity);

        }
    };

    /**
     * In route-change mode the ready button asks for confirmation first. Otherwise the origin and
     * the visible destinations are gathered into one batch geocode request.
     */
    private View.OnClickListener btnProntoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (objSolicitacaoCliente != null) {

                confirmarAlteracaoDialog();

            } else if (validar()) {

                // Order matters: the origin, when present, must be first because
                // gpsLocationListCallback removes index 0 as the origin whenever flagUpdOrigem is
                // set. Destinations follow in stop order 1 to 4.
                List<GeocodeSearch> list = new ArrayList<>();

                // An origin the user never edited is not re-geocoded; the GPS result already in
                // objGeocodeOrigem is returned as is.
                if (flagUpdOrigem) {
                    // Coordinates already resolved are preferred over a Places entry that still
                    // needs lookup.
                    if (objGeocodeOrigem != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                    }
                }

                if (editDestino1.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino1 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino1));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino1));
                    }
                }

                if (editDestino2.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino2 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino2));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino2));
                    }
                }

                if (editDestino3.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino3 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino3));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino3));
                    }
                }

                if (editDestino4.getVisibility() == View.VISIBLE) {
                    if (objGeocodeDestino4 != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeDestino4));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesDestino4));
                    }
                }

                getGeocodeFromSearch(list);

            }
        }
    };

    /**
     * Removes stop 2. It is only reachable when stop 2 is the last visible stop, because adding
     * stop 3 hides this icon. The field text is cleared without firing its watcher.
     */
    private View.OnClickListener imgDelDestino2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            objGeocodeDestino2 = null;
            objPlacesDestino2 = null;

            editDestino2SetText(null);

            editDestino2.setVisibility(View.GONE);
            viewDestino2.setVisibility(View.GONE);
            imgDelDestino2.setVisibility(View.GONE);

            // Resetting the flag keeps a removed stop from counting as edited in showBtnOk and in
            // the route-change checks.
            flagTextChangedDestino2 = false;

            limparLista();
            showBtnOk();
        }
    };

    private View.OnClickListener imgDelDestino3ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            objGeocodeDestino3 = null;
            objPlacesDestino3 = null;

            editDestino3SetText(null);

            editDestino3.setVisibility(View.GONE);
            viewDestino3.setVisibility(View.GONE);
            imgDelDestino3.setVisibility(View.GONE);

            flagTextChangedDestino3 = false;

            // Stop 2 is now the last stop, so its delete icon returns, subject to the arrival
            // checks in imgDelDestino2Show.
            imgDelDestino2Show();

            limparLista();
            showBtnOk();

        }
    };

    private View.OnClickListener imgDelDestino4ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            objGeocodeDestino4 = null;
            objPlacesDestino4 = null;

            editDestino4SetText(null);

            editDestino4.setVisibility(View.GONE);
            viewDestino4.setVisibility(View.GONE);
            imgDelDestino4.setVisibility(View.GONE);

            flagTextChangedDestino4 = false;

            imgDelDestino3Show();
            // Dropping below four stops allows adding again; the add handler disables the button
            // when stop 4 appears.
            btnAdicionar.setEnabled(true);

            limparLista();
            showBtnOk();

        }
    };

    /**
     * Reveals the next hidden stop in order 2, 3, 4 and hides the previous stop's delete icon, so
     * only the last stop can be removed. The flag is set at once, so in route-change mode an empty
     * new stop blocks the ready button until an address is chosen.
     */
    private View.OnClickListener btnAdicionarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Hidden because a new empty stop makes the route incomplete; showBtnOk shows it again
            // once every visible stop is filled.
            btnPronto.setVisibility(View.GONE);

            limparLista();

            if (editDestino2.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino2 = true;

                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();

                editDestino2.requestFocus();

            } else if (editDestino3.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino3 = true;

                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();

                editDestino3.requestFocus();

                imgDelDestino2.setVisibility(View.GONE);

            } else if (editDestino4.getVisibility() != View.VISIBLE) {
                flagTextChangedDestino4 = true;

                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();

                editDestino4.requestFocus();

                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);

            }
        }
    };

    /**
     * On focus gain, the field becomes the target of searches and the history list is loaded. On
     * focus loss, the field text is reset to the address actually selected, which discards any
     * partial typing that did not lead to a choice.
     */
    private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            int id = view.getId();

            if (hasFocus) {

                if (id == R.id.destino_text_origem) {
                    mCampoEndereco = ENDERECO_ORIGEM;
                } else if (id == R.id.destino_text_destino1) {
                    mCampoEndereco = ENDERECO_DESTINO1;
                } else if (id == R.id.destino_text_destino2) {
                    mCampoEndereco = ENDERECO_DESTINO2;
                } else if (id == R.id.destino_text_destino3) {
                    mCampoEndereco = ENDERECO_DESTINO3;
                } else if (id == R.id.destino_text_destino4) {
                    mCampoEndereco = ENDERECO_DESTINO4;
                }

                // The open-map entry appears for any focused field; limparLista hides it again
                // after a choice.
                viewAbrirMapa.setVisibility(View.VISIBLE);
                showSemDestino();

                listarEnderecoHistorico();

            } else {

                // In route-change mode, an untouched destination falls back to the original
                // address at the same index. Example: with two existing destinations, field 3 has
                // no fallback because the list size 2 is not greater than 2.
                List<Destino> lstDestino = null;

                if (objSolicitacaoCliente != null) {
                    lstDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();
                }

                String endereco = null;
                if (id == R.id.destino_text_origem) {

                    // The Places main text takes priority over the geocode description. With
                    // neither set, the origin field is cleared, because the origin has no fallback
                    // address.
                    if (objPlacesOrigem != null) {
                        endereco = objPlacesOrigem.getMainText();
                    } else if (objGeocodeOrigem != null) {
                        endereco = objGeocodeOrigem.getAddressDescription();
                    }

                    editOrigemSetText(endereco);

                } else if (id == R.id.destino_text_destino1) {

                    if (objPlacesDestino1 != null) {
                        endereco = objPlacesDestino1.getMainText();
                    } else if (objGeocodeDestino1 != null) {
                        endereco = objGeocodeDestino1.getAddressDescription();
                    } else if (!flagTextChangedDestino1 &&
                            lstDestino != null && lstDestino.size() > 0
                    ) {
                        endereco = lstDestino.get(0).getDestinoEndereco();
                    }

                    editDestino1SetText(endereco);

                } else if (id == R.id.destino_text_destino2) {

                    if (objPlacesDestino2 != null) {
                        endereco = objPlacesDestino2.getMainText();
                    } else if (objGeocodeDestino2 != null) {
                        endereco = objGeocodeDestino2.getAddressDescription();
                    } else if (!flagTextChangedDestino2 &&
                            lstDestino != null && lstDestino.size() > 1
                    ) {
                        endereco = lstDestino.get(1).getDestinoEndereco();
                    }

                    editDestino2SetText(endereco);

                } else if (id == R.id.destino_text_destino3) {

                    if (objPlacesDestino3 != null) {
                        endereco = objPlacesDestino3.getMainText();
                    } else if (objGeocodeDestino3 != null) {
                        endereco = objGeocodeDestino3.getAddressDescription();
                    } else if (!flagTextChangedDestino3 &&
                            lstDestino != null && lstDestino.size() > 2
                    ) {
                        endereco = lstDestino.get(2).getDestinoEndereco();
                    }

                    editDestino3SetText(endereco);

                } else if (id == R.id.destino_text_destino4) {

                    if (objPlacesDestino4 != null) {
                        endereco = objPlacesDestino4.getMainText();
                    } else if (objGeocodeDestino4 != null) {
                        endereco = objGeocodeDestino4.getAddressDescription();
                    } else if (!flagTextChangedDestino4 &&
                            lstDestino != null && lstDestino.size() > 3
                    ) {
                        endereco = lstDestino.get(3).getDestinoEndereco();
                    }

                    editDestino4SetText(endereco);
                }

                // Leaving a field may complete the route, so the ready button is re-evaluated
                // here.
                showBtnOk();

            }
        }
    };

    /**
     * Copies the map-centre address into the focused field. It also builds a Places entry from it,
     * because showBtnOk only checks the Places fields. Then it returns to the search screen.
     */
    private View.OnClickListener btnMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (objGeocode == null) {

                Toast.makeText(activity, R.string.msg_destino_mapa_nao_achou_endereco, Toast.LENGTH_LONG).show();

            } else {

                if (mCampoEndereco == ENDERECO_ORIGEM) {

                    // Picking the origin on the map counts as a user edit, so a late GPS result
                    // will not overwrite it.
                    flagUpdOrigem = true;
                    editOrigemSetText(objGeocode.getAddressDescription());
                    objPlacesOrigem = new Places(objGeocode);

                    objGeocodeOrigem = objGeocode;

                } else if (mCampoEndereco == ENDERECO_DESTINO1) {

                    editDestino1SetText(objGeocode.getAddressDescription());
                    objPlacesDestino1 = new Places(objGeocode);
                    objGeocodeDestino1 = objGeocode;

                } else if (mCampoEndereco == ENDERECO_DESTINO2) {

                    editDestino2SetText(objGeocode.getAddressDescription());
                    objPlacesDestino2 = new Places(objGeocode);
                    objGeocodeDestino2 = objGeocode;

                } else if (mCampoEndereco == ENDERECO_DESTINO3) {

                    editDestino3SetText(objGeocode.getAddressDescription());
                    objPlacesDestino3 = new Places(objGeocode);
                    objGeocodeDestino3 = objGeocode;

                } else if (mCampoEndereco == ENDERECO_DESTINO4) {

                    editDestino4SetText(objGeocode.getAddressDescription());
                    objPlacesDestino4 = new Places(objGeocode);
                    objGeocodeDestino4 = objGeocode;

                }

                limparLista();
                showBtnOk();
                abrirPesquisa();

            }

        }
    };

    /**
     * Switches to the map screen; abrirMapa needs mMap, so this only works after onMapReady.
     */
    private View.OnClickListener viewAbrirMapaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            abrirMapa();
        }
    };

    /**
     * "No destination" option: after validation, only an edited origin is placed in the batch. No
     * destination is added, so the returned result carries no stops.
     */
    private View.OnClickListener viewSemDestinoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (validar()) {

                List<GeocodeSearch> list = new ArrayList<>();

                if (flagUpdOrigem) {
                    if (objGeocodeOrigem != null) {
                        list.add(GeocodeSearch.withGeocode(objGeocodeOrigem));
                    } else {
                        list.add(GeocodeSearch.withPlaces(objPlacesOrigem));
                    }
                }

                getGeocodeFromSearch(list);
            }

        }
    };

    /**
     * Attached only while the map screen is shown. Each time the camera settles, the centre is
     * reverse-geocoded into objGeocode by fromMapGpsGeocodeCallback.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            LatLng latLng = mMap.getCameraPosition().target;
            GeocodeRequest.getGeocode(
                    activity,
                    latLng.latitude,
                    latLng.longitude,
                    fromMapGpsGeocodeCallback,
                    null,
                    true,
                    mGeocodeMapaNativo
            );
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            // Only user drags clear the address and show the searching hint; programmatic moves
            // such as the initial centring leave it alone.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                textOrigemEndereco.setHint(R.string.maps_procurando);
                textOrigemEndereco.setText(null);
            }
        }
    };

    /**
     * Registered only in route-change mode. Closes this screen when a close broadcast arrives for
     * the same request ID; the default of 0 matches only a request whose ID is 0.
     */
    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d(TAG, "mSolicitacaoReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_SOLICITACAO_CLOSE")) {
                long solicitacaoID = intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0);
                if (objSolicitacaoCliente != null && objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() == solicitacaoID) {
                    finish();
                }
            }

        }
    };

    /**
     * Polls until the bound GPS service has a location and the map is ready, then centres the
     * camera once. It is started from onCreate and stopped in onDestroy.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {

            if (mService != null && mService.getLocation() != null && mMap != null) {

                moveCameraOfRunnable();

                // The runnable does not repost in this branch, so polling ends after the single
                // camera move.
                mHandler.removeCallbacks(runnableGps);

            } else {

                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);

            }
        }
    };

    /**
     * Posted by setHandlerPlaces as a debounce. It reads the focused field's text when it runs,
     * not when it was posted, so only the latest text is searched.
     */
    private Runnable runnablePlaces = new Runnable() {
        @Override
        public void run() {
            listarEndereco();
        }
    };

    /**
     * Fired PlacesRequest.GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS after the first search on a
     * token, so a session that never reaches a details lookup still gets a new token.
     */
    private Runnable runnableRefreshSessionToken = new Runnable() {
        @Override
        public void run() {
            refreshSessionToken();
        }
    };

    /**
     * Fills the list with history rows, converted from stored entries into Places. A response for
     * a field that lost focus is dropped, because params carry the field that was active when the
     * request was made.
     */
    private VolleyCallbackParams enderecoHistoricoVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onSuccess: " + result.toString());

            int campoEndereco = (Integer) params.get(PARAM_CAMPO_ENDERECO);

            if (campoEndereco == mCampoEndereco) {

                JSONArray jsonArray = result.getJSONArray("PlacesDevBase");
                Type type = new TypeToken<ArrayList<PlacesDevBase>>() {
                }.getType();
                List<PlacesDevBase> list = new Gson().fromJson(jsonArray.toString(), type);
                if (activity != null && list != null) {

                    List<Places> placesList = new ArrayList<>(list.size());
                    for (PlacesDevBase placesDevBase : list) {
                        placesList.add(placesDevBase.createPlaces());
                    }

                    recyclerView.setAdapter(new EnderecoHistoricoAdapter(activity, placesList, listClickListener, null));
                }
            }

        }

        @Override
        public void onError(ErrorMessage result, Map<String, Object> params) {
            LogUtil.d(TAG, "enderecoHistoricoVolleyCallback: onError: " + result);
        }

    };

    /**
     * On success, the updated request from the server is handed back to the caller and the screen
     * closes. On error, the dialog is dismissed and the server message is shown, with a default
     * text when the message is empty.
     */
    private VolleyCallback alterarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            objSolicitacaoCliente = SolicitacaoCliente.decodeJson(result.getString("SolicitacaoCliente"));

            setResult(Activity.RESULT_OK, new Intent()
                    .putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente));

            finish();

        }

        @Override
        public void onError(ErrorMessage result) {

            LogUtil.d(TAG, "alterarSolicitacaoVolleyCallback: onError: " + result);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            String mensagem = result.getMessage();

            if (mensagem.isEmpty()) {
                mensagem = getString(R.string.msg_solicitacao_alterar_erro_default);
            }

            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Used for the history bookkeeping posts (insert and increment), whose replies are not needed.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

        }

        @Override
        public void onError(ErrorMessage result) {

        }
    };

    /**
     * Every real edit of the origin marks it user-changed and targets it for searches.
     * Programmatic updates go through editOrigemSetText, which detaches this watcher so they do
     * not count as edits.
     */
    private TextWatcher origemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            flagUpdOrigem = true;
            mCampoEndereco = ENDERECO_ORIGEM;

            listarTextChanged(editOrigem.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Each destination watcher marks its field as touched and current before searching. As with
     * the origin, programmatic text bypasses it through the matching SetText helper.
     */
    private TextWatcher destino1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            mCampoEndereco = ENDERECO_DESTINO1;
            flagTextChangedDestino1 = true;

            listarTextChanged(editDestino1.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher destino2TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            mCampoEndereco = ENDERECO_DESTINO2;
            flagTextChangedDestino2 = true;

            listarTextChanged(editDestino2.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher destino3TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            mCampoEndereco = ENDERECO_DESTINO3;
            flagTextChangedDestino3 = true;

            listarTextChanged(editDestino3.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private TextWatcher destino4TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            mCampoEndereco = ENDERECO_DESTINO4;
            flagTextChangedDestino4 = true;

            listarTextChanged(editDestino4.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Result of the reverse geocode of the intent coordinates for the origin. It is skipped once
     * the user has set the origin, so a slow reply cannot overwrite the user's choice.
     */
    private GeocodeRequest.GeocodeCallback gpsAddressCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode result, Map<String, Object> params) {
            if (activity != null && !flagUpdOrigem) {

                objGeocodeOrigem = result;
                // Both the geocode and a Places entry are kept. The geocode lets the batch reuse
                // coordinates, and the Places entry satisfies showBtnOk and the focus-loss text.
                objPlacesOrigem = new Places(objGeocodeOrigem);

                editOrigemSetText(objGeocodeOrigem.getAddressDescription());
            }

        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        private void processOnErrorOrNotFound() {

            // Retries from the stored coordinates until TENTATIVAS_QTDE attempts are used up.
            // After that the placeholder "searching" text is cleared, so validar will report a
            // missing origin.
            if (getApplicationContext() != null && !flagUpdOrigem) {

                mTentativa++;

                if (mTentativa <= TENTATIVAS_QTDE) {

                    getGeocodeFromLocation(objLatLng);

                } else {

                    Toast.makeText(activity, R.string.msg_destino_origem_nao_encontrado, Toast.LENGTH_LONG).show();
                    editOrigemSetText(null);

                }
            }

        }

    };

    /**
     * Receives the batch geocode started by the ready button, the no-destination option or the
     * route change. New results are first reported to the history store.
     */
    private GeocodeRequest.GeocodeListCallback gpsLocationListCallback = new GeocodeRequest.GeocodeListCallback() {
        @Override
        public void onSuccess(List<Geocode> result, Map<String, Object> params) {

            if (activity != null) {

                inserirPlacesDevBase(result);

                if (objSolicitacaoCliente == null) {

                    // When the origin was part of the batch it is element 0; removing it leaves
                    // only destinations, in stop order. Otherwise the GPS geocode kept from
                    // onCreate is returned as the origin.
                    if (flagUpdOrigem) {
                        objGeocodeOrigem = result.remove(0);
                    }

                    Intent it = new Intent();
                    it.putExtra(Geocode.EXTRA_KEY, objGeocodeOrigem);
                    it.putExtra(EXTRA_DESTINOS, new ArrayList<>(result));
                    setResult(Activity.RESULT_OK, it);

                    finish();

                } else {

                    // In route-change mode the list holds only destinations, paired with
                    // sparseSeqId in the same order.
                    processarGeocodesAlteracao(result, true);

                }
            }

        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        @Override
        public void notFound(Map<String, Object> params) {
            processOnErrorOrNotFound();
        }

        private void processOnErrorOrNotFound() {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Updates the map screen's address label and objGeocode from the camera-centre lookup. On
     * failure objGeocode keeps its previous value, so the map button may use an older address.
     */
    private GeocodeRequest.GeocodeCallback fromMapGpsGeocodeCallback = new GeocodeRequest.GeocodeCallback() {

        @Override
        public void onSuccess(Geocode result, Map<String, Object> params) {

            if (activity != null) {

                objGeocode = result;
                textOrigemEndereco.setText(objGeocode.getAddressDescription());
                textOrigemEndereco.setHint(null);
            }

        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);

        }

        @Override
        public void notFound(Map<String, Object> params) {
            Toast.makeText(activity, R.string.msg_maps_nao_achou_endereco, Toast.LENGTH_LONG).show();
            textOrigemEndereco.setHint(null);

        }

    };

    /**
     * Search results replace the list. On error the current list stays as it is.
     */
    private PlacesRequest.PlacesCallback placesCallback = new PlacesRequest.PlacesCallback() {
        @Override
        public void onSuccess(List<Places> result, Map<String, Object> params) {

            if (activity != null) {
                recyclerView.setAdapter(new EnderecoAdapter(activity, result, listClickListener, null));
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
        }
    };

    private PlacesRequest.PlacesDetailsCallback placesDetailCallback = new PlacesRequest.PlacesDetailsCallback() {
        @Override
        public void onSuccess(Places places, Map<String, Object> params) {

            if (activity != null) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                setCamposPlaces(places);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> params) {
            if (activity != null) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Toast.makeText(activity, R.string.msg_destino_places_detail_google_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Two modes depend on the SolicitacaoCliente extra. Without it, this is a new request whose
     * origin comes from the coordinate extras or from typing. With it, the existing route is
     * loaded for editing and the close broadcast is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_destino);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity);

        mTentativa = 1;
        // Both extras are required; with only one present, objLatLng stays null and the user must
        // type the origin.
        if (getIntent().hasExtra(EXTRA_LATITUDE) && getIntent().hasExtra(EXTRA_LONGITUDE)) {
            double latitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0);
            double longitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0);
            objLatLng = new LatLng(latitude, longitude);
        }

        objPlacesDestino1 = (Places) getIntent().getSerializableExtra(Places.EXTRA_KEY);

        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        // TS_PLACES is read as seconds and converted, then truncated to int milliseconds; a value
        // of 0 disables the debounce.
        mMilisecondsPlaces = (int) (sharedPreferences.getFloat("TS_PLACES", ClUber.Defaults.TS_PLACES) * Constantes.MILISEGUNDOS_POR_SEGUNDO);
        // A token must exist before the first search, since listarEndereco passes mSessionToken as
        // is.
        refreshSessionToken();

        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", ClUber.Defaults.GEOCODE_MAPA_NATIVO);

        //mapa
        mMapView = findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        // The MapView is resumed right away here, and the map is then requested asynchronously;
        // onMapReady stores the GoogleMap.
        mMapView.onResume();
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMapView.getMapAsync(this);

        layoutMapa = findViewById(R.id.destino_layout_mapa);
        layoutPesquisa = findViewById(R.id.destino_layout_pesquisa);
        viewAbrirMapa = findViewById(R.id.destino_view_abrir_mapa);
        viewSemDestino = findViewById(R.id.destino_view_sem_destino);

        viewDestino2 = findViewById(R.id.destino_circulo_destino2);
        viewDestino3 = findViewById(R.id.destino_circulo_destino3);
        viewDestino4 = findViewById(R.id.destino_circulo_destino4);

        editOrigem = findViewById(R.id.destino_text_origem);
        editDestino1 = findViewById(R.id.destino_text_destino1);
        editDestino2 = findViewById(R.id.destino_text_destino2);
        editDestino3 = findViewById(R.id.destino_text_destino3);
        editDestino4 = findViewById(R.id.destino_text_destino4);

        imgDelDestino2 = findViewById(R.id.destino_img_excluir2);
        imgDelDestino3 = findViewById(R.id.destino_img_excluir3);
        imgDelDestino4 = findViewById(R.id.destino_img_excluir4);

        btnAdicionar = findViewById(R.id.destino_btn_adicionar);
        btnPronto = findViewById(R.id.destino_btn_pronto);

        recyclerView = findViewById(R.id.endereco_recyclerView);

        btnMapa = findViewById(R.id.destino_btn_mapa);
        imgPin = findViewById(R.id.maps_img_pin);
        textOrigemEndereco = findViewById(R.id.destino_text_mapa_endereco);

        //setando visibilidade
        btnPronto.setVisibility(View.GONE);
        editDestino2.setVisibility(View.GONE);
        viewDestino2.setVisibility(View.GONE);
        imgDelDestino2.setVisibility(View.GONE);
        editDestino3.setVisibility(View.GONE);
        viewDestino3.setVisibility(View.GONE);
        imgDelDestino3.setVisibility(View.GONE);
        editDestino4.setVisibility(View.GONE);
        viewDestino4.setVisibility(View.GONE);
        imgDelDestino4.setVisibility(View.GONE);

        //Adicionando eventos
        imgDelDestino2.setOnClickListener(imgDelDestino2ClickListener);
        imgDelDestino3.setOnClickListener(imgDelDestino3ClickListener);
        imgDelDestino4.setOnClickListener(imgDelDestino4ClickListener);
        btnAdicionar.setOnClickListener(btnAdicionarClickListener);
        btnPronto.setOnClickListener(btnProntoClickListener);
        btnMapa.setOnClickListener(btnMapaClickListener);
        viewAbrirMapa.setOnClickListener(viewAbrirMapaClickListener);
        viewSemDestino.setOnClickListener(viewSemDestinoClickListener);

        editOrigem.setOnFocusChangeListener(editFocusChangeListener);
        editDestino1.setOnFocusChangeListener(editFocusChangeListener);
        editDestino2.setOnFocusChangeListener(editFocusChangeListener);
        editDestino3.setOnFocusChangeListener(editFocusChangeListener);
        editDestino4.setOnFocusChangeListener(editFocusChangeListener);

        editOrigem.addTextChangedListener(origemTextWatcher);
        editDestino1.addTextChangedListener(destino1TextWatcher);
        editDestino2.addTextChangedListener(destino2TextWatcher);
        editDestino3.addTextChangedListener(destino3TextWatcher);
        editDestino4.addTextChangedListener(destino4TextWatcher);

        LinearLayoutManager manager = new LinearLayoutManager(activity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, DividerItemDecoration.VERTICAL, 16, 16));

        mHandler = new Handler();
        // Starts the camera-centring poll; it waits for both the service binding from onStart and
        // onMapReady.
        mHandler.post(runnableGps);

        recyclerView.setAdapter(null);

        if (objSolicitacaoCliente == null) {

            if (objLatLng == null) {

                editOrigem.requestFocus();

            } else {
                // The placeholder text is set without firing the watcher, so flagUpdOrigem stays
                // false and the GPS result may still replace it.
                editOrigemSetText(getString(R.string.destino_text_origem_procurando));
                getGeocodeFromLocation(objLatLng);

                editDestino1.requestFocus();
            }

            // A destination passed in by the caller fills field 1 as a Places entry, so the batch
            // geocode resolves it.
            if (objPlacesDestino1 != null) {
                editDestino1SetText(objPlacesDestino1.getMainText());

                objGeocodeDestino1 = null;
            }

        } else {

            LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mSolicitacaoReceiver, new IntentFilter("ACTION_SOLICITACAO_CLOSE"));

            carregarAlteracao();

        }

    }

    /**
     * Starts a new search session. It cancels any pending timed refresh and lets the next search
     * schedule a fresh one.
     */
    private void refreshSessionToken() {

        mSessionToken = UUID.randomUUID().toString();

        if (mHandler != null) {
            mHandler.removeCallbacks(runnableRefreshSessionToken);
        }

        mFlagRefreshedSessionToken = true;
    }

    /**
     * Reads the text of the field named by mCampoEndereco. An empty field or an unknown field code
     * sends no request.
     */
    private void listarEndereco() {

        String endereco = null;
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            endereco = editOrigem.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            endereco = editDestino1.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            endereco = editDestino2.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            endereco = editDestino3.getText().toString();
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            endereco = editDestino4.getText().toString();
        }

        if (!TextUtils.isEmpty(endereco)) {
            listarEndereco(endereco);
        }
    }

    /**
     * Cancels in-flight list requests so an older reply cannot replace newer results, then
     * searches near objLatLng, which may be null when no coordinates were passed.
     */
    private void listarEndereco(String endereco) {

        VolleyController.getInstance(activity).cancelRequest("ENDERECO_LISTAR", "PLACES_API");

        PlacesRequest.getPlaces(activity, objLatLng, endereco, mSessionToken, placesCallback, null);

        // Only the first search of a session starts the refresh timer; later keystrokes reuse the
        // same token and timer.
        if (mFlagRefreshedSessionToken) {
            mFlagRefreshedSessionToken = false;

            if (mHandler == null) {
                mHandler = new Handler();
            }

            mHandler.removeCallbacks(runnableRefreshSessionToken);
            mHandler.postDelayed(runnableRefreshSessionToken, PlacesRequest.GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS);
        }

    }

    /**
     * Loads the user's recent addresses for the focused field. Origin and destinations use
     * different endpoints. The field code is passed along so the callback can drop replies for a
     * field that is no longer focused.
     */
    private void listarEnderecoHistorico() {

        VolleyController.getInstance(activity).cancelRequest("ENDERECO_LISTAR", "PLACES_API");

        recyclerView.setAdapter(null);

        // 0 is sent when no user ID is stored.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = getString(R.string.server_url_webservices);

        if (mCampoEndereco == ENDERECO_ORIGEM) {
            url += "Solicitacao/EndHistoricoPlacesDevBase";
        } else {
            url += "Destino/EndHistoricoPlacesDevBase";
        }

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("quantidade", String.valueOf(ClUber.Defaults.ENDERECO_HISTORICO_QTDE_LISTA));
        params.put("ambiente", "A");

        Map<String, Object> paramsObj = new HashMap<>();
        paramsObj.put(PARAM_CAMPO_ENDERECO, mCampoEndereco);

        // The ENDERECO_LISTAR tag lets later searches, history loads and onPause_onDestroy cancel
        // this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, enderecoHistoricoVolleyCallback, paramsObj, "ENDERECO_LISTAR");

    }

    /**
     * Any edit makes the route possibly incomplete, so the ready button hides. Non-empty text
     * searches after the debounce delay, and cleared text falls back to history.
     */
    private void listarTextChanged(String endereco) {

        btnPronto.setVisibility(View.GONE);

        if (!endereco.isEmpty()) {
            setHandlerPlaces();
        } else {
            listarEnderecoHistorico();
        }

    }

    /**
     * Only the origin is checked. In new-request mode there must be a GPS geocode or a user
     * choice. In either mode, an edited origin must have a Places entry or a geocode. A failure
     * shows the matching message and returns false.
     */
    private boolean validar() {

        boolean pode = true;
        String mensagem = null;

        // Example: no coordinates were passed and the origin was never touched, so both
        // flagUpdOrigem is false and objGeocodeOrigem is null, and the "origin empty" message is
        // shown.
        if (objSolicitacaoCliente == null && !flagUpdOrigem && objGeocodeOrigem == null) {

            pode = false;
            mensagem = getString(R.string.msg_destino_origem_vazio);

        } else if (flagUpdOrigem && objGeocodeOrigem == null && objPlacesOrigem == null) {

            pode = false;
            mensagem = getString(R.string.msg_destino_origem_vazio_informe);

        }

        if (!TextUtils.isEmpty(mensagem)) {
            Toast.makeText(activity, mensagem, Toast.LENGTH_LONG).show();
        }

        return pode;
    }

    private void getGeocodeFromLocation(LatLng objLatLng) {
        GeocodeRequest.getGeocode(activity, objLatLng.latitude, objLatLng.longitude, gpsAddressCallback, null, true, mGeocodeMapaNativo);
    }

    private void getGeocodeFromSearch(List<GeocodeSearch> listGeocodeSearch) {
        GeocodeRequest.getGeocode(activity, listGeocodeSearch, gpsLocationListCallback, null, true);
    }

    /**
     * Precondition: mService has a location and mMap is set; runnableGps checks both before
     * calling.
     */
    private void moveCameraOfRunnable() {

        Location mCurrentLocation = mService.getLocation();

        LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constantes.MAPA_ZOOM));
    }

    /**
     * Camera listeners are attached only while the map screen is shown, so camera moves on the
     * hidden map trigger no geocoding.
     */
    private void abrirMapa() {

        KeyboardUtils.hideKeyboard(activity);

        layoutMapa.setVisibility(View.VISIBLE);
        layoutPesquisa.setVisibility(View.GONE);

        mMap.setOnCameraIdleListener(cameraIdleListener);
        mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    /**
     * Restores the search screen and detaches the camera listeners; mMap must already be set.
     */
    private void abrirPesquisa() {
        layoutPesquisa.setVisibility(View.VISIBLE);
        layoutMapa.setVisibility(View.GONE);

        textOrigemEndereco.setText(null);
        textOrigemEndereco.setHint(null);

        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }

    /**
     * Used when leaving the map with Back. It clears the focused field's geocode, so a field keeps
     * only its Places entry and is resolved again by the batch.
     */
    private void limparGeocode() {
        if (mCampoEndereco == ENDERECO_ORIGEM) {
            objGeocodeOrigem = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            objGeocodeDestino1 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            objGeocodeDestino2 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            objGeocodeDestino3 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            objGeocodeDestino4 = null;
        }
    }

    /**
     * The no-destination option is shown only for a new request, when the preference allows it,
     * while destination 1 is focused and no extra stop is open.
     */
    private void showSemDestino() {

        boolean mostrarSemDestino = sharedPreferences.getBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS",
                ClUber.Defaults.PERMITE_INFORMAR_DESTINO_DEPOIS
        );

        boolean showSemDestino = objSolicitacaoCliente == null
                && mostrarSemDestino
                && mCampoEndereco == ENDERECO_DESTINO1
                && editDestino2.getVisibility() == View.GONE
                && editDestino3.getVisibility() == View.GONE
                && editDestino4.getVisibility() == View.GONE;

        viewSemDestino.setVisibility(showSemDestino ? View.VISIBLE : View.GONE);
    }

    /**
     * Debounce: each keystroke removes the pending search and reposts it. Only text left unchanged
     * for mMilisecondsPlaces is searched.
     */
    private void setHandlerPlaces() {
        if (mMilisecondsPlaces > 0) {

            if (mHandler == null) {
                mHandler = new Handler();
            }

            mHandler.removeCallbacks(runnablePlaces);
            mHandler.postDelayed(runnablePlaces, mMilisecondsPlaces);

        } else {
            listarEndereco();
        }
    }

    /**
     * Writes a chosen place into the focused field and clears that field's geocode, so the batch
     * resolves coordinates from the new place instead of an older value.
     */
    private void setCamposPlaces(Places places) {

        if (mCampoEndereco == ENDERECO_ORIGEM) {
            flagUpdOrigem = true;
            editOrigemSetText(places.getMainText());
            objPlacesOrigem = places;
            objGeocodeOrigem = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO1) {
            editDestino1SetText(places.getMainText());
            objPlacesDestino1 = places;
            objGeocodeDestino1 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO2) {
            editDestino2SetText(places.getMainText());
            objPlacesDestino2 = places;
            objGeocodeDestino2 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO3) {
            editDestino3SetText(places.getMainText());
            objPlacesDestino3 = places;
            objGeocodeDestino3 = null;
        } else if (mCampoEndereco == ENDERECO_DESTINO4) {
            editDestino4SetText(places.getMainText());
            objPlacesDestino4 = places;
            objGeocodeDestino4 = null;
        }

        // Shown before the list is cleared; showBtnOk only ever makes the button visible and never
        // hides it.
        showBtnOk();

        limparLista();
    }

    /**
     * Reports a chosen stored history entry by ID; the reply is ignored.
     */
    private void incrementarPlacesDevBase(long placesDevBaseID) {
        String url = getString(R.string.server_url_webservices) + "PlacesDevBase/Incrementa?placesDevBaseID=" + placesDevBaseID;
        Map<String, String> params = new HashMap<>();
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, "PLACES_DEVBASE_INCREMENTA");
    }

    /**
     * Sends to the history store each geocode that has no stored ID (0) and whose source is not
     * the native geocoder. Nothing is posted when no entry qualifies.
     */
    private void inserirPlacesDevBase(List<Geocode> listGeocode) {

        List<PlacesDevBase> lstPlacesDevBase = new ArrayList<>();

        for (Geocode objGeocode : listGeocode) {
            if (objGeocode.getPlacesDevBaseID() == 0 && objGeocode.getMapsApiId() != Constantes.Tipos.MAPS_API_NATIVO) {
                PlacesDevBase objPlacesDevBase = PlacesDevBase.fromGeocode(objGeocode);
                lstPlacesDevBase.add(objPlacesDevBase);
            }
        }

        if (lstPlacesDevBase.size() > 0) {

            String url = getString(R.string.server_url_webservices) + "PlacesDevBase/Insere";
            Map<String, String> params = new HashMap<>();

            String lstPlacesDevBaseString = new Gson().toJson(lstPlacesDevBase);
            params.put("lstPlacesDevBase", lstPlacesDevBaseString);

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, vazioVolleyCallback, "PLACES_DEVBASE_INSERE");

        }

    }

    /**
     * Shows the ready button when the route is complete. It never hides the button; the edit paths
     * do that. Completeness uses only the Places fields, which is why map and GPS picks also
     * create Places entries.
     */
    private void showBtnOk() {

        if (objSolicitacaoCliente == null) {

            // New request: the origin is either untouched (GPS) or chosen, destination 1 has a
            // choice, and each visible extra stop has a choice.
            if ((!flagUpdOrigem || objPlacesOrigem != null)
                    && editDestino1.getVisibility() == View.VISIBLE && objPlacesDestino1 != null
                    && (editDestino2.getVisibility() != View.VISIBLE
                        || (editDestino2.getVisibility() == View.VISIBLE && objPlacesDestino2 != null))
                    && (editDestino3.getVisibility() != View.VISIBLE
                        || (editDestino3.getVisibility() == View.VISIBLE && objPlacesDestino3 != null))
                    && (editDestino4.getVisibility() != View.VISIBLE
                        || (editDestino4.getVisibility() == View.VISIBLE && objPlacesDestino4 != null))
            ) {
                btnPronto.setVisibility(View.VISIBLE);
            }

        } else {

            //alteração
            if (editDestino1.getVisibility() == View.VISIBLE
                    && (!flagTextChangedDestino1 || objPlacesDestino1 != null)
                    && (editDestino2.getVisibility() != View.VISIBLE
                        || (editDestino2.getVisibility() == View.VISIBLE && (!flagTextChangedDestino2 || objPlacesDestino2 != null)))
                    && (editDestino3.getVisibility() != View.VISIBLE
                        || (editDestino3.getVisibility() == View.VISIBLE && (!flagTextChangedDestino3 || objPlacesDestino3 != null)))
                    && (editDestino4.getVisibility() != View.VISIBLE
                        || (editDestino4.getVisibility() == View.VISIBLE && (!flagTextChangedDestino4 || objPlacesDestino4 != null)))
            ) {
                btnPronto.setVisibility(View.VISIBLE);
            }

        }


    }

    /**
     * Clears the list and hides the map and no-destination entries; called after a choice or a
     * structural change.
     */
    private void limparLista() {
        recyclerView.setAdapter(null);
        viewAbrirMapa.setVisibility(View.GONE);
        viewSemDestino.setVisibility(View.GONE);
    }

    /**
     * The watcher is detached during setText so programmatic text does not count as a user edit or
     * start a search. The same pattern is repeated for each destination field below.
     */
    private void editOrigemSetText(String endereco) {
        editOrigem.removeTextChangedListener(origemTextWatcher);
        editOrigem.setText(endereco);
        editOrigem.addTextChangedListener(origemTextWatcher);
    }

    private void editDestino1SetText(String endereco) {
        editDestino1.removeTextChangedListener(destino1TextWatcher);
        editDestino1.setText(endereco);
        editDestino1.addTextChangedListener(destino1TextWatcher);
    }

    private void editDestino2SetText(String endereco) {
        editDestino2.removeTextChangedListener(destino2TextWatcher);
        editDestino2.setText(endereco);
        editDestino2.addTextChangedListener(destino2TextWatcher);
    }

    private void editDestino3SetText(String endereco) {
        editDestino3.removeTextChangedListener(destino3TextWatcher);
        editDestino3.setText(endereco);
        editDestino3.addTextChangedListener(destino3TextWatcher);
    }

    private void editDestino4SetText(String endereco) {
        editDestino4.removeTextChangedListener(destino4TextWatcher);
        editDestino4.setText(endereco);
        editDestino4.addTextChangedListener(destino4TextWatcher);
    }

    /**
     * New requests always allow deleting the stop. In route change, deleting is blocked when
     * isDestinoChegou is true for this stop index or for the previous one.
     */
    private void imgDelDestino2Show() {
        imgDelDestino2.setVisibility(
                objSolicitacaoCliente == null
                    ? View.VISIBLE
                    : (objSolicitacaoCliente.isDestinoChegou(2)
                        || objSolicitacaoCliente.isDestinoChegou(1)
                        ? View.GONE : View.VISIBLE)
        );
    }

    private void imgDelDestino3Show() {
        imgDelDestino3.setVisibility(
                objSolicitacaoCliente == null
                    ? View.VISIBLE
                    : (objSolicitacaoCliente.isDestinoChegou(3)
                        || objSolicitacaoCliente.isDestinoChegou(2)
                        ? View.GONE : View.VISIBLE)
        );
    }

    private void imgDelDestino4Show() {
        imgDelDestino4.setVisibility(
                objSolicitacaoCliente == null
                    ? View.VISIBLE
                    : (objSolicitacaoCliente.isDestinoChegou(4)
                        || objSolicitacaoCliente.isDestinoChegou(3)
                        ? View.GONE : View.VISIBLE)
        );
    }

    /**
     * Loads the existing route for editing. The origin is locked. Each destination is filled
     * without firing its watcher, so it starts untouched, and it is disabled when its isChegou is
     * true. Entries beyond the fourth are not shown.
     */
    private void carregarAlteracao() {
        btnPronto.setText(R.string.destino_btn_alterar);

        objSolicitacaoTrajeto = new SolicitacaoTrajeto();

        editOrigem.setEnabled(false);
        editOrigemSetText(objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco());

        List<Destino> listDestino = objSolicitacaoCliente.getLstDestinoSemRetorno();

        // Extra stops are revealed in order, and each reveal hides the previous stop's delete
        // icon, as the add button does. With four stops the add button is disabled.
        for (int x = 0; x < listDestino.size(); x++) {
            Destino objDestino = listDestino.get(x);

            if (x == 0) {

                editDestino1.setEnabled(!objDestino.isChegou());
                editDestino1SetText(objDestino.getDestinoEndereco());

            } else if (x == 1) {

                editDestino2.setEnabled(!objDestino.isChegou());
                editDestino2SetText(objDestino.getDestinoEndereco());

                editDestino2.setVisibility(View.VISIBLE);
                viewDestino2.setVisibility(View.VISIBLE);
                imgDelDestino2Show();

            } else if (x == 2) {

                editDestino3.setEnabled(!objDestino.isChegou());
                editDestino3SetText(objDestino.getDestinoEndereco());

                editDestino3.setVisibility(View.VISIBLE);
                viewDestino3.setVisibility(View.VISIBLE);
                imgDelDestino3Show();

                imgDelDestino2.setVisibility(View.GONE);

            } else if (x == 3) {

                editDestino4.setEnabled(!objDestino.isChegou());
                editDestino4SetText(objDestino.getDestinoEndereco());

                editDestino4.setVisibility(View.VISIBLE);
                viewDestino4.setVisibility(View.VISIBLE);
                imgDelDestino4Show();

                imgDelDestino3.setVisibility(View.GONE);
                btnAdicionar.setEnabled(false);

            }
        }

    }

    /**
     * Builds the route change. Each stop with a new choice is queued for geocoding along with its
     * existing destination ID. Stops 2–4 that are hidden, or visible but touched and left without
     * a choice, are queued for deletion. Untouched visible stops are left out, so they stay
     * unchanged on the server.
     */
    private void confirmarAlteracao() {

        if (validar()) {

            List<GeocodeSearch> listGeocodeSearch = new ArrayList<>();

            // Keys are inserted in ascending stop order, the same order as the search list, so
            // processarGeocodesAlteracao can pair them by position.
            sparseSeqId = new SparseLongArray();

            if (editDestino1.getVisibility() == View.VISIBLE) {

                if (objGeocodeDestino1 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino1));

                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));

                } else if (objPlacesDestino1 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlacesDestino1));

                    sparseSeqId.put(1, objSolicitacaoCliente.getDestinoIDSemRetorno(1));

                }

            }

            if (editDestino2.getVisibility() == View.VISIBLE) {

                if (objGeocodeDestino2 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino2));

                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));

                } else if (objPlacesDestino2 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlacesDestino2));

                    sparseSeqId.put(2, objSolicitacaoCliente.getDestinoIDSemRetorno(2));

                } else if (flagTextChangedDestino2) {

                    addAlterarDestinoDelete(2);
                }

            } else {

                // A hidden stop 2–4 is queued for deletion even if it never existed;
                // addAlterarDestinoDelete skips IDs of 0 or less.
                addAlterarDestinoDelete(2);
            }

            if (editDestino3.getVisibility() == View.VISIBLE) {

                if (objGeocodeDestino3 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino3));

                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));

                } else if (objPlacesDestino3 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlacesDestino3));

                    sparseSeqId.put(3, objSolicitacaoCliente.getDestinoIDSemRetorno(3));

                } else if (flagTextChangedDestino3) {

                    addAlterarDestinoDelete(3);
                }

            } else {

                addAlterarDestinoDelete(3);

            }

            if (editDestino4.getVisibility() == View.VISIBLE) {

                if (objGeocodeDestino4 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withGeocode(objGeocodeDestino4));

                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));

                } else if (objPlacesDestino4 != null) {

                    listGeocodeSearch.add(GeocodeSearch.withPlaces(objPlacesDestino4));

                    sparseSeqId.put(4, objSolicitacaoCliente.getDestinoIDSemRetorno(4));

                } else if (flagTextChangedDestino4) {

                    addAlterarDestinoDelete(4);
                }

            } else {

                addAlterarDestinoDelete(4);

            }

            // With nothing to geocode, for example when only deletions were made, the change is
            // sent directly with an empty destination list.
            if (listGeocodeSearch.isEmpty()) {
                processarGeocodesAlteracao(null, false);
            } else {
                getGeocodeFromSearch(listGeocodeSearch);
            }

        } // if validar


    }

    /**
     * Confirmation step for a route change; only the positive button continues to
     * confirmarAlteracao.
     */
    private void confirmarAlteracaoDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_dialog_alterar_trajeto)
                .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmarAlteracao();
                    }
                })
                .setNegativeButton(R.string.dialog_cancelar, null)
                .show();
    }

    /**
     * Pairs the geocoded results with sparseSeqId by position and stores them in the route change,
     * then posts it. Example: stops 1 and 3 changed, so the keys are {1, 3} and the results are
     * [g1, g3]; g1 becomes stop 1 and g3 becomes stop 3. An empty result is an error only when
     * geocoding was requested.
     */
    private void processarGeocodesAlteracao(List<Geocode> listGeocode, boolean PROCESSAR_GEOCODE_LIST) {

        if (PROCESSAR_GEOCODE_LIST && (listGeocode == null || listGeocode.isEmpty())) {
            Toast.makeText(activity, R.string.msg_destino_geocode_lista_erro, Toast.LENGTH_LONG).show();
            return;
        }

        List<Destino> listDestino = new ArrayList<>();

        if (listGeocode != null && listGeocode.size() > 0) {

            for (int x = 0; x < sparseSeqId.size(); x++) {

                int seqID = sparseSeqId.keyAt(x);
                long destinoID = sparseSeqId.valueAt(x);

                Destino objDestino = Destino.fromGeocode(listGeocode.get(x), destinoID, seqID);
                listDestino.add(objDestino);
            }

        }

        objSolicitacaoTrajeto.setLstDestino(listDestino);
        alterarSolicitacao();

    }

    /**
     * Posts the new destinations and the IDs to delete as JSON to the route-change endpoint for
     * this request. The blocking dialog stays until alterarSolicitacaoVolleyCallback dismisses it.
     */
    private void alterarSolicitacao() {

        progressDialog = ProgressDialog.show(activity, "",
                getString(R.string.msg_solicitacao_alterar_processando), true, false);

        String url = getString(R.string.server_url_webservices) + "Solicitacao/AlterarTrajeto?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();

        Map<String, String> params = new HashMap<>();

        String lstDestinoJson = new Gson().toJson(objSolicitacaoTrajeto.getLstDestino());
        params.put("lstDestino", lstDestinoJson);

        String lstDeleteJson = new Gson().toJson(objSolicitacaoTrajeto.getLstDelete());
        params.put("lstDelete", lstDeleteJson);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, alterarSolicitacaoVolleyCallback, "SOLICITACAO_ALTERAR");

    }

    /**
     * Queues an existing destination for deletion by its sequence index; an ID of 0 or less is not
     * queued.
     */
    private void addAlterarDestinoDelete(int destinoIndex) {

        long destinoID = objSolicitacaoCliente.getDestinoIDSemRetorno(destinoIndex);

        if (destinoID > 0) {
            objSolicitacaoTrajeto.addDelete(destinoID);
        }

    }

    /**
     * Binds the GPS service for every visible period; runnableGps reads mService once the
     * connection is delivered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent it = new Intent(activity, GpsServiceBind.class);
        mBound = bindService(it, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a bind that succeeded.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Stops all three posted runnables so none runs after the activity is gone, and drops the
     * handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePlaces);
            mHandler.removeCallbacks(runnableRefreshSessionToken);
            mHandler = null;
        }

        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);
    }

    /**
     * Cancels pending list and route-change requests and dismisses any open progress dialog.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest("ENDERECO_LISTAR", "PLACES_API", "SOLICITACAO_ALTERAR");
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Back on the map screen returns to the search screen and discards the focused field's
     * geocode, instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {

        if (layoutMapa.getVisibility() == View.VISIBLE) {

            limparGeocode();

            abrirPesquisa();

        } else {
            super.onBackPressed();
        }

    }

    /**
     * mMap is stored before the permission check, so the camera poll and the map screen work even
     * without permission; only the my-location layer depends on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        if (!PermissionUtil.checkLocationPermission(activity)) {
            return;
        }

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }


    /**
     * Delivers the bound GPS service to mService; mBound is also set here in addition to the value
     * returned by bindService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered until onStop unbinds it.
        }
    };

}
