/*
 * Registers handlers that read and change the seed held in State. Each one goes through the local
 * on helper, so it runs under a lock on request.state, and pagarRecarga takes the same lock. A
 * top-up that recarga records as unpaid reaches Saldo and SaldoHistorico only when pagarRecarga is
 * called later.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static standin.RideEndpoints.array;
import static standin.RideEndpoints.buscar;
import static standin.RideEndpoints.existente;
import static standin.RideEndpoints.id;
import static standin.RideEndpoints.resposta;

/**
 * Payments: payment methods, cards, card token, top-up values, top-up, balance statement; the payment picker of a
 * ride is RideEndpoints'. Reference data: the seed's "BandeiraCartao",
 * "TipoPagamentoAcerto", "ValorRecarga" and "SaldoHistorico" (DiasAtras: days before the server's start). There is no
 * card processor: a card is recorded as it arrives (its encrypted fields in "CartaoDados"), and a top-up stays unpaid
 * ("PagamentoAcerto") until {@link #pagarRecarga} (the processor's side, not reachable through /api/) confirms it.
 */
public final class PaymentEndpoints {

    /** TipoPagamentoAcerto ids: a credit card (with objCartao) and Pix */
    static final long ACERTO_CARTAO = 1, ACERTO_PIX = 2;
    /** Pix.MotivoPix of a top-up */
    static final int MOTIVO_PIX_RECARGA = 2;
    private static final String[] CARTAO_CIFRADO = {"NumeroCartao", "NomeNoCartao", "CvvCartao", "ValidadeMes", "ValidadeAno",
            "CPFouCNPJ", "DataNascimento"};
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static void register(StandInServer server) {
        for (JsonElement e : array(server.state(), "SaldoHistorico")) {
            JsonObject h = e.getAsJsonObject();
            if (h.has("DiasAtras")) h.addProperty("DataHora", LocalDateTime.now().minusDays(h.remove("DiasAtras").getAsLong()).format(DATA));
        }
        on(server, "GET", "Cliente/FormaPagamento", r -> resposta("FormaPagamento",
                RideEndpoints.formasPagamento(r.state, cliente(r, "clienteID").get("ClienteID").getAsLong(), Boolean.parseBoolean(r.param("pix")))));
        on(server, "DELETE", "Cartao", r -> {
            JsonObject cartao = existente(buscar(array(r.state, "Cartao"), "CartaoID", id(r, "id")), "Cartão não encontrado.");
            array(r.state, "Cartao").remove(cartao);
            return new JsonObject();
        });
        on(server, "GET", "TipoPagamentoAcerto/FormasPagamento", PaymentEndpoints::formasPagamentoAcerto);
        on(server, "GET", "TipoPagamentoAcerto", r -> resposta("TipoPagamentoAcerto",
                buscar(array(r.state, "TipoPagamentoAcerto"), "TipoPagamentoAcertoID", id(r, "id"))));
        on(server, "GET", "BandeiraCartao", r -> resposta("BandeiraCartao", array(r.state, "BandeiraCartao")));
        on(server, "POST", "Cartao/CartaoComEndereco", r -> cadastrarCartao(r, server.appCrypto));
        on(server, "POST", "Cartao/CadastrarToken", r -> cadastrarToken(r, server.appCrypto));
        on(server, "GET", "ValorRecarga", r -> resposta("ValorRecarga", array(r.state, "ValorRecarga")));
        on(server, "POST", "PagamentoAcerto/Recarga", PaymentEndpoints::recarga);
        on(server, "GET", "SaldoClienteHistorico", PaymentEndpoints::saldoHistorico);
    }

    // ---------------------------------------------------------------- the processor's side

