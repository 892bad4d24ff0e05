package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.List;

/**
 * A delivery being put together: the pickup address, the vehicle group, the drop-offs with their
 * goods and, at the end, the chosen service and payment. SolicitacaoId stays 0 until the server
 * created the request.
 */
public class SolicitacaoEntrega extends SolicitacaoPagamento implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega";

    private long SolicitacaoId;
    private Destino objOrigemEndereco;
    private AgrupamentoVeiculo objAgrupamentoVeiculo;
    private List<DestinoMercadoria> listDestinoMercadorias;
    private boolean EntregaQualquerEndereco;

    public static SolicitacaoEntrega fromSolicitacaoCliente(SolicitacaoClienteEntrega solicitacaoCliente) {
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
        SolicitacaoEntrega obj = new SolicitacaoEntrega();
        obj.SolicitacaoId = solicitacao.getSolicitacaoID();
        obj.objOrigemEndereco = solicitacao.getOrigemDestino();
        obj.objAgrupamentoVeiculo = solicitacaoCliente.getObjAgrupamentoVeiculo();
        obj.listDestinoMercadorias = solicitacaoCliente.getLstDestino();
        obj.EntregaQualquerEndereco = solicitacao.isEntregaQualquerEndereco();
        return obj;
    }

    /**
     * A new delivery before its pickup address: only the vehicle group is chosen.
     */
    public static SolicitacaoEntrega fromAgrupamentoVeiculo(AgrupamentoVeiculo agrupamentoVeiculo) {
        SolicitacaoEntrega obj = new SolicitacaoEntrega();
        obj.objAgrupamentoVeiculo = agrupamentoVeiculo;
        return obj;
    }

    public long getSolicitacaoId() {
        return SolicitacaoId;
    }

    public Destino getObjOrigemEndereco() {
        return objOrigemEndereco;
    }

    public AgrupamentoVeiculo getObjAgrupamentoVeiculo() {
        return objAgrupamentoVeiculo;
    }

    public List<DestinoMercadoria> getListDestinoMercadorias() {
        return listDestinoMercadorias;
    }

    public boolean getEntregaQualquerEndereco() {
        return EntregaQualquerEndereco;
    }

    /**
     * The item's raw JSON comes from the stored price list.
     */
    public void setRotaPagamento(CalculoServicoItem rota, FormaPagamento formaPagamento) {
        setRotaPagamento(rota, null, formaPagamento);
    }
}
