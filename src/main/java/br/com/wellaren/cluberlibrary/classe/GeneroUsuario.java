/*
 * Immutable gender option built from an id and a description, which adapts itself to Listable so
 * that generic list code can read it through getId and getLabel. toString gives a debug form
 * showing both fields.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;

public class GeneroUsuario implements Listable {
    private long GeneroUsuarioID;
    private String GeneroUsuarioDesc;

    public GeneroUsuario(long generoUsuarioID, String generoUsuarioDesc) {
        GeneroUsuarioID = generoUsuarioID;
        GeneroUsuarioDesc = generoUsuarioDesc;
    }

    public long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public String getGeneroUsuarioDesc() {
        return GeneroUsuarioDesc;
    }

    @Override
    public String toString() {
        return "GeneroUsuario{" +
                "GeneroUsuarioID=" + GeneroUsuarioID +
                ", GeneroUsuarioDesc='" + GeneroUsuarioDesc + '\'' +
                '}';
    }

    /**
     * getId and getLabel return the same values as getGeneroUsuarioID and getGeneroUsuarioDesc, so
     * list consumers see exactly these two fields.
     */
    @Override
    public long getId() {
        return GeneroUsuarioID;
    }

    @Override
    public String getLabel() {
        return GeneroUsuarioDesc;
    }
}
