/*
 * Represents one Pix charge with its parties, period, amount, timestamps, status and QR code. The
 * status checks sort StatusPix, by comparison with status constants, into valid, paid and invalid
 * groups. decodeJson builds an instance from JSON text with Gson.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Date;

public class Pix implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Pix";

    private long PixID;
    private long PrestadorID;
    private long FilialID;
    private long ClienteID;
    private long GatewayID;
    private Date PeriodoDataInicial;
    private Date PeriodoDataFinal;
    private double Valor;
    private Date DataHoraCriacao;
    private Date DataHoraVencimento;
    private Date DataHoraPagamento;
    private int MotivoPix;
    private int StatusPix;
    private String QRCode;
    private String TransactionID;

    public long getPixID() {
        return PixID;
    }

    public double getValor() {
        return Valor;
    }

    public String getQRCode() {
        return QRCode;
    }

    /**
     * Only the created status counts as valid; a status that is in none of the three groups makes
     * isValido, isPago and isInvalido all false.
     */
    public boolean isValido() {
        return this.StatusPix == Constantes.Status.PIX_CRIADO;
    }

    public boolean isPago() {
        return this.StatusPix == Constantes.Status.PIX_PAGO_VERIFICACAO_AUTOMATICA || this.StatusPix == Constantes.Status.PIX_PAGO_BAIXA_MANUAL;
    }

    public boolean isInvalido() {
        return this.StatusPix == Constantes.Status.PIX_CANCELADO || this.StatusPix == Constantes.Status.PIX_EXCLUIDO || this.StatusPix == Constantes.Status.PIX_VENCIDO || this.StatusPix == Constantes.Status.PIX_EXTORNADO;
    }

    /**
     * A new Gson is built on each call, parsing dates with the yyyy-MM-dd'T'HH:mm:ss pattern; JSON
     * keys are matched to the field names as written, such as StatusPix.
     */
    public static Pix decodeJson(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, Pix.class);
    }
}
