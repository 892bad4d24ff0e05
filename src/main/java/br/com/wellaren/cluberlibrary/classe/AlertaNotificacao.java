/*
 * Holds one alert as parsed by Gson. Gson maps JSON keys to fields by their exact names, so the
 * capitalized field names must match the server's keys. decodeJsonList reads a JSON array whose
 * dates have no time zone. Lido is the only field with a setter.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One alert of the client's alert list (GET AlertaNotificacao); Lido tells whether it was read.
 */
public class AlertaNotificacao {

    private long AlertaNotificacaoID;
    private String Titulo;
    private String Mensagem;
    private Date DataHora;
    private boolean Lido;

    public long getAlertaNotificacaoID() {
        return AlertaNotificacaoID;
    }

    public String getTitulo() {
        return Titulo;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public Date getDataHora() {
        return DataHora;
    }

    public boolean isLido() {
        return Lido;
    }

    public void setLido(boolean lido) {
        Lido = lido;
    }

    public static List<AlertaNotificacao> decodeJsonList(String json) {
        // The anonymous TypeToken subclass keeps the ArrayList<AlertaNotificacao> element type at
        // runtime for Gson. Dates without a zone are read in the device's default time zone.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, new TypeToken<ArrayList<AlertaNotificacao>>(){}.getType());
    }
}
