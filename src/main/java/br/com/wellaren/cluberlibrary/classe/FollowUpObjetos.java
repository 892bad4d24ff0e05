/*
 * Holds one follow-up note tied to a request: its own id, the request id, a party-type id,
 * observation text and a timestamp, each read back through a getter with no setters. The only
 * derived value is a localized label for the party type, taken from Android string resources.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;

import java.io.Serializable;
import java.util.Date;

public class FollowUpObjetos implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.FollowUpObjetos";

    private long FollowUpObjetosID;
    private long SolicitacaoID;
    private long TipoClientePrestadorID;
    private String Observacao;
    private Date DataHora;

    public long getFollowUpObjetosID() {
        return FollowUpObjetosID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getTipoClientePrestadorID() {
        return TipoClientePrestadorID;
    }

    public String getObservacao() {
        return Observacao;
    }

    public Date getDataHora() {
        return DataHora;
    }

    /**
     * Returns the passenger string when TipoClientePrestadorID is exactly 1, and the driver string
     * for every other value, including 0.
     */
    public String getTipoClientePrestadorText(Resources resources) {
        return resources.getString(TipoClientePrestadorID == 1 ? R.string.follow_up_tipo_passageiro : R.string.follow_up_tipo_motorista);
    }
}
