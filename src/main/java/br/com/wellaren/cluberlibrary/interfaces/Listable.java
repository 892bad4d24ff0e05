/*
 * Contract for types that expose a long id and a text label.
 */
package br.com.wellaren.cluberlibrary.interfaces;

public interface Listable {

    long getId();
    String getLabel();
}
