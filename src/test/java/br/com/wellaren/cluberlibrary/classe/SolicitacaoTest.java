/*
 * Decodes requests in the shape the server sends. SOLICITACAO_CLIENTE and ENTREGA are format
 * templates whose status and cancellation fee each test fills in. The tests check the rules
 * screens branch on: status groups, stops without the return, which stops were reached, how route
 * legs map to stops, the cancellation message, chat visibility for deliveries, conversion to
 * SolicitacaoEntrega and rating totals. Each test decodes afresh, so no state is shared between
 * them.
 */
package br.com.wellaren.cluberlibrary.classe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.wellaren.cluberlibrary.location.Directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The request as the server sends it (Cliente/Solicitacoes, Cliente/DetalheEntrega) and the rules
 * the ride, delivery and return screens switch on.
 */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoTest {

    /**
     * A ride with three stops: the first already reached, the second pending, and the third a
     * return to the origin marked DestinoRetorno; %d takes the status and %s takes raw JSON for
     * the fee.
     */
    private static final String SOLICITACAO_CLIENTE = """
            {"objSolicitacao": {"SolicitacaoID": 42, "StatusSolicitacaoID": %d, "PrestadorID": 7,
              "OrigemEndereco": "Rua A, 10", "OrigemLat": "-23.55", "OrigemLon": "-46.63",
              "DataHoraCriacao": "2024-05-01T10:00:00", "TrajetoAlterado": 1},
             "lstDestino": [
              {"DestinoID": 1, "DestinoEndereco": "Rua B", "Lat": "-23.56", "Lon": "-46.64", "Sequencia": 1, "Chegou": true},
              {"DestinoID": 2, "DestinoEndereco": "Rua C", "Lat": "-23.57", "Lon": "-46.65", "Sequencia": 2},
              {"DestinoID": 3, "DestinoEndereco": "Rua A, 10", "Lat": "-23.55", "Lon": "-46.63", "Sequencia": 3, "DestinoRetorno": true}],
             "objFormaPagamento": {"TipoPagamentoID": 5, "TipoPagamentoDesc": "Dinheiro"},
             "ServicoNome": "Carro", "StatusSolicitacaoDesc": "Em viagem", "ValorTotal": 25.5,
             "ValorTaxaCancelamento": %s}""";

    private static SolicitacaoCliente solicitacao(int status, String taxa) {
        return SolicitacaoCliente.decodeJson(String.format(SOLICITACAO_CLIENTE, status, taxa));
    }

    @Test
    public void statusRulesFollowStatusSolicitacaoID() {
        // Walks statuses 1 to 12 so every group boundary is checked: 2 is waiting, 3 in trip, 4 to
        // 10 history and 11 payment analysis, while 1 and 12 belong to no group.
        for (int status = 1; status <= 12; status++) {
            Solicitacao s = solicitacao(status, "0").getObjSolicitacao();
            assertEquals(status == 2, s.isAguardando());
            assertEquals(status == 3, s.isViagem());
            assertEquals(status >= 4 && status <= 10, s.isHistorico());
            assertEquals(status == 11, s.isEntregaAnalisePagamento());
        }
    }

    @Test
    public void decodeReadsTheServerShape() {
        SolicitacaoCliente sc = solicitacao(3, "0");
        assertEquals(42, sc.getObjSolicitacao().getSolicitacaoID());
        // Coordinates arrive as strings and are parsed into a LatLng.
        assertEquals(new LatLng(-23.55, -46.63), sc.getObjSolicitacao().getOrigemLatLng());
        // Date.getYear counts from 1900, so 2024 reads as 124.
        assertEquals(2024 - 1900, sc.getObjSolicitacao().getDataHoraCriacao().getYear());
        assertEquals(3, sc.getLstDestino().size());
        assertEquals(25.5, sc.getValorTotal(), 0);
        assertEquals("Dinheiro", sc.getObjFormaPagamento().getDescricao());
        // decodeJsonList accepts a JSON array of the same objects.
        assertEquals(1, SolicitacaoCliente.decodeJsonList("[" + String.format(SOLICITACAO_CLIENTE, 1, "0") + "]").size());
    }

    @Test
    public void stopsAreCountedWithoutTheReturn() {
        SolicitacaoCliente sc = solicitacao(3, "0");
        assertEquals(2, sc.getLstDestinoSemRetorno().size());
        // Asked for 3, the return stop, it returns 0 because the return is excluded.
        assertEquals(2, sc.getDestinoIDSemRetorno(2));
        assertEquals(0, sc.getDestinoIDSemRetorno(3));
        assertTrue(sc.isDestinoChegou(1));
        assertFalse(sc.isDestinoChegou(2));
        // A value matching no stop counts as not reached.
        assertFalse(sc.isDestinoChegou(4));
        // In trip the route goes only through the stops not yet reached, the return included.
        assertEquals(2, sc.getListLatLngDestino(false).size());
        // Only the stops not yet reached are routed, so the pending second stop comes first.
        assertEquals(new LatLng(-23.57, -46.65), sc.getListLatLngDestino(false).get(0));
        // With true, every stop is included, whether reached or not.
        assertEquals(3, sc.getListLatLngDestino(true).size());
    }

    @Test
    public void tripRouteGivesEachStopLeftItsLegEnd() {
        // Two legs, one for each stop still ahead; their end points differ slightly from the
        // stops' own coordinates, so the test can tell which was used.
        Directions directions = new Gson().fromJson("{\"legs\": [{\"endLatitude\": -23.571, \"endLongitude\": -46.651},"
                + " {\"endLatitude\": -23.551, \"endLongitude\": -46.631}]}", Directions.class);
        SolicitacaoCliente viagem = solicitacao(3, "0");
        viagem.setRota(directions);
        // The reached first stop gets no leg; leg 0 goes to the second stop and leg 1 to the
        // return.
        assertNull(viagem.getLstDestino().get(0).getLatLngPolyline());
        assertEquals(new LatLng(-23.571, -46.651), viagem.getLstDestino().get(1).getLatLngPolyline());
        assertEquals(new LatLng(-23.551, -46.631), viagem.getLstDestino().get(2).getLatLngPolyline());

        // Driver still on the way to the origin: the legs are not the stops'.
        SolicitacaoCliente aguardando = solicitacao(2, "0");
        aguardando.setRota(directions);
        assertNull(aguardando.getLstDestino().get(1).getLatLngPolyline());
    }

    @Test
    public void cancellationFeeMessageOnlyWithAFee() {
        assertNull(solicitacao(2, "0").getMsgTaxaCancelamento(RuntimeEnvironment.getApplication()));
        // A fee of 0 gives null, while a positive fee gives a message.
        assertTrue(solicitacao(2, "5.0").getMsgTaxaCancelamento(RuntimeEnvironment.getApplication()).startsWith("Ao cancelar"));
    }

    /**
     * A delivery whose pickup comes from objSolicitacao fields and whose single drop-off is
     * wrapped in objDestino with StatusDestinoID 4.
     */
    private static final String ENTREGA = """
            {"objSolicitacao": {"SolicitacaoID": 50, "StatusSolicitacaoID": %d, "OrigemEndereco": "Rua A, 10",
              "OrigemLat": "-23.55", "OrigemLon": "-46.63", "OrigemCEP": "01000000", "CidadeDesc": "São Paulo",
              "EstadoSigla": "SP", "NomeContato": "Ana", "CelularContato": "11999990000", "EntregaQualquerEndereco": true},
             "objAgrupamentoVeiculo": {"AgrupamentoVeiculoID": 2, "InformaProdutos": true},
             "lstDestino": [{"objDestino": {"DestinoID": 9, "DestinoEndereco": "Rua D", "StatusDestinoID": 4},
               "CountMercadoria": 1}],
             "DataAgendamento": "2024-05-02T08:00:00", "ValorTotal": 40}""";

    @Test
    public void deliveryPickupChatsFollowTheRequestStatus() {
        for (int status = 1; status <= 4; status++) {
            SolicitacaoClienteEntrega e = SolicitacaoClienteEntrega.decodeJson(String.format(ENTREGA, status));
            // The admin chat shows for statuses 2 and 3, and the client and provider chat only for
            // 2.
            assertEquals(status == 2 || status == 3, e.showChatColetaAdmin());
            assertEquals(status == 2, e.showChatColetaClientePrestador());
        }
    }

    @Test
    public void deliveryFromTheServerKeepsIdPickupAndDropOffs() {
        // The pickup fields are mapped onto an origin address object, and each wrapped drop-off
        // onto a list item carrying its DestinoID.
        SolicitacaoEntrega e = SolicitacaoEntrega.fromSolicitacaoCliente(SolicitacaoClienteEntrega.decodeJson(String.format(ENTREGA, 1)));
        assertEquals(50, e.getSolicitacaoId());
        assertEquals("Rua A, 10", e.getObjOrigemEndereco().getDestinoEndereco());
        assertEquals(new LatLng(-23.55, -46.63), e.getObjOrigemEndereco().getLatLng());
        assertEquals("SP", e.getObjOrigemEndereco().getEstadoSigla());
        assertEquals("Ana", e.getObjOrigemEndereco().getNomeContato());
        assertEquals(2, e.getObjAgrupamentoVeiculo().getAgrupamentoVeiculoID());
        assertEquals(9, e.getListDestinoMercadorias().get(0).getId());
        assertTrue(e.getEntregaQualquerEndereco());
    }

    @Test
    public void ratingHistoryTotalsTheCounts() {
        AvaliacaoHistorico h = new Gson().fromJson("{\"QtdNotas\": {\"NotaMedia\": 4.2, \"QtdNota1\": 1, \"QtdNota4\": 2,"
                + " \"QtdNota5\": 7}, \"lstComentarioNota\": [{\"Nota\": 5, \"Comentario\": \"Ótimo\"}]}", AvaliacaoHistorico.class);
        // The total is the sum of the per-grade counts: 1 + 2 + 7 = 10.
        assertEquals(10, h.getQtdNotas().getQtdTotal());
        assertEquals("Ótimo", h.getLstComentarioNota().get(0).getComentario());
    }
}
