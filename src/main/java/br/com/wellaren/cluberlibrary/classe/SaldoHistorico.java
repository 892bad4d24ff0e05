/*
 * Holds one balance statement entry read from JSON. decodeJsonList turns a JSON array into the
 * list of entries; the class has no other logic.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One entry of the client's balance statement (GET SaldoClienteHistorico). Valor is negative
 * for a debit.
 */
public class SaldoHistorico {

    private long SaldoHistoricoID;
    private Date DataHora;
    private String Descricao;
    private double Valor;

    public long getSaldoHistoricoID() {
        return SaldoHistoricoID;
    }

    public Date getDataHora() {
        return DataHora;
    }

    public String getDescricao() {
        return Descricao;
    }

    public double getValor() {
        return Valor;
    }

    public static List<SaldoHistorico> decodeJsonList(String json) {
        // Dates must match yyyy-MM-dd'T'HH:mm:ss without a zone and are read in the device's
        // default time zone. A new Gson is built on each call.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<SaldoHistorico>>(){}.getType());
    }
}
