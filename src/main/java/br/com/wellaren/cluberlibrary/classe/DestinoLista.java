package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A stop of a request in the history list (SolicitacaoLista); the same fields as Destino.
 */
public class DestinoLista extends Destino implements Serializable {
}
