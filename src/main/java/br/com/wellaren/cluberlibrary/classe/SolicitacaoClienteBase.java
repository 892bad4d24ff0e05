package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * What SolicitacaoCliente (a ride, return or sale) and SolicitacaoClienteEntrega (a delivery)
 * share: the Solicitacao, its payment and rating, and the texts and total the server works out.
 */
public abstract class SolicitacaoClienteBase implements Serializable {

    private Solicitacao objSolicitacao;
    private FormaPagamento objFormaPagamento;
    private Avaliacao objAvaliacao;
    private String ServicoNome;
    private String StatusSolicitacaoDesc;
    private double ValorTotal;

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    public Avaliacao getObjAvaliacao() {
        return objAvaliacao;
    }

    public void setObjAvaliacao(Avaliacao objAvaliacao) {
        this.objAvaliacao = objAvaliacao;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public double getValorTotal() {
        return ValorTotal;
    }
}
