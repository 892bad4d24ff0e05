package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

/**
 * A category of goods (GET CategoriaMercadoria). It reuses MercadoriaCategoria's
 * CategoriaMercadoriaID and CategoriaMercadoriaDesc; the item fields stay empty.
 */
public class CategoriaMercadoria extends MercadoriaCategoria implements Listable, Serializable {

    @Override
    public long getId() {
        return getCategoriaMercadoriaID();
    }

    @Override
    public String getLabel() {
        return getCategoriaMercadoriaDesc();
    }
}
