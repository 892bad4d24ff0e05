package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A nearby driver (GET Prestador/PrestadoresProximos): PrestadorID, TipoVeiculoID and the
 * Latitude/Longitude of PrestadorVeiculo.
 */
public class PrestadorProximo extends PrestadorVeiculo implements Serializable {
}
