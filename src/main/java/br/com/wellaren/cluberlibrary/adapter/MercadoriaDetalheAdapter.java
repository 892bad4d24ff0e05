package br.com.wellaren.cluberlibrary.adapter;

import android.content.Context;

import br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria;

import java.util.List;

/**
 * Read-only list of a destination's goods: MercadoriaAdapter's rows without edit and delete.
 */
public class MercadoriaDetalheAdapter extends MercadoriaAdapter {

    public MercadoriaDetalheAdapter(Context c, List<MercadoriaCategoria> l) {
        super(c, l, null, null, null);
    }
}
