package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;

import java.util.List;

/**
 * Sales ordered by the client, shown like DevolucaoAdapter's rows with the service sold in place of
 * the object.
 */
public class VendaAdapter extends DevolucaoAdapter {

    public VendaAdapter(Context c, List<SolicitacaoCliente> l, RecyclerViewListenerHack.OnClickListener cl, RecyclerViewListenerHack.OnLongClickListener cll) {
        super(c, l, cl, cll);
    }

    @Override
    protected String getDescricao(SolicitacaoCliente objSolicitacaoCliente) {
        return objSolicitacaoCliente.getServicoNome();
    }
}
