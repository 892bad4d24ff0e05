/*
 * Holds a region's id, its name and the flag EntregaQualquerEndereco, all read back through
 * getters; the flag's getter uses the get prefix rather than is.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class Regiao implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Regiao";

    private long RegiaoID;
    private String RegiaoNome;
    private boolean EntregaQualquerEndereco;

    public String getRegiaoNome() {
        return RegiaoNome;
    }

    public long getRegiaoID() {
        return RegiaoID;
    }

    public boolean getEntregaQualquerEndereco() {
        return EntregaQualquerEndereco;
    }
}
