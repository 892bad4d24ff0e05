/*
 * A card brand that picker lists read through Listable's id and label. Being Serializable, it can
 * be put in a Bundle or Intent.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

public class BandeiraCartao implements Listable, Serializable {

    private long BandeiraCartaoID;
    private String BandeiraCartaoDesc;

    @Override
    public long getId() {
        return BandeiraCartaoID;
    }

    @Override
    public String getLabel() {
        return BandeiraCartaoDesc;
    }
}
