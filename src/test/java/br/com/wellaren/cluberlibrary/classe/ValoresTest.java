/*
 * Parses single model objects with Gson and checks the derived values screens use. These are
 * whether an app version forces an update, a service's total, subtotal and fixed cost, and the
 * equality of priced items. They also cover payment form descriptions and approval, Pix status
 * groups, the amount to pay for a top-up, and which chat buttons and message sides apply.
 */
package br.com.wellaren.cluberlibrary.classe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the models that screens rest on: forced update, prices, payment forms,
 * Pix status, top-up value and chat flags.
 */
@RunWith(RobolectricTestRunner.class)
public class ValoresTest {

    private static <T> T json(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void onlyARequiredNewerBuildForcesTheUpdate() {
        // The app runs as build 17.
        assertTrue(json("{\"build\": 18, \"required\": true}", AppVersion.class).needUpdate());
        // A newer build that is not required does not force an update, and neither does a required
        // build equal to the current one.
        assertFalse(json("{\"build\": 18, \"required\": false}", AppVersion.class).needUpdate());
        assertFalse(json("{\"build\": 17, \"required\": true}", AppVersion.class).needUpdate());
    }

    @Test
    public void servicePriceCountsReturnOnlyForAPaymentThatCalculatesIt() {
        CalculoServicoItem item = json("{\"ServicoItemID\": 3, \"Valor\": 30, \"FatorTabelaDinamica\": 1.5,"
                + " \"SaldoPendente\": 3, \"ValorRetornoPagamento\": 2, \"TaxaFixa\": 1, \"ValorTaxaPorcentagem\": 0.5}", CalculoServicoItem.class);
        // Without a payment form the payment return is left out: 30 plus the pending 3 is 33.
        assertEquals(33, item.getValorTotal(), 1e-9);
        item.setObjFormaPagamento(json("{\"TipoPagamentoID\": 1, \"CalcularRetorno\": true}", FormaPagamento.class));
        // A form with CalcularRetorno adds the return of 2, giving 35.
        assertEquals(35, item.getValorTotal(), 1e-9);
        // 20 matches 30 divided by the dynamic factor of 1.5; with no factor given, the subtotal
        // is the value itself.
        assertEquals(20, item.getValorSubtotal(), 1e-9);
        assertEquals(1.5, item.getCustoFixo(), 1e-9);
        assertEquals(30, json("{\"Valor\": 30}", CalculoServicoItem.class).getValorSubtotal(), 1e-9);
        // The list recognises the selected row by ServicoItemID.
        assertEquals(item, json("{\"ServicoItemID\": 3}", CalculoServicoItem.class));
        assertNotEquals(item, json("{\"ServicoItemID\": 4}", CalculoServicoItem.class));
    }

    @Test
    public void paymentFormsAreCardsOnlyWithACard() {
        FormaPagamento credito = json("{\"TipoPagamentoID\": 1, \"TipoPagamentoDesc\": \"Crédito\","
                + " \"objCartao\": {\"NumeroCartao\": \"**** 1234\", \"Aprovado\": false}}", FormaPagamento.class);
        // The payment type alone does not make a form a card; an objCartao is needed.
        assertTrue(credito.isCartao());
        assertEquals("**** 1234", credito.getDescricao());
        assertFalse(credito.isAprovado());
        FormaPagamento semCartao = json("{\"TipoPagamentoID\": 1, \"TipoPagamentoDesc\": \"Crédito\"}", FormaPagamento.class);
        assertFalse(semCartao.isCartao());
        assertEquals("Crédito", semCartao.getDescricao());
        // Without a card nothing awaits approval, so the form counts as approved.
        assertTrue(semCartao.isAprovado());

        FormaPagamentoAcerto acerto = json("{\"TipoPagamentoAcertoID\": 1, \"Ativo\": true, \"Icone\": \"pix.png\","
                + " \"objCartao\": {\"NumeroCartao\": \"**** 9\", \"BandeiraCartaoImg\": \"visa.png\"}}", FormaPagamentoAcerto.class);
        assertEquals("**** 9", acerto.getDescricao());
        // With a card, the icon is the card brand image instead of the form's own icon.
        assertEquals("visa.png", acerto.getIcone());
        assertEquals("pix.png", json("{\"TipoPagamentoAcertoID\": 6, \"Icone\": \"pix.png\"}", FormaPagamentoAcerto.class).getIcone());
    }

    @Test
    public void pixStatusAndTopUpValue() {
        // Status 0 falls in no group; 1 is valid, 2 and 3 are paid, and 4 and above are invalid.
        for (int status = 0; status <= 7; status++) {
            Pix pix = Pix.decodeJson("{\"PixID\": 1, \"StatusPix\": " + status + ", \"DataHoraCriacao\": \"2024-05-01T10:00:00\"}");
            assertEquals(status == 1, pix.isValido());
            assertEquals(status == 2 || status == 3, pix.isPago());
            assertEquals(status >= 4, pix.isInvalido());
        }
        // TipoDesconto 2 subtracts an amount and 1 takes a percentage: 50 minus 10 is 40, while
        // 10% off 50 leaves 45.
        assertEquals(40, json("{\"ValorCredito\": 50, \"Desconto\": 10, \"TipoDesconto\": 2}", ValorRecarga.class).getValorPagar(), 1e-9);
        assertEquals(45, json("{\"ValorCredito\": 50, \"Desconto\": 10, \"TipoDesconto\": 1}", ValorRecarga.class).getValorPagar(), 1e-9);
        // A fixed discount larger than the credit stops at 0 instead of going negative.
        assertEquals(0, json("{\"ValorCredito\": 5, \"Desconto\": 10, \"TipoDesconto\": 2}", ValorRecarga.class).getValorPagar(), 1e-9);
    }

    @Test
    public void chatFlags() {
        for (int status = 2; status <= 7; status++) {
            DestinoMercadoria d = DestinoMercadoria.decodeJson("{\"objDestino\": {\"DestinoID\": 9, \"StatusDestinoID\": " + status + "}}");
            // The admin chat shows for drop-off statuses 3 to 6, and the client and provider chat
            // only for 4.
            assertEquals(status >= 3 && status <= 6, d.showChatEntregaAdmin());
            assertEquals(status == 4, d.showChatEntregaClientePrestador());
        }
        // A message counts as sent by this side only with both a ClienteID and TipoEntidadeID 1.
        assertTrue(json("{\"ClienteID\": 5, \"TipoEntidadeID\": 1}", MensagemChat.class).isMensagemEnviada());
        assertFalse(json("{\"PrestadorID\": 7, \"TipoEntidadeID\": 1}", MensagemChat.class).isMensagemEnviada());
        assertFalse(json("{\"ClienteID\": 5}", MensagemChat.class).isMensagemEnviada());
    }
}
