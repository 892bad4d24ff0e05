/*
 * Pairs a DestinoCompleto with its vehicle and cargo categories, decoded from JSON singly or as a
 * list, and exposes it as a Listable keyed by the destination's ID and address. Its chat checks
 * derive from the destination's status. Methods that read objDestino assume the decoded JSON
 * contained it.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.interfaces.Listable;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DestinoMercadoria implements Serializable, Listable {

    private DestinoCompleto objDestino;
    private PrestadorVeiculo objPrestadorVeiculo;
    private int CountMercadoria;
    private List<MercadoriaCategoria> lstMercadoria;

    public DestinoCompleto getObjDestino() {
        return objDestino;
    }

    public PrestadorVeiculo getObjPrestadorVeiculo() {
        return objPrestadorVeiculo;
    }

    public int getCountMercadoria() {
        return CountMercadoria;
    }

    /**
     * Never returns null: a missing list in the JSON is replaced on first call by an empty
     * ArrayList stored in the field, so later additions go into this object.
     */
    public List<MercadoriaCategoria> getLstMercadoria() {
        if (lstMercadoria == null) {
            lstMercadoria = new ArrayList<>();
        }
        return lstMercadoria;
    }

    /**
     * True when the status equals any of the four listed DESTINO_ constants; a null objDestino
     * throws NullPointerException.
     */
    public boolean showChatEntregaAdmin() {
        return (objDestino.getStatusDestinoID() == Constantes.Status.DESTINO_A_ENTREGAR) || (objDestino.getStatusDestinoID() == Constantes.Status.DESTINO_ENTREGA_INICIADA) || (objDestino.getStatusDestinoID() == Constantes.Status.DESTINO_ENTREGUE) || (objDestino.getStatusDestinoID() == Constantes.Status.DESTINO_ENTREGA_NAO_REALIZADA);
    }

    /**
     * Narrower than the admin check: only DESTINO_ENTREGA_INICIADA enables it.
     */
    public boolean showChatEntregaClientePrestador() {
        return (objDestino.getStatusDestinoID() == Constantes.Status.DESTINO_ENTREGA_INICIADA);
    }

    public static DestinoMercadoria decodeJson(String jsonString) {
        Gson gson = new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(jsonString, DestinoMercadoria.class);
    }

    public static List<DestinoMercadoria> decodeJsonList(String jsonString) {
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise drop, leaving Gson to build plain maps instead of DestinoMercadoria objects.
        Type listType = new TypeToken<ArrayList<DestinoMercadoria>>() {
        }.getType();
        return new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(jsonString, listType);
    }

    // -- Listable
    @Override
    public long getId() {
        // getId and getLabel both delegate to objDestino, so both throw NullPointerException when
        // it is null.
        return objDestino.getDestinoID();
    }

    @Override
    public String getLabel() {
        return objDestino.getDestinoEndereco();
    }

    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.DestinoMercadoria";

}
