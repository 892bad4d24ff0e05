/*
 * Lists referral bonuses with SaldoHistoricoAdapter's ViewHolder and its item_historico_valor
 * layout, so a bonus looks like a balance line. No click listeners are passed to the base adapter.
 */
package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;
import android.view.ViewGroup;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.IndicacaoHistorico;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;

import java.util.List;

/**
 * Bonuses earned for referrals: date, who signed up and value, shown like the balance statement.
 */
public class IndicacaoHistoricoAdapter extends GenericAdapter<IndicacaoHistorico, SaldoHistoricoAdapter.ViewHolder> {

    public IndicacaoHistoricoAdapter(Context c, List<IndicacaoHistorico> l) {
        super(c, l);
    }

    @Override
    public SaldoHistoricoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SaldoHistoricoAdapter.ViewHolder(mLayoutInflater.inflate(R.layout.item_historico_valor, parent, false));
    }

    @Override
    public void onBindViewHolder(SaldoHistoricoAdapter.ViewHolder viewHolder, int position) {
        IndicacaoHistorico c = mList.get(position);
        // The name of the user who signed up goes in the description slot. The value is colored by
        // its sign inside bind.
        viewHolder.bind(c.getDataHora(), c.getUsuarioNome(), c.getValor());
    }
}
