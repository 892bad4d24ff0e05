/*
 * Describes one goods item with its category: ids, description, dimensions, quantity, weight,
 * value, fiscal document and category description. It performs no calculation. The getters return
 * the stored fields, so unset numbers read as 0 and unset strings as null.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class MercadoriaCategoria implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.MercadoriaCategoria";

    private long MercadoriaID;
    private long CategoriaMercadoriaID;
    private String Descricao;
    /**
     * Height, width, length and quantity are whole ints, while weight and value are doubles; this
     * class fixes no units for them.
     */
    private int Altura;
    private int Largura;
    private int Comprimento;
    private int Quantidade;
    private double Peso;
    private double Valor;
    private String DocumentoFiscal;
    private String CategoriaMercadoriaDesc;

    public long getMercadoriaID() {
        return MercadoriaID;
    }

    public long getCategoriaMercadoriaID() {
        return CategoriaMercadoriaID;
    }

    public String getDescricao() {
        return Descricao;
    }

    public int getAltura() {
        return Altura;
    }

    public int getLargura() {
        return Largura;
    }

    public int getComprimento() {
        return Comprimento;
    }

    public int getQuantidade() {
        return Quantidade;
    }

    public double getPeso() {
        return Peso;
    }

    public double getValor() {
        return Valor;
    }

    public String getDocumentoFiscal() {
        return DocumentoFiscal;
    }

    public String getCategoriaMercadoriaDesc() {
        return CategoriaMercadoriaDesc;
    }
}
