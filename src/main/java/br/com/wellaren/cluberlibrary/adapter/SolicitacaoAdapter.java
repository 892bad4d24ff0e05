/*
 * Lists SolicitacaoCliente entries, showing each one's creation time, total value and a static map
 * image. The map provider and its credentials are read from the app's shared preferences once, in
 * the constructor. For every row, onBindViewHolder picks the StaticMapUrl builder that matches the
 * provider and hands the resulting URL to Glide. The holder's constructor wires the row button to
 * itself, and its clicks go to the base adapter's onClick together with the row position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.generic.GenericViewHolder;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SolicitacaoAdapter extends GenericAdapter<SolicitacaoCliente, SolicitacaoAdapter.ViewHolder> {
    static private final String TAG = SolicitacaoAdapter.class.getSimpleName();

    /**
     * Provider code read from preferences. Only the credential fields for the matching provider
     * are filled; the others stay null.
     */
    private int mapsApi;
    private String webservicesKey,
            appId,
            appCode;

    public SolicitacaoAdapter(Context c, List<SolicitacaoCliente> l) {
        super(c, l);
        init(c);
    }

    public SolicitacaoAdapter(Context c, List<SolicitacaoCliente> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
        init(c);
    }

    // mapsApi: 1 = Google, 2 = Mapbox, 3 = HERE
    private void init(Context c) {
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(c.getApplicationContext());

        // Falls back to the library default when no provider is stored. A value that matches none
        // of the three constants leaves every credential field null.
        mapsApi = pref.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        if(mapsApi == Constantes.Tipos.MAPS_API_GOOGLE) {
            webservicesKey = pref.getString("GOOGLE_WEBSERVICES_API_KEY", "");

        } else if(mapsApi == Constantes.Tipos.MAPS_API_MAPBOX) {
            webservicesKey = pref.getString("MAPBOX_WEBSERVICES_API_KEY", "");

        } else if(mapsApi == Constantes.Tipos.MAPS_API_HERE) {
            webservicesKey = pref.getString("HERE_WEBSERVICES_API_KEY", "");
            // HERE needs an app id and an app code besides the key. Missing values are read as
            // empty strings.
            appId = pref.getString("HERE_APP_ID", "");
            appCode = pref.getString("HERE_APP_CODE", "");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.item_solicitacao, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SolicitacaoCliente solicitacaoCliente = mList.get(position);
        Solicitacao c = solicitacaoCliente.getObjSolicitacao();
        Resources res = mContext.getResources();
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(c.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        viewHolder.viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), solicitacaoCliente.getValorTotal()));

        // Stays null when the provider matches none of the branches, and in that case null is what
        // Glide is asked to load.
        String image = null;

        if(mapsApi == Constantes.Tipos.MAPS_API_GOOGLE) {
            image = StaticMapUrl.getStaticMapGoogle(mContext, solicitacaoCliente, 640, 320, webservicesKey);
        } else if(mapsApi == Constantes.Tipos.MAPS_API_MAPBOX) {
            image = StaticMapUrl.getStaticMapMapbox(mContext, solicitacaoCliente, 640, 320, webservicesKey);
        } else if(mapsApi == Constantes.Tipos.MAPS_API_HERE) {
            image = StaticMapUrl.getStaticMapHere(mContext, solicitacaoCliente, 640, 320, webservicesKey, appId, appCode);
        }

        // A half-size thumbnail is requested alongside the full image. Only the decoded result is
        // kept in Glide's disk cache, not the downloaded source.
        Glide.with(mContext)
                .load(image)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(viewHolder.viewImageMap);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends GenericViewHolder {
        private TextView viewDataHora,
                         viewValor;
        private ImageView viewImageMap;
        private ImageButton viewButton;

        public ViewHolder(View itemView) {
            super(itemView);
            viewDataHora = (TextView) itemView.findViewById(R.id.item_solicitacao_datahora);
            viewValor = (TextView) itemView.findViewById(R.id.item_solicitacao_valor);
            viewImageMap = (ImageView) itemView.findViewById(R.id.item_solicitacao_map_foto);
            viewButton = (ImageButton) itemView.findViewById(R.id.item_solicitacao_btn);
            // Taps on the button come back to this holder's onClick.
            viewButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes the clicked view and the holder's adapter position at click time, so the
            // position matches the current data.
            SolicitacaoAdapter.this.onClick(v, getAdapterPosition());
        }
    }

}
