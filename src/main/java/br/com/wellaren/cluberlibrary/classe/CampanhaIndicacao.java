package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An active referral campaign (GET CampanhaIndicacao): the bonus Valor the client earns for each
 * sign-up made with his referral code, until DataFim (null = no end).
 */
public class CampanhaIndicacao {

    private long CampanhaIndicacaoID;
    private String Descricao;
    private double Valor;
    private Date DataFim;

    public long getCampanhaIndicacaoID() {
        return CampanhaIndicacaoID;
    }

    public String getDescricao() {
        return Descricao;
    }

    public double getValor() {
        return Valor;
    }

    public Date getDataFim() {
        return DataFim;
    }

    public static List<CampanhaIndicacao> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<CampanhaIndicacao>>(){}.getType());
    }
}
