package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.util.List;

/**
 * The destinations of a request with their details: DestinoAdapter's rows plus the note and, once
 * the driver got there, the arrival time.
 */
public class DestinoDetalheAdapter extends DestinoAdapter {

    public DestinoDetalheAdapter(Context c, List<Destino> l) {
        super(c, l);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        Destino c = mList.get(position);
        viewHolder.setInfo(c.getObservacao(), c.isChegou() && c.getDataHoraChegada() != null
                ? mContext.getString(R.string.destino_chegada, AppUtil.formatDateTime(c.getDataHoraChegada(), "dd/MM/yy HH:mm")) : null);
    }
}
