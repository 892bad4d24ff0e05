/*
 * Lets the user pick one address and returns it to the caller as a Geocode extra with RESULT_OK.
 * The address can come from three places: the device's first GPS fix, which is reverse-geocoded
 * when EXTRA_GEOCODE_LOCAL allows it; a typed search, which is debounced into a Places query whose
 * results are listed and then resolved to a Geocode when tapped; or the map, where the switch
 * shows a fixed pin and each stop of the camera reverse-geocodes the map centre. All paths write
 * the shared objGeocode, which the OK button requires to be non-null. A bound GpsServiceBind
 * supplies the location, and mMap is only usable after onMapReady, so the Runnables and listeners
 * poll or check for both. One Places session token is reused by autocomplete and details requests
 * until a details call or a timer replaces it.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EnderecoAdapter;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.location.GeocodeRequest;
import br.com.wellaren.cluberlibrary.location.GeocodeSearch;
import br.com.wellaren.cluberlibrary.location.Places;
import br.com.wellaren.cluberlibrary.location.PlacesDevBase;
import br.com.wellaren.cluberlibrary.location.PlacesRequest;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that mMapView.getMapAsync(this) hands the GoogleMap to
 * onMapReady.
 */
public class EnderecoActivity extends BaseActivity implements OnMapReadyCallback{

    /**
     * Optional header text. When it is absent or empty, the default "select location" string is
     * shown.
     */
    public static final String EXTRA_MSG = "EXTRA_MSG";
    /**
     * Defaults to true when absent. When true, the first GPS fix is reverse-geocoded into the
     * address field and the hint reads "searching".
     */
    public static final String EXTRA_GEOCODE_LOCAL = "EXTRA_GEOCODE_LOCAL";

    private static String TAG = EnderecoActivity.class.getSimpleName();

    private TextView textHeaderMsg;
    private Button btnOk;
    private ImageButton btnClear;
    private EditText editPesquisaReadonly;
    private EditText editPesquisa;
    private RecyclerView recyclerView;
    private Handler mHandler;
    private ProgressDialog progressDialog;

    private Switch switchMapa;
    private ImageView imgPin;

    private ViewGroup layoutMapa;
    private ViewGroup layoutPesquisa;
    private MapView mMapView;
    private GoogleMap mMap;
    private GpsServiceBind mService;
    /**
     * Holds the return value of bindService. onStop unbinds only when this is true, so onStop
     * without a successful bind makes no unbind call.
     */
    private boolean mBound = false;
    /**
     * Retry interval of runnableGps in seconds. It is multiplied by
     * Constantes.MILISEGUNDOS_POR_SEGUNDO to get the postDelayed delay.
     */
    private int mSecondsRefresh = 1;
    /**
     * Debounce delay before a Places query runs. It is replaced in onCreate from preferences. A
     * value of zero or less makes every keystroke query at once.
     */
    private int mMilisecondsPlaces = 1;
    /**
     * Passed as the last argument of every reverse geocode request made from the map or from GPS.
     */
    private boolean mGeocodeMapaNativo = false;

    /**
     * Shared by the autocomplete requests and the details request of one search session.
     */
    private String mSessionToken;
    /**
     * True while the current token has no expiry timer running. The first query with a new token
     * sets it false and starts the timer.
     */
    private boolean mFlagRefreshedSessionToken = true;

    private boolean mFlagGeocodeLocal = false;
    /**
     * Set once the user has picked a place from the list. From then on gpsAddressCallback ignores
     * late GPS results, so they cannot overwrite the choice.
     */
    private boolean flagUpdOrigem = false;

    /**
     * Null means no marker is on the map. It is reset to null whenever mMap.clear() removes the
     * marker, so changeMarker then adds a new one instead of moving a removed one.
     */
    private Marker marker;

