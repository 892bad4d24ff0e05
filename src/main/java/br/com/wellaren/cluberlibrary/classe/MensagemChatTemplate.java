/*
 * Stores a canned chat message text with the provider, client and administrator ids it belongs to,
 * plus the entity type ids it goes from and to. Every id is a primitive long read back through a
 * getter, so unset ids read as 0 rather than null.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class MensagemChatTemplate implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate";

    private long MensagemChatTemplateID;
    private long PrestadorID;
    private long ClienteID;
    private long AdministradorID;
    private long DeTipoEntidadeID;
    private long ParaTipoEntidadeID;
    private String Mensagem;

    public long getMensagemChatTemplateID() {
        return MensagemChatTemplateID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public long getAdministradorID() {
        return AdministradorID;
    }

    public long getDeTipoEntidadeID() {
        return DeTipoEntidadeID;
    }

    public long getParaTipoEntidadeID() {
        return ParaTipoEntidadeID;
    }

    public String getMensagem() {
        return Mensagem;
    }
}
