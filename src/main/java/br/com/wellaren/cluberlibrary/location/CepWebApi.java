/*
 * Holds one CEP lookup's street, neighbourhood, city and state. The constructor sets them, and
 * only getters read them afterwards.
 */
package br.com.wellaren.cluberlibrary.location;

/**
 * Address found for a CEP by one of the public CEP services of CepWebApiRequest.
 */
public class CepWebApi {

    private String logradouro;
    private String bairro;
    private String cidade;
    private String estado;
    private String cep;

    /**
     * No argument is checked, so null or empty values pass through unchanged to the getters.
     */
    public CepWebApi(String logradouro, String bairro, String cidade, String estado, String cep) {
        this.logradouro = logradouro;
        this.bairro = bairro;
        this.cidade = cidade;
        this.estado = estado;
        this.cep = cep;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCidade() {
        return cidade;
    }

    public String getEstado() {
        return estado;
    }
}
