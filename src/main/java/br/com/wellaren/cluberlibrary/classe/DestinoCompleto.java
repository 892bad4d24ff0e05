/*
 * Extends Destino with read-only extras that have no setters; Gson fills them by field name, as
 * when DestinoMercadoria is decoded.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.Date;

public class DestinoCompleto extends Destino implements Serializable {

    private double Distancia;
    private double Tempo;
    private String StatusDestinoDesc;
    private Date DataHoraCriacao;
    private String ServicoNome;

    public double getDistancia() {
        return Distancia;
    }

    public double getTempo() {
        return Tempo;
    }

    public String getStatusDestinoDesc() {
        return StatusDestinoDesc;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    /**
     * Hides Destino.EXTRA_KEY; which string is read depends on the class named in the access, not
     * on the object's runtime type.
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.DestinoCompleto";
}
