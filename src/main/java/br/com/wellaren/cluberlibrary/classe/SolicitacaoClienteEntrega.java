package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A delivery as the client sees it (GET Cliente/DetalheEntrega and the delivery POSTs): the
 * Solicitacao, whose origin is the pickup (coleta), and one DestinoMercadoria per drop-off.
 */
public class SolicitacaoClienteEntrega extends SolicitacaoClienteBase implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega";

    private List<DestinoMercadoria> lstDestino;
    private AgrupamentoVeiculo objAgrupamentoVeiculo;
    private PrestadorVeiculo objPrestadorVeiculo;
    private Date DataAgendamento;
    private String MensagemAgendamento;

    public List<DestinoMercadoria> getLstDestino() {
        if (lstDestino == null) {
            lstDestino = new ArrayList<>();
        }
        return lstDestino;
    }

    public AgrupamentoVeiculo getObjAgrupamentoVeiculo() {
        return objAgrupamentoVeiculo;
    }

    public PrestadorVeiculo getObjPrestadorVeiculo() {
        return objPrestadorVeiculo;
    }

    public Date getDataAgendamento() {
        return DataAgendamento;
    }

    public String getMensagemAgendamento() {
        return MensagemAgendamento;
    }

    /**
     * The pickup's chat with the administrator is open while the request runs: status 2 or 3.
     */
    public boolean showChatColetaAdmin() {
        long status = getObjSolicitacao().getStatusSolicitacaoID();
        return status == Constantes.Status.ENTREGA_SOLICITACAO_AGUARDANDO_COLETA || status == Constantes.Status.ENTREGA_SOLICITACAO_EM_ANDAMENTO;
    }

    /**
     * The pickup's chat with the driver is open only while the driver is on the way to the pickup:
     * status 2.
     */
    public boolean showChatColetaClientePrestador() {
        return getObjSolicitacao().getStatusSolicitacaoID() == Constantes.Status.ENTREGA_SOLICITACAO_AGUARDANDO_COLETA;
    }

    public static SolicitacaoClienteEntrega decodeJson(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, SolicitacaoClienteEntrega.class);
    }
}
