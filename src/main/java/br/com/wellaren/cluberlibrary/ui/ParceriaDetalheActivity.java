/*
 * Shows the details of one partner: cover and profile images, name, promotion, discount, opening
 * hours, description, rules, address, a static map, and buttons for directions and calling. The
 * partner comes either as a serialized object in the launching intent or, when only an id is
 * passed, from a GET request whose JSON reply Gson parses. Both paths end in exibirDadosParceiro,
 * which fills the views from objParceiro. Sections whose source text is empty are hidden rather
 * than left blank. The lookup is tagged so the pause/destroy hook can cancel it and close its
 * progress dialog.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class ParceriaDetalheActivity extends BaseActivity {

    public static final int REQUEST_CRUD = 1000;

    private static final String TAG = ParceriaDetalheActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Partner being shown, set either from the intent or from the lookup reply. Every click
     * listener reads it.
     */
    private Parceiro objParceiro;
    /**
     * Id used for the lookup, where 0 means none was given. When objParceiro is present, this is
     * overwritten with that object's id.
     */
    private long parceiroId;

    private NestedScrollView scrollView;
    private ViewGroup layoutRegras;
    private TextView textNome;
    private TextView textInformativo;
    private TextView textRegras;
    private TextView textHorario;
    private TextView textEndereco;
    private TextView textSobre;
    private TextView textDesconto;
    private TextView labelHorario;
    private TextView labelLocal;
    private TextView labelSobre;
    private ImageView imgParceiro;
    private ImageView imgCapa;
    private ImageView imgMap;
    private Button btnRota;
    private Button btnLigar;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parceria_detalhe);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());


        objParceiro = (Parceiro) getIntent().getSerializableExtra(Parceiro.EXTRA_KEY);
        // Both extras are read, but a full object takes priority in carregarDados, so this id
        // matters only when no object was passed.
        parceiroId = getIntent().getLongExtra("EXTRA_PARCEIRO_ID", 0);


        scrollView = findViewById(R.id.parceria_detalhe_scrollView);
        layoutRegras = findViewById(R.id.parceria_detalhe_card_regras);
        textNome = findViewById(R.id.parceria_detalhe_text_nome);
        textInformativo = findViewById(R.id.parceria_detalhe_text_informativo);
        textRegras = findViewById(R.id.parceria_detalhe_text_regras_texto);
        textHorario = findViewById(R.id.parceria_detalhe_text_horario);
        textEndereco = findViewById(R.id.parceria_detalhe_text_endereco);
        textSobre = findViewById(R.id.parceria_detalhe_text_sobre);
        textDesconto = findViewById(R.id.parceria_detalhe_text_desconto);
        labelHorario = findViewById(R.id.parceria_detalhe_label_horario);
        labelLocal = findViewById(R.id.parceria_detalhe_label_local);
        labelSobre = findViewById(R.id.parceria_detalhe_label_sobre);
        imgParceiro = findViewById(R.id.parceria_detalhe_img);
        imgCapa = findViewById(R.id.parceria_detalhe_img_capa);
        imgMap = findViewById(R.id.parceria_detalhe_img_mapa);
        btnRota = findViewById(R.id.parceria_detalhe_btn_rota);
        btnLigar = findViewById(R.id.parceria_detalhe_btn_ligar);

        btnRota.setOnClickListener(btnRotaClickListener);
        btnLigar.setOnClickListener(btnLigarClickListener);
        layoutRegras.setOnClickListener(layoutRegrasClickListener);



        carregarDados();
    }

    /**
     * Chooses the data source: an object already in hand is displayed at once with no network
     * call, and otherwise a positive id triggers the lookup. With neither, nothing is loaded and
     * the views keep their layout defaults. This is also the retry target after a failed lookup,
     * which is why it hides the error view first.
     */
    private void carregarDados(){
        hideErrorView();
        if(objParceiro!=null) {
            parceiroId = objParceiro.getParceiroID();
            exibirDadosParceiro();
        }
        else if(parceiroId>0){
            consultarParceiro();
        }
    }

    private void exibirDadosParceiro(){
        // Glide loads asynchronously: thumbnail(0.5f) shows a half-size version first, and
        // RESOURCE caches the decoded image on disk. With no cover URL the view is left untouched.
        if(!TextUtils.isEmpty(objParceiro.getFotoCapa())) {
            Glide.with(activity)
                    .load(objParceiro.getFotoCapa())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgCapa);
        }

        // The profile image is hidden entirely when there is no URL. When a URL fails to load or
        // resolves to null, the ic_profile drawable is shown instead.
        if(!TextUtils.isEmpty(objParceiro.getFoto())) {
            imgParceiro.setVisibility(View.VISIBLE);
            Glide.with(activity)
                    .load(objParceiro.getFoto())
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .error(R.drawable.ic_profile)
                    .fallback(R.drawable.ic_profile)
                    .into(imgParceiro);
        }
        else{
            imgParceiro.setVisibility(View.GONE);
        }

        textNome.setText(objParceiro.getParceiroNome());

        textInformativo.setText(objParceiro.getDescricaoPromocao());

        textDesconto.setText(objParceiro.getDescontoText(getResources()));

        // Label and text are toggled together so an empty field leaves no orphan heading; the
        // description block below follows the same pattern.
        if(!TextUtils.isEmpty(objParceiro.getDescricaoFuncionamento())) {
            textHorario.setText(objParceiro.getDescricaoFuncionamento());
            labelHorario.setVisibility(View.VISIBLE);
            textHorario.setVisibility(View.VISIBLE);
        }
        else{
            labelHorario.setVisibility(View.GONE);
            textHorario.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(objParceiro.getDescricao())){
            textSobre.setText(objParceiro.getDescricao());
            labelSobre.setVisibility(View.VISIBLE);
            textSobre.setVisibility(View.VISIBLE);
        }
        else{
            labelSobre.setVisibility(View.GONE);
            textSobre.setVisibility(View.GONE);
        }

        // The whole rules card hides when there is no rule text. When shown, it is also clickable
        // through layoutRegrasClickListener.
        if(!TextUtils.isEmpty(objParceiro.getDescricaoRegra())) {
            textRegras.setText(objParceiro.getDescricaoRegra());
            layoutRegras.setVisibility(View.VISIBLE);
        }
        else{
            layoutRegras.setVisibility(View.GONE);
        }

        textEndereco.setText(objParceiro.getEnderecoCompleto());

        // Calling is offered only when a mobile number exists.
        btnLigar.setVisibility(TextUtils.isEmpty(objParceiro.getCelular()) ? View.GONE : View.VISIBLE);

        // The map and directions button appear when either coordinate is non-empty and not the
        // literal "0". For example, latitude "0" with longitude "-46.6" still shows the map, while
        // "" and "0" hide it. A value such as "0.0" does not equal "0" and so counts as present.
        if((!TextUtils.isEmpty(objParceiro.getLatitude()) && !objParceiro.getLatitude().equals("0"))
                || (!TextUtils.isEmpty(objParceiro.getLongitude()) && !objParceiro.getLongitude().equals("0"))
        ) {
            imgMap.setVisibility(View.VISIBLE);
            btnRota.setVisibility(View.VISIBLE);

            // Requests a 640x320 static map image of the partner's location, with the URL built by
            // StaticMapUrl.
            String strStaticMap = StaticMapUrl.getStaticMap(activity, objParceiro, 640, 320);

            Glide.with(activity)
                    .load(strStaticMap)
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgMap);
        }
        else{
            imgMap.setVisibility(View.GONE);
            btnRota.setVisibility(View.GONE);
        }


        // The location heading stays visible unless the address text is empty and the map was also
        // hidden just above, so this line must run after the map block.
        labelLocal.setVisibility(TextUtils.isEmpty(textEndereco.getText()) && imgMap.getVisibility()==View.GONE ? View.GONE : View.VISIBLE);

    }

    /**
     * Fetches a single partner from the web service by client id and partner id. The progress
     * dialog is indeterminate and not cancelable, so it stays until a callback or the
     * pause/destroy hook dismisses it.
     */
    private void consultarParceiro() {
        progressDialog = ProgressDialog.show(activity, "", getString(R.string.msg_parceria_detalhe_processando), true, false);

        // The stored user id is sent as clienteID, and 0 is sent when none is stored.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String requestUrl = getString(R.string.server_url_webservices) + "Parceiro/ListaParceiro";

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("clienteID", String.valueOf(usuarioId));
        paramMap.put("parceiroID", String.valueOf(parceiroId));

        // The tag must match the one cancelled in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, requestUrl, paramMap, parceiroVolleyCallback, "PARCEIRO_CONSULTAR");
    }

    private VolleyCallback parceiroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            if (progressDialog != null) progressDialog.dismiss();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // Only the first element of the "Parceiro" array is used, and an empty or missing
            // array makes this throw JSONException out of onSuccess. Gson is given a date pattern
            // with no time zone or fraction for any Date fields.
            JSONObject objectTemp = result.getJSONArray("Parceiro").getJSONObject(0);
            objParceiro = gson.fromJson(objectTemp.toString(), Parceiro.class);

            exibirDadosParceiro();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "parceiroVolleyCallback: onError: " + error);
            if (progressDialog != null) progressDialog.dismiss();

            // A blank server message is replaced by the screen's default error text. Retrying
            // calls carregarDados; objParceiro is still unset after a failed lookup, so the same
            // id is queried again.
            String msg = error.getMessage();
            if(msg.isEmpty()) msg = getString(R.string.msg_parceria_detalhe_erro_default);
            showErrorView(msg, new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private View.OnClickListener btnRotaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hands the raw latitude and longitude strings to AppUtil, which opens an external
            // maps app.
            AppUtil.openMapsDefault(activity, objParceiro.getLatitude(), objParceiro.getLongitude());
        }
    };

    private View.OnClickListener btnLigarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dials the stored mobile number with a "0" prepended.
            AppUtil.dialPhoneNumber(activity, "0" + objParceiro.getCelular());
        }
    };

    private View.OnClickListener layoutRegrasClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The card opens a web page only when the partner has a URL. The page address comes
            // from getCampoURLAlterada, not from the raw field checked here.
            if(objParceiro!=null && !TextUtils.isEmpty(objParceiro.getCampoURL())){
                AppUtil.openWebPage(activity, objParceiro.getCampoURLAlterada(activity));
            }
        }
    };




    /**
     * Cancels the lookup by its tag and dismisses the progress dialog so neither outlives the
     * screen's active state.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest("PARCEIRO_CONSULTAR");
        if (progressDialog != null) progressDialog.dismiss();
    }
}
