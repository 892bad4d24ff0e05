/*
 * Builds requests as the client assembles them before sending: a SolicitacaoDestino with an origin
 * and two stops, then the route from a Directions result, the service priced by the server, the
 * payment form and coupons. A SolicitacaoObjeto with a single place is also built. Places come
 * from a geocode helper with fixed fields and prices from the PRECOS JSON. The asserts cover
 * derived values such as stop numbering, token changes, unit conversion and the discounted price.
 */
package br.com.wellaren.cluberlibrary.classe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.wellaren.cluberlibrary.location.Directions;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.gson.Gson;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request being made: the route on the map, the priced service, the payment and the coupon, as
 * CriarSolicitacao and ConfirmarSolicitacaoEntrega send them.
 */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoPagamentoTest {

    /**
     * Two priced services; the second carries pending balance 2, payment return 4 and minimum fare
     * 25, which the price and coupon asserts rely on.
     */
    private static final String PRECOS = "[{\"ServicoItemID\": 1, \"ServicoNome\": \"Moto\", \"Valor\": 20},"
            + " {\"ServicoItemID\": 2, \"ServicoNome\": \"Carro\", \"Valor\": 30, \"SaldoPendente\": 2,"
            + " \"ValorRetornoPagamento\": 4, \"ValorMinimo\": 25}]";

    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * Every Geocode field except address, city and coordinates gets a fixed value; the state is
     * always SP, which shows up in getListDestCidades.
     */
    private static Geocode geocode(String endereco, String cidade, double lat, double lon) {
        return new Geocode("10", endereco, null, cidade, "SP", "BR", "01000000", lat, lon, null, endereco, "place", 1);
    }

    private static SolicitacaoDestino rota() {
        SolicitacaoDestino s = new SolicitacaoDestino();
        s.setOrigem(geocode("Rua A", null, -23.55, -46.63));
        s.setDestino(Arrays.asList(geocode("Rua B", "Santos", -23.96, -46.33), geocode("Rua C", null, -23.99, -46.25)));
        return s;
    }

    @Test
    public void rideRouteNumbersStopsAndChangesTokenWithThem() {
        SolicitacaoDestino s = new SolicitacaoDestino();
        long token = s.getToken();
        s.setOrigem(geocode("Rua A", null, -23.55, -46.63));
        // The token changes on each place change; the assignment inside the call stores the new
        // token for the next comparison.
        assertNotEquals(token, token = s.getToken());
        s.setDestino(Arrays.asList(geocode("Rua B", "Santos", -23.96, -46.33), geocode("Rua C", null, -23.99, -46.25)));
        assertNotEquals(token, s.getToken());

        assertEquals("-23.55", s.getOrigemLat());
        assertEquals(2, s.getQuantidadeDestinos());
        // Stops are numbered from 1 in list order, so the second stop gets Sequencia 2.
        assertEquals(2, s.getLstDestino().get(1).getSequencia());
        assertEquals("Rua C", s.getUltimoDestinoEndereco());
        // A stop without a city is still listed, with only its state.
        assertEquals("[{\"CidadeDesc\":\"Santos\",\"EstadoSigla\":\"SP\"},{\"EstadoSigla\":\"SP\"}]",
                new Gson().toJson(s.getListDestCidades()));

        // completarOrigem accepts null and still marks the origin complete; completarDestino then
        // replaces the city of the stop at index 1.
        s.completarOrigem(null);
        assertTrue(s.isFlagOrigemCompleto());
        s.completarDestino(geocode("Rua C", "Guarujá", -23.99, -46.25), 1);
        assertEquals("Guarujá", s.getLstDestino().get(1).getCidadeDesc());
    }

    @Test
    public void rideRouteKeepsDistanceTimeAndLegs() {
        SolicitacaoDestino s = rota();
        assertNull(s.getPolyline());
        s.setRota(json("{\"distanceValue\": 80000, \"durationValue\": 4200, \"polylineEncoded\": \"_p~iF~ps|U_ulLnnqC\","
                + " \"legs\": [{\"distanceValue\": 70000, \"durationValue\": 3600, \"endLatitude\": -23.96, \"endLongitude\": -46.33},"
                + " {\"distanceValue\": 10000, \"durationValue\": 600}]}", Directions.class));
        // Metres and seconds become kilometres and minutes: 80000 m gives 80, and 4200 s gives 70.
        assertEquals(80, s.getDistanciaEstimada(), 1e-9);
        assertEquals(70, s.getTempoEstimado(), 1e-9);
        // Each leg is copied onto the stop at the same index: leg 0 gives 70 km to the first stop,
        // and leg 1's 600 s gives 10 minutes to the second.
        assertEquals(70, s.getLstDestino().get(0).getDistanciaEstimada(), 1e-9);
        assertEquals(10, s.getLstDestino().get(1).getTempoEstimado(), 1e-9);
        // The test expects the encoded polyline to yield exactly two points.
        assertEquals(2, s.getPolyline().size());
    }

    @Test
    public void originToleranceIsFiftyMetres() {
        SolicitacaoDestino s = rota();
        // A zero position returns false, and so does one about 33 m north of the origin; 0.001
        // degrees, about 111 m, is beyond the tolerance and returns true.
        assertFalse(s.verificarToleranciaOrigem(0, 0));
        assertFalse(s.verificarToleranciaOrigem(-23.5503, -46.63));
        assertTrue(s.verificarToleranciaOrigem(-23.551, -46.63));
    }

    @Test
    public void chosenServiceIsSentAsTheServerPricedItWithThePayment() throws Exception {
        SolicitacaoDestino s = rota();
        // The price list is kept as JSON, so the chosen item can be sent as the server produced
        // it.
        s.setJsonLstCalculoServicoItem(PRECOS);
        CalculoServicoItem carro = json(PRECOS, CalculoServicoItem[].class)[1];
        FormaPagamento cartao = json("{\"TipoPagamentoID\": 1, \"CalcularRetorno\": true, \"objCartao\": {\"CartaoID\": 77}}", FormaPagamento.class);
        s.setRotaPagamento(carro, null, cartao);

        JSONObject enviado = new JSONObject(s.getJsonCalculoServicoItem());
        assertEquals(2, enviado.getLong("ServicoItemID"));
        // The sent item is the server's JSON for ServicoItemID 2, without the payment form object
        // attached.
        assertFalse(enviado.has("objFormaPagamento"));
        // 30 + payment return 4 + pending balance 2.
        assertEquals(36, s.getValor(), 1e-9);
        assertEquals(Constantes.Tipos.PAGAMENTO_CARTAO_CREDITO, s.getTipoPagamentoID());
        assertEquals(77, s.getCartaoID());
        // With no coupon, the discounted price equals the full price of 36.
        assertEquals(36, s.getValorDesconto(), 1e-9);

        // Cash only coupon: not for a card.
        s.setObjPromocao(json("{\"PromocaoID\": 9, \"TipoDesconto\": 1, \"Desconto\": 50, \"TipoPagamentoID\": 5}", Promocao.class));
        assertEquals(36, s.getValorDesconto(), 1e-9);
        // 50% of 34 is 17, raised to the minimum 25, plus the pending 2.
        s.setObjPromocao(json("{\"PromocaoID\": 9, \"TipoDesconto\": 1, \"Desconto\": 50}", Promocao.class));
        assertEquals(27, s.getValorDesconto(), 1e-9);
        // 10 off, minimum ignored.
        s.setObjPromocao(json("{\"PromocaoID\": 9, \"TipoDesconto\": 2, \"Desconto\": 10, \"IgnorarTarifaMinima\": true}", Promocao.class));
        // 34 minus the fixed 10 is 24, and adding the pending 2 gives 26.
        assertEquals(26, s.getValorDesconto(), 1e-9);
    }

    @Test
    public void returnRequestDropsItsPriceUntilTheNewPlaceIsPriced() {
        // A SolicitacaoObjeto holds one place in objDestino instead of a list of stops.
        SolicitacaoObjeto s = new SolicitacaoObjeto();
        long token = s.getToken();
        s.setDestino(geocode("Rua E", "São Paulo", -23.5, -46.6));
        assertNotEquals(token, s.getToken());
        assertEquals("Rua E", s.getObjDestino().getDestinoEndereco());

        CalculoServicoItem item = json(PRECOS, CalculoServicoItem[].class)[0];
        s.setRotaPagamento(item, "{\"ServicoItemID\": 1}", json("{\"TipoPagamentoID\": 5}", FormaPagamento.class));
        // A cash form without CalcularRetorno leaves the price at the item's value of 20.
        assertEquals(20, s.getValor(), 1e-9);
        assertEquals(Constantes.Tipos.PAGAMENTO_DINHEIRO, s.getTipoPagamentoID());

        // Passing nulls clears the item, the sent JSON, the value and the payment type, so a
        // changed place carries no stale price until it is priced again.
        s.setRotaPagamento(null, null, null);
        assertNull(s.getObjCalculoServicoItem());
        assertNull(s.getJsonCalculoServicoItem());
        assertEquals(0, s.getValor(), 1e-9);
        assertEquals(0, s.getTipoPagamentoID());
    }
}
