/*
 * Holds the client's address fields for screens and requests. The IDs are boxed Longs, so "not
 * saved" and "not chosen" can be null. The getters turn null city and state IDs into 0. ClienteID
 * is set in the constructor but has no getter here.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * The client's address. A null EnderecoID means one not yet saved; null city and state IDs read
 * as 0 (none chosen).
 */
public class Endereco implements Serializable {

    /**
     * Boxed so that null can stand for an address not yet saved.
     */
    private Long EnderecoID;
    private String Logradouro;
    private String Numero;
    private String Complemento;
    private String Bairro;
    private String CEP;
    private Long CidadeID;
    private Long EstadoID;
    private long ClienteID;

    /**
     * Takes every field at once; passing null for enderecoID builds an unsaved address.
     */
    public Endereco(Long enderecoID, String logradouro, String numero, String complemento, String bairro, String cep, Long cidadeID, Long estadoID, long clienteID) {
        EnderecoID = enderecoID;
        Logradouro = logradouro;
        Numero = numero;
        Complemento = complemento;
        Bairro = bairro;
        CEP = cep;
        CidadeID = cidadeID;
        EstadoID = estadoID;
        ClienteID = clienteID;
    }

    public Long getEnderecoID() {
        return EnderecoID;
    }

    public String getLogradouro() {
        return Logradouro;
    }

    public String getNumero() {
        return Numero;
    }

    public String getComplemento() {
        return Complemento;
    }

    public String getBairro() {
        return Bairro;
    }

    public String getCEP() {
        return CEP;
    }

    public long getCidadeID() {
        // Unboxing a null Long would throw NullPointerException, so null maps to 0.
        return CidadeID == null ? 0 : CidadeID;
    }

    public long getEstadoID() {
        return EstadoID == null ? 0 : EstadoID;
    }
}
