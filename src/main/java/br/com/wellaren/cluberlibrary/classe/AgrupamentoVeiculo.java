/*
 * Holds one vehicle grouping as a serializable value with an ID, a description, a message, an
 * image reference and five boolean flags. It has no setters and no constructor, so its fields are
 * filled only by mechanisms that write fields directly, such as deserialization.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class AgrupamentoVeiculo implements Serializable {
    /**
     * Extra key spelled out as the fully qualified class name, the same value the other classes
     * obtain through getCanonicalName().
     */
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.AgrupamentoVeiculo";

    private long AgrupamentoVeiculoID;
    private String AgrupamentoVeiculoDesc;
    private String Mensagem;
    private String ImagemAgrupamento;
    private boolean InformaMedidas;
    private boolean InformaPeso;
    private boolean InformaProdutos;
    private boolean InformaDocumentoFiscal;
    private boolean ProdutoUnico;

    public long getAgrupamentoVeiculoID() {
        return AgrupamentoVeiculoID;
    }

    public String getAgrupamentoVeiculoDesc() {
        return AgrupamentoVeiculoDesc;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public String getImagemAgrupamento() {
        return ImagemAgrupamento;
    }

    public boolean isInformaMedidas() {
        return InformaMedidas;
    }

    public boolean isInformaPeso() {
        return InformaPeso;
    }

    public boolean isInformaProdutos() {
        return InformaProdutos;
    }

    public boolean isInformaDocumentoFiscal() {
        return InformaDocumentoFiscal;
    }

    public boolean isProdutoUnico() {
        return ProdutoUnico;
    }
}
