/*
 * Models one chat message of a request: ids of the parties, text, and sent, received and viewed
 * timestamps. The boxed Long ids let the helpers tell which party is involved. isCliente and
 * isPrestador need a positive id, and getTipoClientePrestadorText turns that result into a
 * localized label. isMensagemEnviada combines the client check with the entity type id.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.Constantes;

import java.io.Serializable;
import java.util.Date;

public class MensagemChat implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.MensagemChat";
    /**
     * A separate key that holds only a message id, unlike EXTRA_KEY, which names the whole class.
     */
    public static String EXTRA_MENSAGEM_ID = "EXTRA_MENSAGEM_ID";

    /**
     * These ids are boxed Long and can be null, which the is* helpers check before comparing;
     * DestinoID and TipoSolicitacao are primitives and read as 0 when unset.
     */
    private Long MensagemChatID;
    private Long SolicitacaoID;
    private long DestinoID;
    private Long PrestadorID;
    private Long ClienteID;
    private Long AdministradorID;
    private String Mensagem;
    private Date DataHoraEnviou;
    private Date DataHoraRecebeu;
    private Date DataHoraVisualizou;
    private Long TipoEntidadeID;
    private int TipoSolicitacao;

    public long getMensagemChatID() {
        return MensagemChatID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getDestinoID() {
        return DestinoID;
    }

    public Long getPrestadorID() {
        return PrestadorID;
    }

    public Long getClienteID() {
        return ClienteID;
    }

    public Long getAdministradorID() {
        return AdministradorID;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public Date getDataHoraEnviou() {
        return DataHoraEnviou;
    }

    public Date getDataHoraRecebeu() {
        return DataHoraRecebeu;
    }

    public Date getDataHoraVisualizou() {
        return DataHoraVisualizou;
    }

    public Long getTipoEntidadeID() {
        return TipoEntidadeID;
    }

    public int getTipoSolicitacao() {
        return TipoSolicitacao;
    }

    /**
     * The client is checked first, so when both ClienteID and PrestadorID are positive the
     * passenger label wins; when neither is positive the method returns null.
     */
    public String getTipoClientePrestadorText(Resources resources) {
        return isCliente() ? resources.getString(R.string.follow_up_tipo_passageiro) :
                isPrestador() ? resources.getString(R.string.follow_up_tipo_motorista) : null;
    }

    public boolean isCliente() {
        return ClienteID != null && ClienteID > 0;
    }

    public boolean isPrestador() {
        return PrestadorID != null && PrestadorID > 0;
    }

    /**
     * True only for a message with a positive ClienteID whose TipoEntidadeID equals the client
     * entity constant; the null check keeps a missing type id from being unboxed.
     */
    public boolean isMensagemEnviada() {
        return isCliente() && TipoEntidadeID != null && TipoEntidadeID == Constantes.Tipos.ENTIDADE_CLIENTE;
    }
}