    /**
     * Current selection. Null means nothing valid is selected, and the OK button refuses. It is
     * saved in onSaveInstanceState and restored in onCreate.
     */
    protected Geocode objGeocode;
    private SharedPreferences sharedPreferences;
    protected Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endereco);
        setDisplayHomeAsUpEnabled(true, true);

        activity = EnderecoActivity.this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(this);

        String msg = getIntent().getStringExtra(EXTRA_MSG);
        mFlagGeocodeLocal = getIntent().getBooleanExtra(EXTRA_GEOCODE_LOCAL, true);
        // TS_PLACES is stored as float seconds. It is scaled to milliseconds and truncated to int,
        // so for example 0.5 seconds with a factor of 1000 becomes 500.
        mMilisecondsPlaces = (int)(sharedPreferences.getFloat("TS_PLACES", ClUber.Defaults.TS_PLACES) * Constantes.MILISEGUNDOS_POR_SEGUNDO);

        // Creates the first token before any query. mHandler is still null here, so no timer is
        // cancelled.
        refreshSessionToken();

        mGeocodeMapaNativo = sharedPreferences.getBoolean("GEOCODE_MAPA_NATIVO", ClUber.Defaults.GEOCODE_MAPA_NATIVO);

        //Google Maps
        mMapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it. onResume, onPause and onDestroy
        // below forward the rest.
        mMapView.onCreate(savedInstanceState);

        // A failure here is only printed. getMapAsync is still called afterwards.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onMapReady runs later. Until then mMap is null, which is why the map paths check it.
        mMapView.getMapAsync(this);

        textHeaderMsg = (TextView) findViewById(R.id.endereco_text_header_msg);
        layoutMapa = (ViewGroup) findViewById(R.id.endereco_layout_mapa);
        layoutPesquisa = (ViewGroup) findViewById(R.id.endereco_layout_pesquisa);
        editPesquisaReadonly = (EditText) findViewById(R.id.endereco_edit_pesquisa_readonly);
        editPesquisa = (EditText) findViewById(R.id.endereco_edit_pesquisa);
        recyclerView = (RecyclerView) findViewById(R.id.endereco_recyclerView);
        btnOk = (Button) findViewById(R.id.endereco_btn);
        btnClear = (ImageButton) findViewById(R.id.endereco_btn_clear);
        switchMapa = (Switch)findViewById(R.id.maps_switch_mapa);
        imgPin = (ImageView)findViewById(R.id.maps_img_pin);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        editPesquisaReadonly.setOnClickListener(editEnderecoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);
        btnClear.setOnClickListener(btnClearClickListener);
        editPesquisa.addTextChangedListener(pesquisaTextWatcher);
        switchMapa.setOnCheckedChangeListener(switchMapaCheckedChangeListener);

        adicionarListenerMapa();

        textHeaderMsg.setText(TextUtils.isEmpty(msg) ? getString(R.string.msg_endereco_local_selecione) : msg);
        imgPin.setVisibility(switchMapa.isChecked() ? View.VISIBLE : View.GONE);
        // The "searching" hint is shown only when a GPS address is going to be looked up.
        editPesquisaReadonly.setHint(mFlagGeocodeLocal ? R.string.maps_procurando : R.string.endereco_buscar_hint);
        editPesquisaReadonly.setText(null);

        // After recreation the saved selection is reused. Because it is then non-null, GPS polling
        // is not started, and the device location cannot replace it. onMapReady redraws it through
        // restaurarMapa.
        if(savedInstanceState != null){
            objGeocode = (Geocode) savedInstanceState.getSerializable(Geocode.EXTRA_KEY);
        }

        if(objGeocode == null){
            mHandler = new Handler();
            mHandler.post(runnableGps);
        }
    }

    //region UTILS
    private void refreshSessionToken(){
        mSessionToken = UUID.randomUUID().toString();

        if(mHandler != null){
            mHandler.removeCallbacks(runnableRefreshSessionToken);
        }

        mFlagRefreshedSessionToken = true;
    }

    /**
     * Switches to the search panel with an empty list and an empty field. Setting the text to null
     * fires the watcher with an empty string, which only hides the clear button and sends no
     * query.
     */
    private void abrirPesquisa(){
        layoutMapa.setVisibility(View.GONE);
        layoutPesquisa.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        editPesquisa.setText(null);
        editPesquisa.requestFocus();
        btnClear.setVisibility(View.GONE);
        KeyboardUtils.showKeyboard(activity);
    }

    private void abrirMapa(){
        layoutMapa.setVisibility(View.VISIBLE);
        layoutPesquisa.setVisibility(View.GONE);
    }

    /**
     * Reads the field when the debounce fires, so only the latest text is queried. Empty text
     * sends nothing.
     */
    private void listarEndereco(){
        String query = editPesquisa.getText().toString();

        if(!TextUtils.isEmpty(query)){
            listarEndereco(query);
        }
    }

    /**
     * Cancels the request still in flight under the PLACES_API tag before sending a new one, so an
     * older response does not replace the list for the newer text. The location bias stays null
     * when the service is not bound or has no fix.
     */
    private void listarEndereco(String query){
        VolleyController.getInstance(activity).cancelRequest("PLACES_API");
        LatLng myLocation = null;

        if(mService != null && mService.getLocation() != null) {
            Location l = mService.getLocation();
            myLocation = new LatLng(l.getLatitude(), l.getLongitude());
        }

        PlacesRequest.getPlaces(activity, myLocation, query, mSessionToken, placesCallback, null);

        // The expiry timer starts only on the first query of a token. Later queries reuse the
        // token without restarting the timer, so the token is renewed after
        // GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS even if no place is ever tapped.
        if(mFlagRefreshedSessionToken){
            mFlagRefreshedSessionToken = false;

            if(mHandler == null){
                mHandler = new Handler();
            }

            mHandler.removeCallbacks(runnableRefreshSessionToken);
            mHandler.postDelayed(runnableRefreshSessionToken, PlacesRequest.GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS);
        }
    }

    /**
     * The only rule is that a selection exists. The user is told by a long toast when it does not.
     */
    private boolean validar(){
        boolean isOk = true;

        if(objGeocode == null){
            Toast.makeText(activity, R.string.msg_endereco_endereco_invalido, Toast.LENGTH_LONG).show();
            isOk = false;
        }

        return isOk;
    }

    /**
     * Needs mMap and objGeocode to be non-null. Every caller checks both before calling.
     */
    private void changeMarker(){
        if(marker == null) {
            marker = mMap.addMarker(new MarkerOptions().position(objGeocode.getLatLng())
                    .icon(AppUtil.bitmapDescriptorFromVector(activity, R.drawable.ic_place_black_24dp)));
        }else{
            marker.setPosition(objGeocode.getLatLng());
        }
    }

    /**
     * The result goes to fromMapGpsGeocodeCallback, which only updates the selection and the text.
     * It does not move the camera, so it does not trigger another camera stop and another lookup.
     */
    private void getAddressFromLocationMap(final LatLng latLng){
        GeocodeRequest.getGeocode(activity, latLng.latitude, latLng.longitude, fromMapGpsGeocodeCallback, null, true, mGeocodeMapaNativo);
    }

    private void adicionarListenerMapa(){
        // mMap is read when this runs, not now. If onMapReady has not assigned it yet, this run
        // does nothing and onMapReady schedules the listeners again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mMap != null) {
                    mMap.setOnCameraIdleListener(cameraIdleListener);
                    mMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
                }
            }
        }, 1500);
    }

    private void removerListenerMapa(){
        mMap.setOnCameraIdleListener(null);
        mMap.setOnCameraMoveStartedListener(null);
    }

    /**
     * The result goes to gpsAddressCallback, which applies it through changeLocation unless the
     * user has already chosen a place or is in pin mode.
     */
    private void getGeocodeFromLocation(final LatLng latLng){
        GeocodeRequest.getGeocode(activity, latLng.latitude, latLng.longitude, gpsAddressCallback, null, true, mGeocodeMapaNativo);
    }

    /**
     * Applies a selection everywhere: the field, the marker and the camera. The camera move is not
     * a gesture, so cameraMoveStartedListener does not clear the new selection.
     */
    private void changeLocation(Geocode geocode){
        objGeocode = geocode;
        editPesquisaReadonly.setHint(null);
        editPesquisaReadonly.setText(objGeocode.getAddressDescription());

        if(mMap != null){
            changeMarker();
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(objGeocode.getLatLng(), Constantes.MAPA_ZOOM));
        }
    }

    /**
     * Needs a location from the service and a ready mMap. runnableGps checks both before calling
     * it.
     */
    private void moveCameraOfRunnable(){
        final Location location = mService.getLocation();
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constantes.MAPA_ZOOM));
    }

    /**
     * Debounces typing. Each keystroke removes the pending query and posts it again, so with a
     * delay of 500 ms, typing "rua" quickly sends a single query for "rua" once the user pauses.
     */
    private void setHandlerPlaces(){
        if(mMilisecondsPlaces > 0){
            if(mHandler == null){
                mHandler = new Handler();
            }

            mHandler.removeCallbacks(runnablePlaces);
            mHandler.postDelayed(runnablePlaces, mMilisecondsPlaces);
        }else{
            listarEndereco();
        }
    }

    /**
     * Fire-and-forget POST with the id in the query string and an empty parameter map. The
     * response is ignored by vazioVolleyCallback.
     */
    private void incrementarPlacesDevBase(long placesDevBaseId){
        String url = getString(R.string.server_url_webservices);
        url += "PlacesDevBase/Incrementa?placesDevBaseID=" + placesDevBaseId;

        Map<String, String> mapParams = new HashMap<>();

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, mapParams, vazioVolleyCallback,
                "PLACES_DEVBASE_INCREMENTA");
    }

    /**
     * Needs objGeocode to be non-null, which validar guarantees. It sends a one-element JSON list
     * only when the selection is not already stored (its id is 0) and did not come from the native
     * maps API. Otherwise no request is made.
     */
    private void inserirPlacesDevBase(){
        List<PlacesDevBase> lstPlaces = new ArrayList<>();
        if(objGeocode.getPlacesDevBaseID() == 0){
            if(objGeocode.getMapsApiId() != Constantes.Tipos.MAPS_API_NATIVO) {
                lstPlaces.add(PlacesDevBase.fromGeocode(objGeocode));
            }
        }

        if(lstPlaces.size() > 0){
            String url = getString(R.string.server_url_webservices);
            url += "PlacesDevBase/Insere";

            Map<String, String> mapParams = new HashMap<>();
            mapParams.put("lstPlacesDevBase", new Gson().toJson(lstPlaces));

            VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, mapParams, vazioVolleyCallback,
                    "PLACES_DEVBASE_INSERE");
        }
    }

    /**
     * Puts the selection in the result Intent and closes the activity. It is protected, so
     * subclasses can change what happens after OK.
     */
    protected void btnOkNextStep(){
        Intent intent = new Intent();
        intent.putExtra(Geocode.EXTRA_KEY, objGeocode);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called from onMapReady. changeLocation first draws the marker and centres the camera. In pin
     * mode the map is then cleared, because the pin image marks the centre and no marker should
     * show.
     */
    private void restaurarMapa() {
        if(objGeocode != null) {
            changeLocation(objGeocode);
        }

        if(switchMapa.isChecked()){
            imgPin.setVisibility(View.VISIBLE);
            mMap.clear();
            marker = null;
        }else{
            imgPin.setVisibility(View.GONE);

            if(objGeocode != null) {
                changeMarker();
            }
        }
    }
    //endregion

    //region CALLBACKS
    private View.OnClickListener editEnderecoClickListener = new View.OnClickListener() {
        // Tapping the read-only field opens the search panel.
        @Override
        public void onClick(View view) {
            abrirPesquisa();
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The selection is stored on the server before the result is returned. The store
            // request is not waited for.
            if(validar()) {
                inserirPlacesDevBase();
                btnOkNextStep();
            }
        }
    };

    private View.OnClickListener btnClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Also hides the clear button, through the text watcher seeing empty text.
            editPesquisa.setText(null);
            recyclerView.setAdapter(null);

        }
    };

    /**
     * Resolves a tapped suggestion. If it already carries a Geocode, it is applied at once and its
     * stored counter is incremented when it came from the base. Otherwise a non-cancelable
     * progress dialog is shown while a Google details request or a forward geocode search runs,
     * and the dialog is dismissed by the matching callback.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Places>() {
        @Override
        public void onClickListener(View view, int position, Places places) {
            KeyboardUtils.hideKeyboard(activity);

            if(places.getGeocode() == null){
                progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_destino_places_detail_google_processando), true, false);

                if(places.getMapsApiId() == Constantes.Tipos.MAPS_API_GOOGLE){
                    PlacesRequest.getPlacesDetailsGoogleDevBase(activity, places, mSessionToken, placesDetailCallback, null);
                    // The details request ends the search session, so a new token is made for the
                    // next search.
                    refreshSessionToken();
                }else {
                    GeocodeSearch search = GeocodeSearch.withPlaces(places);
                    GeocodeRequest.getGeocode(activity, search, gpsLocationCallback, null, true);
                }
            }else{
                gpsLocationCallbackGeocode(places.getGeocode());

                if(places.getGeocode().getPlacesDevBaseID() > 0){
                    incrementarPlacesDevBase(places.getGeocode().getPlacesDevBaseID());
                }
            }
        }
    };

    /**
     * Only in pin mode, the address under the centre is looked up after every stop of the camera.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            if(switchMapa.isChecked()) {
                getAddressFromLocationMap(mMap.getCameraPosition().target);
            }
        }
    };

    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {

            // Only user drags count. Programmatic moves from changeLocation or runnableGps keep
            // the selection. Clearing it here makes OK refuse until the lookup on camera stop
            // returns.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                if(switchMapa.isChecked()) {
                    objGeocode = null;
                    editPesquisaReadonly.setHint(R.string.maps_procurando);
                    editPesquisaReadonly.setText(null);
                }
            }
        }
    };

    /**
     * Before the map is ready the toggle does nothing, though restaurarMapa reads the switch
     * later. Turning pin mode on discards the selection and looks up the current centre. Turning
     * it off keeps any selection and shows it as a marker.
     */
    private CompoundButton.OnCheckedChangeListener switchMapaCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(mMap != null){
                if(isChecked){
                    imgPin.setVisibility(View.VISIBLE);
                    mMap.clear();
                    marker = null;
                    objGeocode = null;
                    editPesquisaReadonly.setHint(R.string.maps_procurando);
                    editPesquisaReadonly.setText(null);
                    getAddressFromLocationMap(mMap.getCameraPosition().target);
                }else{
                    imgPin.setVisibility(View.GONE);

                    if(objGeocode != null) {
                        changeMarker();
                    }
                }
            }
        }
    };

    /**
     * Retries every mSecondsRefresh seconds until the service is bound with a fix and the map is
     * ready. Then it centres the camera on the fix, optionally reverse-geocodes that centre, and
     * stops by not posting itself again.
     */
    private Runnable runnableGps = new Runnable() {
        @Override
        public void run() {
            // Is the service connected?
            if (mService != null && mService.getLocation() != null && mMap != null) {
                moveCameraOfRunnable();

                if(mFlagGeocodeLocal) {
                    getGeocodeFromLocation(mMap.getCameraPosition().target);
                }

                mHandler.removeCallbacks(runnableGps);
            } else {
                mHandler.postDelayed(this, mSecondsRefresh * Constantes.MILISEGUNDOS_POR_SEGUNDO);
            }
        }
    };

    private Runnable runnablePlaces = new Runnable() {
        @Override
        public void run() {
            listarEndereco();
        }
    };

    private Runnable runnableRefreshSessionToken = new Runnable() {
        @Override
        public void run() {
            refreshSessionToken();
        }
    };

    /**
     * Used for the fire-and-forget base requests. Both the success and the error results are
     * dropped.
     */
    private VolleyCallback vazioVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject json) throws JSONException {

        }

        @Override
        public void onError(ErrorMessage error) {

        }
    };

    private TextWatcher pesquisaTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text schedules a debounced query. Empty text only hides the clear button
            // and leaves the current list as it is.
            if(!s.toString().isEmpty()){
                btnClear.setVisibility(View.VISIBLE);
                setHandlerPlaces();
            }else{
                btnClear.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private GeocodeRequest.GeocodeCallback gpsAddressCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> mapRequestParams) {
            // Ignored after the user has picked a place or while pin mode is on, so a late GPS
            // result cannot override that choice.
            if(activity != null && !flagUpdOrigem && !switchMapa.isChecked()) {
                changeLocation(objGeocode);
            }
        }

        @Override
        public void notFound(Map<String, Object> mapRequestParams) {

        }

        @Override
        public void onError(Exception e, Map<String, Object> mapRequestParams) {

        }
    };

    /**
     * Handles the forward geocode of a tapped suggestion. The dialog is dismissed on every
     * outcome. Only success applies the place, and failures leave the search panel open.
     */
    private GeocodeRequest.GeocodeCallback gpsLocationCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> mapRequestParams) {
            if(activity != null){
                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                gpsLocationCallbackGeocode(objGeocode);
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> mapRequestParams) {
            if(activity != null && progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        public void notFound(Map<String, Object> mapRequestParams) {
            if(activity != null && progressDialog != null){
                progressDialog.dismiss();
            }
        }
    };

    private GeocodeRequest.GeocodeCallback fromMapGpsGeocodeCallback = new GeocodeRequest.GeocodeCallback() {
        @Override
        public void onSuccess(Geocode objGeocode, Map<String, Object> mapRequestParams) {
            // Updates only the selection and the text. The camera and the marker are left alone.
            if(activity != null) {
                EnderecoActivity.this.objGeocode = objGeocode;
                editPesquisaReadonly.setHint(null);
                editPesquisaReadonly.setText(EnderecoActivity.this.objGeocode.getAddressDescription());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> mapRequestParams) {
            // On error or when nothing is found, the "searching" hint is removed and objGeocode
            // stays null, so OK refuses until another camera stop finds an address.
            editPesquisaReadonly.setHint(null);
        }

        @Override
        public void notFound(Map<String, Object> mapRequestParams) {
            editPesquisaReadonly.setHint(null);
        }
    };

    /**
     * Each response replaces the whole list with a new adapter. Errors are ignored, and the
     * previous list stays.
     */
    private PlacesRequest.PlacesCallback placesCallback = new PlacesRequest.PlacesCallback() {
        @Override
        public void onSuccess(List<Places> lstPlaces, Map<String, Object> mapRequestParams) {
            if(activity != null) {
                recyclerView.setAdapter(new EnderecoAdapter(activity, lstPlaces, listClickListener, null));
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> mapRequestParams) {

        }
    };

    /**
     * On error the dialog is dismissed and a toast is shown, and the search panel stays open for
     * another tap.
     */
    private PlacesRequest.PlacesDetailsCallback placesDetailCallback = new PlacesRequest.PlacesDetailsCallback() {
        @Override
        public void onSuccess(Places places, Map<String, Object> mapRequestParams) {
            if(activity != null) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                gpsLocationCallbackGeocode(places.getGeocode());
            }
        }

        @Override
        public void onError(Exception e, Map<String, Object> mapRequestParams) {
            if(activity != null){

                if(progressDialog != null){
                    progressDialog.dismiss();
                }

                Toast.makeText(activity, R.string.msg_destino_places_detail_google_erro_default, Toast.LENGTH_LONG).show();
            }
        }
    };

    // Code to manage Service lifecycle.
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to GpsServiceBind, cast the IBinder and get the service instance
            GpsServiceBind.GpsServiceBinder binder = (GpsServiceBind.GpsServiceBinder) service;
            // runnableGps and listarEndereco read mService. Until this runs, the first keeps
            // retrying and the second sends queries without a location bias.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until onStop unbinds it.
        }
    };

    /**
     * Common end of every pick from the list. It marks the choice as made by the user, applies it,
     * empties the list and returns to the map panel.
     */
    private void gpsLocationCallbackGeocode(Geocode objGeocode){
        recyclerView.setAdapter(null);
        flagUpdOrigem = true;
        changeLocation(objGeocode);

        abrirMapa();
    }

    //endregion

    //region LIFECYCLE
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to GpsServiceBind
        Intent intent = new Intent(activity, GpsServiceBind.class);
        // Binding is redone on each start and undone in onStop.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mBound) {
            // Unbind from the service
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();

        // Removes all three Runnables so none of them touches views or mMap after destruction.
        if(mHandler != null){
            mHandler.removeCallbacks(runnableGps);
            mHandler.removeCallbacks(runnablePlaces);
            mHandler.removeCallbacks(runnableRefreshSessionToken);
            mHandler = null;
        }
    }

    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest("PLACES_API");
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back from the search panel returns to the map only when a selection exists. Otherwise
        // the activity closes without setting a result.
        if(layoutPesquisa.getVisibility() == View.VISIBLE && objGeocode != null){
            abrirMapa();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selection may be null. onCreate then starts GPS polling again.
        outState.putSerializable(Geocode.EXTRA_KEY, objGeocode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Schedules the listeners again now that mMap is set.
        adicionarListenerMapa();

        // Without location permission, the my-location layer and restaurarMapa are skipped.
        // runnableGps still proceeds, because it only checks mMap and the service.
        if (!PermissionUtil.checkLocationPermission(activity)) {
            return;
        }

        mMap.setMyLocationEnabled(true);
        // The blue location dot is shown, but its recentre button is hidden.
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        restaurarMapa();
    }
    //endregion
}
