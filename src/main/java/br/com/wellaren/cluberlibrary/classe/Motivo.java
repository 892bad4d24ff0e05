/*
 * Maps a reason record from the server onto Listable, so generic lists use MotivoID as the id and
 * show MotivoDesc as the label.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

import java.io.Serializable;

public class Motivo implements Listable, Serializable {

    private long MotivoID;
    private String MotivoDesc;

    /**
     * MotivoID 1 is the return of a lost object (see OcorrenciaActivity).
     */
    public long getMotivoID() {
        return MotivoID;
    }

    @Override
    public long getId() {
        return MotivoID;
    }

    @Override
    public String getLabel() {
        return MotivoDesc;
    }
}
