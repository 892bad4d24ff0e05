package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

/**
 * A state with a description and a Sigla. The Listable label is EstadoDesc, so picker lists show
 * the description, not the Sigla.
 */
public class Estado implements Listable, Serializable {

    private long EstadoID;
    private String EstadoDesc;
    private String Sigla;

    public long getEstadoID() {
        return EstadoID;
    }

    public String getEstadoDesc() {
        return EstadoDesc;
    }

    public String getSigla() {
        return Sigla;
    }

    @Override
    public long getId() {
        return EstadoID;
    }

    @Override
    public String getLabel() {
        return EstadoDesc;
    }
}