    /** The processor confirms a top-up: its Pix (if any) is paid and the credit enters the client's balance. */
    public static void pagarRecarga(State state, long pagamentoAcertoID) {
        synchronized (state) {
            JsonObject pagamento = existente(buscar(array(state, "PagamentoAcerto"), "PagamentoAcertoID", pagamentoAcertoID), "Recarga não encontrada.");
            if (pagamento.get("Pago").getAsBoolean()) throw new IllegalStateException("recarga " + pagamentoAcertoID + " já paga");
            pagamento.addProperty("Pago", true);
            if (pagamento.has("PixID")) RideEndpoints.pagarPix(state, pagamento.get("PixID").getAsLong());
            creditar(state, pagamento.get("ClienteID").getAsLong(), pagamento.get("ValorCredito").getAsDouble(), "Recarga de saldo");
        }
    }

    /** A movement of the client's balance, with its line in the statement. */
    static void creditar(State state, long clienteID, double valor, String descricao) {
        JsonObject cliente = existente(buscar(array(state, "Cliente"), "ClienteID", clienteID), "Cliente não encontrado.");
        cliente.addProperty("Saldo", Math.round((cliente.get("Saldo").getAsDouble() + valor) * 100) / 100.0);
        JsonObject h = new JsonObject();
        h.addProperty("SaldoHistoricoID", RideEndpoints.novoId(state, "SaldoHistorico"));
        h.addProperty("ClienteID", clienteID);
        h.addProperty("DataHora", RideEndpoints.agora());
        h.addProperty("Descricao", descricao);
        h.addProperty("Valor", valor);
        array(state, "SaldoHistorico").add(h);
    }

    // ---------------------------------------------------------------- cards

    private static JsonElement cadastrarCartao(Request r, Aes appCrypto) {
        JsonObject cliente = cliente(r, "ClienteID");
        JsonObject bandeira = existente(buscar(array(r.state, "BandeiraCartao"), "BandeiraCartaoID", id(r, "BandeiraCartaoID")),
                "Bandeira do cartão inválida.");
        String tipo = r.param("TipoCartao");
        if (!"C".equals(tipo) && !"D".equals(tipo)) throw new ApiError(400, "Tipo de cartão inválido.");
        JsonObject dados = new JsonObject();
        for (String campo : CARTAO_CIFRADO) {
            String cifrado = r.param(campo);
            if (cifrado == null || appCrypto.decrypt(cifrado).trim().isEmpty()) throw new ApiError(400, "Dados do cartão incompletos.");
            dados.addProperty(campo, cifrado);
        }
        boolean antifraude = r.state.root().getAsJsonObject("ConfigSistema").get("ModoAntifraude").getAsInt() != 0
                && !cliente.get("ClienteVerificado").getAsBoolean();
        String mae = r.param("NomeDaMae");
        if (antifraude && (mae == null || appCrypto.decrypt(mae).trim().isEmpty())) throw new ApiError(400, "Informe o nome da mãe do titular.");
        if (mae != null) dados.addProperty("NomeDaMae", mae);
        JsonObject endereco = r.body.get("Endereco") instanceof JsonObject ? r.body.getAsJsonObject("Endereco") : null;
        if (endereco == null || !endereco.has("CidadeID"))
            throw new ApiError(400, "Endereço de cobrança incompleto.");
        dados.add("Endereco", endereco);
        String numero = appCrypto.decrypt(dados.get("NumeroCartao").getAsString());
        long cartaoID = RideEndpoints.novoId(r.state, "Cartao");
        JsonObject cartao = new JsonObject();
        cartao.addProperty("ClienteID", cliente.get("ClienteID").getAsLong());
        cartao.addProperty("CartaoID", cartaoID);
        cartao.addProperty("NumeroCartao", "**** **** **** " + numero.substring(Math.max(0, numero.length() - 4)));
        cartao.addProperty("NomeNoCartao", appCrypto.decrypt(dados.get("NomeNoCartao").getAsString()).toUpperCase());
        cartao.addProperty("ValidadeMes", appCrypto.decrypt(dados.get("ValidadeMes").getAsString()));
        cartao.addProperty("ValidadeAno", appCrypto.decrypt(dados.get("ValidadeAno").getAsString()));
        cartao.addProperty("TipoCartao", tipo);
        cartao.addProperty("StatusCartaoDesc", "Aprovado");
        cartao.addProperty("BandeiraCartaoID", bandeira.get("BandeiraCartaoID").getAsLong());
        cartao.addProperty("BandeiraCartaoImg", "");
        cartao.addProperty("Aprovado", true);
        cartao.addProperty("Token", true);
        array(r.state, "Cartao").add(cartao);
        dados.addProperty("CartaoID", cartaoID);
        array(r.state, "CartaoDados").add(dados);
        return new JsonObject();
    }

