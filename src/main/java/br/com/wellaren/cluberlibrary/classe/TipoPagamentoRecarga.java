package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A TipoPagamento that also says whether balance top-ups (recarga) are paid with it.
 */
public class TipoPagamentoRecarga extends TipoPagamento implements Serializable {

    private boolean RecargaAtiva;

    public boolean isRecargaAtiva() {
        return RecargaAtiva;
    }
}
