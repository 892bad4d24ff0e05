/*
 * Shows past ride requests as cards, each with a static route map and its text fields. The
 * constructor reads the map provider and its keys from the app preferences once, so every row is
 * drawn with the same provider. onBindViewHolder fills the texts from the SolicitacaoLista at the
 * position, asks StaticMapUrl for a 640x320 map URL and hands it to Glide. A tap goes from the
 * ViewHolder to the adapter's onClick with the row's current position.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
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

/**
 * Past rides: the route on a static map from the provider in the preferences (1 Google, 2 Mapbox,
 * 3 HERE), date, service, status and total.
 */
public class HistoricoAdapter extends GenericAdapter<SolicitacaoLista, HistoricoAdapter.ViewHolder> {

    /**
     * Read only at construction, so a later change to the preference takes effect only in a new
     * adapter.
     */
    private final int mapsApi;
    private final String webservicesKey, appId, appCode;

    public HistoricoAdapter(Context c, List<SolicitacaoLista> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(c.getApplicationContext());
        mapsApi = pref.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        // The preference name follows the provider: the Google code reads the Google key, the
        // Mapbox code reads the Mapbox key, and any other value falls to the HERE key. A missing
        // key yields "".
        webservicesKey = pref.getString(mapsApi == Constantes.Tipos.MAPS_API_GOOGLE ? "GOOGLE_WEBSERVICES_API_KEY" : mapsApi == Constantes.Tipos.MAPS_API_MAPBOX ? "MAPBOX_WEBSERVICES_API_KEY" : "HERE_WEBSERVICES_API_KEY", "");
        // Read whatever the provider is, but only the HERE URL builder receives these two values.
        appId = pref.getString("HERE_APP_ID", "");
        appCode = pref.getString("HERE_APP_CODE", "");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_historico, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        SolicitacaoLista c = mList.get(position);
        Resources res = mContext.getResources();
        // Shows day, month, two-digit year and 24-hour time.
        viewHolder.viewDataHora.setText(AppUtil.formatDateTime(c.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        viewHolder.viewServico.setText(c.getServicoNome());
        viewHolder.viewStatus.setText(c.getStatusSolicitacaoDesc());
        // The format string R.string.valor takes the currency symbol and the total as its two
        // arguments.
        viewHolder.viewValor.setText(res.getString(R.string.valor, res.getString(R.string.moeda), c.getValorTotal()));

        // All three providers get the same 640x320 size. If mapsApi matches none of the three
        // codes, image stays null and Glide is given a null model.
        String image = mapsApi == Constantes.Tipos.MAPS_API_GOOGLE ? StaticMapUrl.getStaticMapGoogle(mContext, c, 640, 320, webservicesKey)
                : mapsApi == Constantes.Tipos.MAPS_API_MAPBOX ? StaticMapUrl.getStaticMapMapbox(mContext, c, 640, 320, webservicesKey)
                : mapsApi == Constantes.Tipos.MAPS_API_HERE ? StaticMapUrl.getStaticMapHere(mContext, c, 640, 320, webservicesKey, appId, appCode) : null;
        // thumbnail(0.5f) shows a half-resolution copy first. DiskCacheStrategy.RESOURCE keeps
        // only the decoded result on disk, not the downloaded original.
        Glide.with(mContext).load(image).thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.viewImageMap);
    }

    /**
     * Finds the row's views once per inflated layout, so each bind can skip the findViewById
     * lookups.
     */
    public class ViewHolder extends GenericViewHolder {
        private final ImageView viewImageMap;
        private final TextView viewDataHora, viewServico, viewStatus, viewValor;

        public ViewHolder(View itemView) {
            super(itemView);
            viewImageMap = itemView.findViewById(R.id.item_historico_map_foto);
            viewDataHora = itemView.findViewById(R.id.item_historico_datahora);
            viewServico = itemView.findViewById(R.id.item_historico_servico);
            viewStatus = itemView.findViewById(R.id.item_historico_status);
            viewValor = itemView.findViewById(R.id.item_historico_valor);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at click time, so it reflects inserts or removals since
            // the bind. RecyclerView gives NO_POSITION (-1) while the layout is being
            // recalculated.
            HistoricoAdapter.this.onClick(v, getAdapterPosition());
        }
    }
}
