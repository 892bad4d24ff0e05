package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Date;

/**
 * A request (ride, return, sale or delivery) as the server keeps it. StatusSolicitacaoID: 1
 * looking for a driver, 2 accepted (driver on the way to the origin), 3 in trip, 4 finished, 5
 * cancelled by the driver, 6 by the client, 7 and 8 no driver found, 9 cancelled by the
 * administrator, 10 closed, 11 delivery payment under analysis, 12 waiting for a Pix payment.
 */
public class Solicitacao implements Serializable {
    public static final String EXTRA_SOLICITACAO_ID = "EXTRA_SOLICITACAO_ID";
    public static final String EXTRA_STATUS_SOLICITACAO_ID = "EXTRA_STATUS_SOLICITACAO_ID";
    public static final String EXTRA_TIPO_SOLICITACAO = "EXTRA_TIPO_SOLICITACAO";

    private long SolicitacaoID;
    private long StatusSolicitacaoID;
    private long PrestadorID;
    private String OrigemEndereco;
    private String OrigemLat;
    private String OrigemLon;
    private String OrigemCEP;
    private String OrigemPlaceID;
    private long MapsApiID;
    private String CidadeDesc;
    private String EstadoSigla;
    private String OrigemObservacao;
    private String NomeContato;
    private String EmailContato;
    private String CelularContato;
    private boolean EntregaQualquerEndereco;
    private String DevolucaoObjeto;
    private Date DataHoraCriacao;
    private Date DataHoraColeta;
    private Date DataHoraFim;
    private int PrestadorAlterado;
    private int TrajetoAlterado;
    private boolean PrestadorChegouOrigem;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public long getPrestadorID() {
        return PrestadorID;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public String getOrigemLat() {
        return OrigemLat;
    }

    public String getOrigemLon() {
        return OrigemLon;
    }

    public String getOrigemObservacao() {
        return OrigemObservacao;
    }

    public String getNomeContato() {
        return NomeContato;
    }

    public String getEmailContato() {
        return EmailContato;
    }

    public String getCelularContato() {
        return CelularContato;
    }

    public String getDevolucaoObjeto() {
        return DevolucaoObjeto;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public Date getDataHoraColeta() {
        return DataHoraColeta;
    }

    public Date getDataHoraFim() {
        return DataHoraFim;
    }

    /**
     * A counter the server raises on each change of driver.
     */
    public int getPrestadorAlterado() {
        return PrestadorAlterado;
    }

    /**
     * A counter the server raises on each change of route.
     */
    public int getTrajetoAlterado() {
        return TrajetoAlterado;
    }

    public boolean getPrestadorChegouOrigem() {
        return PrestadorChegouOrigem;
    }

    /**
     * Throws NullPointerException or NumberFormatException unless both coordinates are numbers.
     */
    public LatLng getOrigemLatLng() {
        return new LatLng(Double.parseDouble(OrigemLat), Double.parseDouble(OrigemLon));
    }

    /**
     * The origin as a stop, with its contact data; used for the pickup of a delivery.
     */
    public Destino getOrigemDestino() {
        return new Destino(0, OrigemEndereco, OrigemCEP, OrigemLat, OrigemLon, OrigemPlaceID, MapsApiID, 0,
                CidadeDesc, EstadoSigla, OrigemObservacao, NomeContato, EmailContato, CelularContato);
    }

    public boolean isEntregaQualquerEndereco() {
        return EntregaQualquerEndereco;
    }

    public boolean isAguardando() {
        return StatusSolicitacaoID == Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA;
    }

    public boolean isViagem() {
        return StatusSolicitacaoID == Constantes.Status.SOLICITACAO_EM_VIAGEM;
    }

    /**
     * Finished, cancelled or closed: statuses 4 to 10.
     */
    public boolean isHistorico() {
        return StatusSolicitacaoID >= Constantes.Status.SOLICITACAO_VIAGEM_FINALIZADA && StatusSolicitacaoID <= Constantes.Status.SOLICITACAO_CANCELADO_SISTEMA;
    }

    public boolean isEntregaAnalisePagamento() {
        return StatusSolicitacaoID == Constantes.Status.ENTREGA_SOLICITACAO_AGUARDANDO_CONFIRMACAO;
    }
}
