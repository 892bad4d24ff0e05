/*
 * EnderecoAdapter with the history icon in place of the marker; rows, binding and click handling
 * are inherited unchanged.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.location.Places;

import java.util.List;

/**
 * Addresses the client used before, shown like EnderecoAdapter's rows with a history icon.
 */
public class EnderecoHistoricoAdapter extends EnderecoAdapter {

    public EnderecoHistoricoAdapter(Context c, List<Places> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    protected int getIcone() {
        // Read by EnderecoAdapter.onBindViewHolder for every row.
        return R.drawable.ic_historico;
    }
}
