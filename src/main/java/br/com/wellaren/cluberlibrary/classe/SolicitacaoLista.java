/*
 * Holds one entry of the ride history list as Gson decodes it: the inherited request data plus its
 * stops, service name, status text and total. The capitalised fields match the JSON keys and have
 * no setters. decodeJsonList turns a JSON array into these objects.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A past ride in the history list (GET Cliente/ListaSolicitacoesHistorico): the Solicitacao with
 * its stops and the texts shown in the list.
 */
public class SolicitacaoLista extends Solicitacao implements Serializable {

    private List<DestinoLista> lstDestino;
    private String ServicoNome;
    private String StatusSolicitacaoDesc;
    private double ValorTotal;

    public List<DestinoLista> getLstDestino() {
        // Gson leaves the field null when the JSON has no stops. The getter stores an empty list
        // in its place, so callers can loop without a null check, and anything they add stays in
        // this object.
        if (lstDestino == null) {
            lstDestino = new ArrayList<>();
        }
        return lstDestino;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public static List<SolicitacaoLista> decodeJsonList(String json) {
        // Dates must follow the yyyy-MM-dd'T'HH:mm:ss pattern. A null json string gives null.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<SolicitacaoLista>>(){}.getType());
    }
}
