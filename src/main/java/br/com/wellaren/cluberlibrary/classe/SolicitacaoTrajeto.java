package br.com.wellaren.cluberlibrary.classe;

import java.util.ArrayList;
import java.util.List;

/**
 * A change of route of a ride under way (POST Solicitacao/AlterarTrajeto): the stops to add or
 * change, and the ids of the stops to delete.
 */
public class SolicitacaoTrajeto {

    private List<Destino> lstDestino = new ArrayList<>();
    private final List<Long> lstDelete = new ArrayList<>();

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public void setLstDestino(List<Destino> lstDestino) {
        this.lstDestino = lstDestino;
    }

    public List<Long> getLstDelete() {
        return lstDelete;
    }

    public void addDelete(long destinoID) {
        lstDelete.add(destinoID);
    }
}
