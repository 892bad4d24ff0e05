package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of the referral history (GET IndicacaoHistorico): who signed up with the client's
 * referral, when, and the bonus Valor earned.
 */
public class IndicacaoHistorico {

    private long IndicacaoHistoricoID;
    private String UsuarioNome;
    private Date DataHora;
    private double Valor;

    public long getIndicacaoHistoricoID() {
        return IndicacaoHistoricoID;
    }

    public String getUsuarioNome() {
        return UsuarioNome;
    }

    public Date getDataHora() {
        return DataHora;
    }

    public double getValor() {
        return Valor;
    }

    public static List<IndicacaoHistorico> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<IndicacaoHistorico>>(){}.getType());
    }
}
