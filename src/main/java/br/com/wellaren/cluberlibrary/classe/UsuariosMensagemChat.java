package br.com.wellaren.cluberlibrary.classe;

import java.util.List;

/**
 * The chat of one request (GET MensagemChat/MensagemChatBySolicitacaoID): who is on the other
 * side, the request's status and the messages so far.
 */
public class UsuariosMensagemChat {

    private long StatusSolicitacaoID;
    private String PrestadorNome;
    private String PrestadorFoto;
    private String AdministradorNome;
    private String AdministradorFoto;
    private List<MensagemChat> lstMensagemChat;

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getPrestadorFoto() {
        return PrestadorFoto;
    }

    public String getAdministradorNome() {
        return AdministradorNome;
    }

    public String getAdministradorFoto() {
        return AdministradorFoto;
    }

    public List<MensagemChat> getLstMensagemChat() {
        return lstMensagemChat;
    }
}