    /** The card is confirmed for the branch when the number typed again ends as the card's and a CVV comes with it. */
    private static JsonElement cadastrarToken(Request r, Aes appCrypto) {
        JsonObject cartao = existente(buscar(array(r.state, "Cartao"), "CartaoID", id(r, "CartaoID")), "Cartão não encontrado.");
        String numero = appCrypto.decrypt(r.param("NumeroCartao")), cvv = appCrypto.decrypt(r.param("CvvCartao"));
        String mascarado = cartao.get("NumeroCartao").getAsString();
        if (numero.length() < 13 || !numero.endsWith(mascarado.substring(mascarado.length() - 4)) || !cvv.matches("\\d{3,4}"))
            throw new ApiError(400, "Os dados informados não conferem com o cartão.");
        cartao.addProperty("Token", true);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- top-up

    /** The top-up methods: the active ones of the seed (Pix only when asked) and the client's credit cards. */
    private static JsonElement formasPagamentoAcerto(Request r) {
        long clienteID = cliente(r, "usuarioID").get("ClienteID").getAsLong();
        boolean pix = Boolean.parseBoolean(r.param("pix"));
        JsonArray formas = new JsonArray();
        for (JsonElement e : array(r.state, "TipoPagamentoAcerto")) {
            JsonObject tipo = e.getAsJsonObject();
            long tipoID = tipo.get("TipoPagamentoAcertoID").getAsLong();
            if (tipo.get("Ativo").getAsBoolean() && tipoID != ACERTO_CARTAO && (pix || tipoID != ACERTO_PIX)) formas.add(tipo.deepCopy());
        }
        for (JsonElement e : array(r.state, "Cartao")) {
            JsonObject cartao = e.getAsJsonObject();
            if (cartao.get("ClienteID").getAsLong() != clienteID || !"C".equals(cartao.get("TipoCartao").getAsString())) continue;
            JsonObject forma = buscar(array(r.state, "TipoPagamentoAcerto"), "TipoPagamentoAcertoID", ACERTO_CARTAO).deepCopy();
            JsonObject obj = cartao.deepCopy();
            obj.remove("ClienteID");
            obj.remove("Token");
            forma.add("objCartao", obj);
            formas.add(forma);
        }
        return resposta("FormaPagamento", formas);
    }

    /**
     * A top-up of one of the offered values, charged at its discounted price: by Pix (the charge goes back) or by a credit
     * card of the client confirmed for the branch (a message goes back). Either way it is credited once paid.
     */
    private static JsonElement recarga(Request r) {
        long clienteID = cliente(r, "usuarioID").get("ClienteID").getAsLong();
        JsonObject valor = existente(buscar(array(r.state, "ValorRecarga"), "ValorRecargaID", id(r, "valorRecargaID")), "Valor de recarga não encontrado.");
        long tipoID = id(r, "tipoPagamentoAcertoID");
        JsonObject tipo = buscar(array(r.state, "TipoPagamentoAcerto"), "TipoPagamentoAcertoID", tipoID);
        if (tipo == null || !tipo.get("Ativo").getAsBoolean()) throw new ApiError(400, "Forma de pagamento indisponível para recarga.");
        long tipoDoValor = valor.get("TipoPagamentoAcertoID").getAsLong();
        if (tipoDoValor != 0 && tipoDoValor != tipoID) throw new ApiError(400, "Este valor de recarga não vale para esta forma de pagamento.");
        double credito = valor.get("ValorCredito").getAsDouble(), desconto = valor.get("Desconto").getAsDouble();
        double pagar = Math.max(0, credito - (valor.get("TipoDesconto").getAsInt() == 2 ? desconto : credito / 100 * desconto));
        pagar = Math.round(pagar * 100) / 100.0;
        JsonObject pagamento = new JsonObject();
        pagamento.addProperty("ClienteID", clienteID);
        pagamento.addProperty("TipoPagamentoAcertoID", tipoID);
        pagamento.addProperty("ValorRecargaID", valor.get("ValorRecargaID").getAsLong());
        pagamento.addProperty("ValorCredito", credito);
        pagamento.addProperty("ValorPagar", pagar);
        pagamento.addProperty("DataHora", RideEndpoints.agora());
        pagamento.addProperty("Pago", false);
        JsonObject answer;
        if (tipoID == ACERTO_PIX) {
            JsonObject pix = RideEndpoints.novoPix(r.state, clienteID, pagar, MOTIVO_PIX_RECARGA);
            pagamento.addProperty("PixID", pix.get("PixID").getAsLong());
            answer = resposta("Pix", pix.deepCopy());
        } else {
            JsonObject cartao = buscar(array(r.state, "Cartao"), "CartaoID", id(r, "cartaoID"));
            if (cartao == null || cartao.get("ClienteID").getAsLong() != clienteID || !"C".equals(cartao.get("TipoCartao").getAsString())
                    || !cartao.get("Aprovado").getAsBoolean()) throw new ApiError(400, "Escolha um cartão de crédito aprovado.");
            if (!cartao.get("Token").getAsBoolean()) {
                JsonObject obj = new JsonObject();
                JsonObject c = cartao.deepCopy();
                c.remove("ClienteID");
                c.remove("Token");
                obj.add("Cartao", c);
                obj.addProperty("FilialID", 1);
                throw new ApiError(400, "Confirme os dados do cartão para usá-lo nesta cidade.", obj);
            }
            pagamento.addProperty("CartaoID", cartao.get("CartaoID").getAsLong());
            answer = new JsonObject();
            answer.addProperty("mensagem", "Recarga solicitada. O crédito entra no seu saldo assim que o pagamento for aprovado.");
        }
        pagamento.addProperty("PagamentoAcertoID", RideEndpoints.novoId(r.state, "PagamentoAcerto"));
        array(r.state, "PagamentoAcerto").add(pagamento);
        return answer;
    }

    /** The client's statement between two days (inclusive), newest first, a page of qtdRetorno before ultimoID (0: the first). */
    private static JsonElement saldoHistorico(Request r) {
        long clienteID = cliente(r, "clienteID").get("ClienteID").getAsLong();
        LocalDate inicio, fim;
        try {
            inicio = LocalDate.parse(r.param("dataInicio"));
            fim = LocalDate.parse(r.param("dataFim"));
        } catch (RuntimeException e) {
            throw new ApiError(400, "Período inválido.");
        }
        long ultimoID = id(r, "ultimoID"), qtd = id(r, "qtdRetorno");
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : array(r.state, "SaldoHistorico")) {
            JsonObject h = e.getAsJsonObject();
            LocalDate dia = LocalDateTime.parse(h.get("DataHora").getAsString(), DATA).toLocalDate();
            long hID = h.get("SaldoHistoricoID").getAsLong();
            if (h.get("ClienteID").getAsLong() == clienteID && !dia.isBefore(inicio) && !dia.isAfter(fim) && (ultimoID == 0 || hID < ultimoID)) {
                JsonObject item = h.deepCopy();
                item.remove("ClienteID");
                lista.add(item);
            }
        }
        lista.sort((a, b) -> Long.compare(b.get("SaldoHistoricoID").getAsLong(), a.get("SaldoHistoricoID").getAsLong()));
        JsonArray pagina = new JsonArray();
        lista.stream().limit(qtd > 0 ? qtd : Long.MAX_VALUE).forEach(pagina::add);
        return resposta("SaldoHistorico", pagina);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject cliente(Request r, String parametro) {
        return StartEndpoints.cliente(r.state, String.valueOf(id(r, parametro)));
    }

    private static void on(StandInServer server, String method, String path, StandInServer.Handler handler) {
        server.on(method, path, request -> {
            synchronized (request.state) {
                return handler.handle(request);
            }
        });
    }
}
