/*
 * Answers the app's ride calls from one JSON tree, the State's root, where seed arrays and stored
 * requests live side by side and missing arrays are created empty on first use. Every handler
 * registered through on, and every public driver or Pix method, holds the lock on that State for
 * its whole run. A stored request moves from one status to the next only through status, which
 * also rewrites its StatusSolicitacaoDesc from the STATUS table. The driver methods check the
 * status they expect first and throw IllegalStateException when it differs. New ids come from a
 * per-name counter under "Sequencias", so the first id of each name is 1001.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Rides, their Pix charge, coupons, ads and what the payment picker of a ride asks, answered from the seed (ServicoItem, Prestador, TipoVeiculo, FormaPagamento, Cartao,
 * TipoPagamento, Promocao, Anuncio) and the requests stored in "Solicitacoes". Drivers and the Pix processor are not
 * part of the app: their side is the public static methods below (aceitar, iniciarViagem, finalizar, pagarPix...).
 * A shared trip link (google_url_shared_map) opens paginaViagem.
 */
public final class RideEndpoints {

    /** Pix: prepaid, so SolicitacaoAndamentoDetalheActivity offers no change of route for it */
    static final int TIPO_PAGAMENTO_PIX = 40;
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] TELAS = {"Principal", "Avaliacao", "FinalizarViagem", "FormaPagamento", "Solicitando"};
    /** radius (m) of the nearby drivers */
    private static final double RAIO_PRESTADORES = 10000;

    static void register(StandInServer server) {
        on(server, "GET", "Anuncio", RideEndpoints::anuncios);
        on(server, "POST", "Anuncio/IncrementarVisualizacao", r -> contarAnuncio(r, "Visualizacoes"));
        on(server, "POST", "Anuncio/IncrementarClique", r -> contarAnuncio(r, "Cliques"));
        on(server, "GET", "Cliente/FormaPagamentoPrestador", r -> resposta("FormaPagamento",
                formasPagamento(r.state, id(r, "clienteID"), Boolean.parseBoolean(r.param("pix")), id(r, "tipoSolicitacao"))));
        on(server, "GET", "TipoPagamento/PagamentoPorServico", r -> resposta("TipoPagamento",
                buscar(array(r.state, "TipoPagamento"), "TipoPagamentoID", id(r, "tipoPagamentoID"))));
        on(server, "GET", "Pix", r -> resposta("Pix", existente(buscar(array(r.state, "Pix"), "PixID", id(r, "id")), "Pix não encontrado.")));
        on(server, "GET", "Promocao/ListarCupons", RideEndpoints::listarCupons);
        on(server, "GET", "Promocao/ValidarCupom", RideEndpoints::validarCupom);
        on(server, "GET", "Promocao/Count", r -> resposta("CountPromocao", new com.google.gson.JsonPrimitive(
                cuponsListados(r.state, id(r, "clienteID"), 0).size())));
        on(server, "GET", "Cliente/UltimaFormaPagamento", RideEndpoints::ultimaFormaPagamento);
        on(server, "GET", "Cliente/SolicitacaoMapa", RideEndpoints::solicitacaoMapa);
        on(server, "GET", "Cliente/ObjAvaliacoesPendentes", RideEndpoints::avaliacoesPendentes);
        on(server, "GET", "Prestador/PrestadoresProximos", RideEndpoints::prestadoresProximos);
        on(server, "GET", "TipoVeiculo", r -> resposta("TipoVeiculo", array(r.state, "TipoVeiculo")));
        on(server, "POST", "ServicoItem/CalcularValores", RideEndpoints::calcularValores);
        on(server, "POST", "Solicitacao/CriarSolicitacao", RideEndpoints::criarSolicitacao);
        on(server, "GET", "Cliente/Solicitacoes", RideEndpoints::solicitacoes);
        on(server, "POST", "Solicitacao/CancelarSolicitacao", RideEndpoints::cancelar);
        on(server, "POST", "Solicitacao/ContadorAtualizarRota", r -> {
            JsonObject s = existente(solicitacao(r.state, id(r, "solicitacaoID")), "Solicitação não encontrada.");
            s.addProperty("ContadorAtualizarRota", inteiro(s, "ContadorAtualizarRota") + 1);
            return new JsonObject();
        });
        on(server, "GET", "GeoLocalizacao/LocalizacaoPrestador", r -> {
            JsonObject p = prestador(r.state, id(r, "prestadorID"));
            JsonObject geo = new JsonObject();
            geo.addProperty("Latitude", p.get("Latitude").getAsDouble());
            geo.addProperty("Longitude", p.get("Longitude").getAsDouble());
            return resposta("GeoLocalizacao", geo);
        });
        on(server, "GET", "Prestador/PrestadorViagem", r -> resposta("PrestadorVeiculo", id(r, "prestadorID") == 0 ? null
                : semCampos(prestador(r.state, id(r, "prestadorID")), "Online")));
        on(server, "POST", "Solicitacao/AlterarTrajeto", RideEndpoints::alterarTrajeto);
        on(server, "GET", "Destino/EndHistoricoPlacesDevBase", r -> historico(r, false));
        on(server, "GET", "Solicitacao/EndHistoricoPlacesDevBase", r -> historico(r, true));
        on(server, "POST", "PlacesDevBase/Incrementa", r -> {
            JsonObject p = existente(buscar(array(r.state, "PlacesDevBase"), "PlacesDevBaseID", id(r, "placesDevBaseID")), "Local não encontrado.");
            p.addProperty("Usos", inteiro(p, "Usos") + 1);
            return new JsonObject();
        });
        on(server, "POST", "PlacesDevBase/Insere", RideEndpoints::inserirPlaces);
    }

    // ---------------------------------------------------------------- the driver's and the Pix processor's side

    /** A driver takes a request that is looking for one (status 1 → 2). */
    public static void aceitar(State state, long solicitacaoID, long prestadorID) {
        synchronized (state) {
            JsonObject s = objSolicitacao(state, solicitacaoID, 1);
            prestador(state, prestadorID);
            s.addProperty("PrestadorID", prestadorID);
            status(state, solicitacaoID, 2);
        }
    }

    /** The driver's app sends its position. */
    public static void moverPrestador(State state, long prestadorID, double latitude, double longitude) {
        synchronized (state) {
            JsonObject p = prestador(state, prestadorID);
            p.addProperty("Latitude", String.valueOf(latitude));
            p.addProperty("Longitude", String.valueOf(longitude));
        }
    }

    /** The passenger is on board (status 2 → 3). */
    public static void iniciarViagem(State state, long solicitacaoID) {
        synchronized (state) {
            JsonObject s = objSolicitacao(state, solicitacaoID, 2);
            s.addProperty("DataHoraColeta", agora());
            moverPrestador(state, s.get("PrestadorID").getAsLong(), s.get("OrigemLat").getAsDouble(), s.get("OrigemLon").getAsDouble());
            status(state, solicitacaoID, 3);
        }
    }

    /** The ride ends at its last stop (status 3 → 4); it is then waiting for the client's rating. */
    public static void finalizar(State state, long solicitacaoID) {
        synchronized (state) {
            JsonObject s = objSolicitacao(state, solicitacaoID, 3);
            JsonObject ultimo = null;
            for (JsonElement d : solicitacao(state, solicitacaoID).getAsJsonArray("lstDestino")) {
                d.getAsJsonObject().addProperty("Chegou", true);
                d.getAsJsonObject().addProperty("DataHoraChegada", agora());
                ultimo = d.getAsJsonObject();
            }
            if (ultimo != null) moverPrestador(state, s.get("PrestadorID").getAsLong(), ultimo.get("Lat").getAsDouble(), ultimo.get("Lon").getAsDouble());
            s.addProperty("DataHoraFim", agora());
            status(state, solicitacaoID, 4);
        }
    }

    /** The bank confirms a Pix charge; a request waiting for it starts looking for a driver. */
    public static void pagarPix(State state, long pixID) {
        synchronized (state) {
            JsonObject pix = existente(buscar(array(state, "Pix"), "PixID", pixID), "Pix não encontrado.");
            pix.addProperty("StatusPix", 2);
            pix.addProperty("DataHoraPagamento", agora());
            for (JsonElement e : array(state, "Solicitacoes")) {
                JsonObject sc = e.getAsJsonObject();
                if (sc.get("objPix").isJsonObject() && sc.getAsJsonObject("objPix").get("PixID").getAsLong() == pixID) {
                    sc.add("objPix", pix.deepCopy());
                    if (sc.getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsLong() == 12)
                        status(state, sc.getAsJsonObject("objSolicitacao").get("SolicitacaoID").getAsLong(), 1);
                }
            }
        }
    }

    /** The page of a shared trip (google_url_shared_map + the request id as CryptoSecurity.encrypt gives it), in plain text. */
    static String paginaViagem(StandInServer server, String rawQuery) {
        synchronized (server.state()) {
            JsonObject sc = null;
            for (String par : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                if (!par.startsWith("id=")) continue;
                try {
                    sc = solicitacao(server.state(), Long.parseLong(server.appCrypto.decrypt(
                            java.net.URLDecoder.decode(par.substring(3), java.nio.charset.StandardCharsets.UTF_8))));
                } catch (ApiError | NumberFormatException e) {
                    sc = null;
                }
            }
            if (sc == null) return "Viagem não encontrada.";
            JsonObject s = sc.getAsJsonObject("objSolicitacao");
            StringBuilder pagina = new StringBuilder("Viagem " + s.get("SolicitacaoID") + ": " + sc.get("StatusSolicitacaoDesc").getAsString()
                    + "\nOrigem: " + PlacesEndpoints.texto(s, "OrigemEndereco"));
            for (JsonElement d : sc.getAsJsonArray("lstDestino"))
                pagina.append("\nDestino: ").append(PlacesEndpoints.texto(d.getAsJsonObject(), "DestinoEndereco"));
            JsonObject p = buscar(array(server.state(), "Prestador"), "PrestadorID", campo(s, "PrestadorID"));
            if (p != null && isAberta(s))
                pagina.append("\nMotorista: ").append(p.get("PrestadorNome").getAsString()).append(", ").append(p.get("Marca").getAsString())
                        .append(" ").append(p.get("Modelo").getAsString()).append(" ").append(p.get("Placa").getAsString())
                        .append("\nPosição: ").append(p.get("Latitude").getAsString()).append(", ").append(p.get("Longitude").getAsString());
            return pagina.toString();
        }
    }

    /** A stored request (SolicitacaoCliente as the app reads it), null when there is none. */
    public static JsonObject solicitacao(State state, long solicitacaoID) {
        for (JsonElement e : array(state, "Solicitacoes")) {
            if (e.getAsJsonObject().getAsJsonObject("objSolicitacao").get("SolicitacaoID").getAsLong() == solicitacaoID)
                return e.getAsJsonObject();
        }
        return null;
    }

    /** A new Pix charge, waiting for its payment. */
    static JsonObject novoPix(State state, long clienteID, double valor, int motivo) {
        long pixID = novoId(state, "Pix");
        JsonObject pix = new JsonObject();
        pix.addProperty("PixID", pixID);
        pix.addProperty("ClienteID", clienteID);
        pix.addProperty("Valor", valor);
        pix.addProperty("DataHoraCriacao", agora());
        pix.addProperty("DataHoraVencimento", LocalDateTime.now().plusMinutes(30).format(DATA));
        pix.addProperty("MotivoPix", motivo);
        pix.addProperty("StatusPix", 1);
        pix.addProperty("QRCode", String.format(java.util.Locale.ROOT,
                "00020126430014br.gov.bcb.pix0121pix@standin.cluber.br0208STANDIN%06d5303986540%.2f5802BR6009SAO PAULO", pixID, valor));
        pix.addProperty("TransactionID", "STANDIN" + pixID);
        array(state, "Pix").add(pix);
        return pix;
    }

    // ---------------------------------------------------------------- ads

    private static JsonElement anuncios(Request r) {
        JsonObject model = new JsonObject();
        for (int i = 0; i < TELAS.length; i++) {
            JsonArray rodape = new JsonArray(), tela = new JsonArray();
            for (JsonElement e : array(r.state, "Anuncio")) {
                JsonObject anuncio = e.getAsJsonObject();
                if (!anuncio.getAsJsonArray("Telas").contains(new com.google.gson.JsonPrimitive(TELAS[i]))) continue;
                (anuncio.get("TelaCheia").getAsBoolean() ? tela : rodape).add(semCampos(anuncio, "Telas", "TelaCheia", "Visualizacoes", "Cliques"));
            }
            if (rodape.size() + tela.size() == 0) continue;
            JsonObject lista = new JsonObject();
            lista.addProperty("TelaID", i + 1);
            lista.add("ListaRodape", rodape);
            lista.add("ListaTela", tela);
            model.add("Anuncios" + TELAS[i], lista);
        }
        return resposta("ModelAnuncios", model);
    }

    private static JsonElement contarAnuncio(Request r, String contador) {
        JsonObject anuncio = existente(buscar(array(r.state, "Anuncio"), "AnuncioID", id(r, "anuncioID")), "Anúncio não encontrado.");
        anuncio.addProperty(contador, inteiro(anuncio, contador) + 1);
        return new JsonObject();
    }

    // ---------------------------------------------------------------- payments and coupons of a ride

    /** The payment methods of a client for a type of request: those below and, for a delivery (4), the seed's "FormaPagamentoEntrega". */
    static JsonArray formasPagamento(State state, long clienteID, boolean pix, long tipoSolicitacao) {
        JsonArray formas = formasPagamento(state, clienteID, pix);
        if (tipoSolicitacao == 4) array(state, "FormaPagamentoEntrega").forEach(e -> formas.add(e.deepCopy()));
        return formas;
    }

    /** The payment methods of a client: the seed's general ones (Pix only when asked) and the client's cards. */
    static JsonArray formasPagamento(State state, long clienteID, boolean pix) {
        JsonArray formas = new JsonArray();
        for (JsonElement e : array(state, "FormaPagamento")) {
            if (pix || e.getAsJsonObject().get("TipoPagamentoID").getAsInt() != TIPO_PAGAMENTO_PIX) formas.add(e.deepCopy());
        }
        for (JsonElement e : array(state, "Cartao")) {
            JsonObject cartao = e.getAsJsonObject();
            if (cartao.get("ClienteID").getAsLong() != clienteID) continue;
            JsonObject forma = new JsonObject();
            boolean credito = "C".equals(cartao.get("TipoCartao").getAsString());
            forma.addProperty("TipoPagamentoID", credito ? 1 : 3);
            forma.addProperty("TipoPagamentoDesc", credito ? "Cartão de crédito" : "Cartão de débito");
            forma.addProperty("Ativo", true);
            forma.addProperty("PossePagamento", 3);
            forma.add("objCartao", semCampos(cartao, "ClienteID", "Token"));
            formas.add(forma);
        }
        return formas;
    }

    private static JsonElement ultimaFormaPagamento(Request r) {
        long clienteID = id(r, "clienteID");
        JsonArray formas = formasPagamento(r.state, clienteID, Boolean.parseBoolean(r.param("pix")), id(r, "tipoSolicitacao"));
        JsonObject escolhida = formas.size() == 0 ? null : formas.get(0).getAsJsonObject();
        for (JsonElement e : array(r.state, "Solicitacoes")) {
            JsonObject sc = e.getAsJsonObject();
            if (sc.getAsJsonObject("objSolicitacao").get("ClienteID").getAsLong() != clienteID) continue;
            for (JsonElement forma : formas) {
                if (mesmaForma(forma.getAsJsonObject(), sc.getAsJsonObject("objFormaPagamento"))) escolhida = forma.getAsJsonObject();
            }
        }
        return resposta("FormaPagamento", escolhida);
    }

    private static boolean mesmaForma(JsonObject a, JsonObject b) {
        return a.get("TipoPagamentoID").getAsLong() == b.get("TipoPagamentoID").getAsLong() && cartaoID(a) == cartaoID(b);
    }

    private static long cartaoID(JsonObject forma) {
        return forma.has("objCartao") ? forma.getAsJsonObject("objCartao").get("CartaoID").getAsLong() : 0;
    }

    /** The coupons shown in the app, for a payment type (0 = any). */
    private static JsonArray cuponsListados(State state, long clienteID, long tipoPagamentoID) {
        JsonArray cupons = new JsonArray();
        for (JsonElement e : array(state, "Promocao")) {
            JsonObject promocao = e.getAsJsonObject();
            long tipo = promocao.get("TipoPagamentoID").getAsLong();
            if (promocao.get("ListarNoApp").getAsBoolean() && (tipo == 0 || tipoPagamentoID == 0 || tipo == tipoPagamentoID)
                    && recusaCupom(state, promocao, clienteID, tipoPagamentoID) == null) cupons.add(promocao);
        }
        return cupons;
    }

    private static JsonElement listarCupons(Request r) {
        return resposta("Promocao", cuponsListados(r.state, id(r, "clienteID"), id(r, "tipoPagamentoID")));
    }

    private static JsonElement validarCupom(Request r) {
        String cupom = r.param("cupom") == null ? "" : r.param("cupom").trim();
        JsonObject promocao = null;
        for (JsonElement e : array(r.state, "Promocao")) {
            if (e.getAsJsonObject().get("Cupom").getAsString().equalsIgnoreCase(cupom)) promocao = e.getAsJsonObject();
        }
        String recusa = promocao == null ? "Cupom inválido." : recusaCupom(r.state, promocao, id(r, "clienteID"), id(r, "tipoPagamentoID"));
        JsonObject answer = new JsonObject();
        if (recusa != null) answer.addProperty("msg", recusa);
        else answer.add("Promocao", promocao);
        return answer;
    }

    /** Why a coupon can't be used (expired, other payment, already used once), null when it can. */
    private static String recusaCupom(State state, JsonObject promocao, long clienteID, long tipoPagamentoID) {
        if (promocao.has("DataValidade") && LocalDateTime.parse(promocao.get("DataValidade").getAsString()).isBefore(LocalDateTime.now()))
            return "Cupom expirado.";
        long tipo = promocao.get("TipoPagamentoID").getAsLong();
        if (tipo != 0 && tipoPagamentoID != 0 && tipo != tipoPagamentoID)
            return "Cupom válido somente para pagamento com " + promocao.get("TipoPagamentoDesc").getAsString() + ".";
        if (!promocao.get("ReutilizacaoPorPessoa").getAsBoolean()) {
            for (JsonElement e : array(state, "Solicitacoes")) {
                JsonObject s = e.getAsJsonObject().getAsJsonObject("objSolicitacao");
                if (s.get("ClienteID").getAsLong() == clienteID && campo(s, "PromocaoID") == promocao.get("PromocaoID").getAsLong()
                        && !isCancelada(s)) return "Você já utilizou este cupom.";
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the map

    private static JsonElement prestadoresProximos(Request r) {
        double lat = PlacesEndpoints.numero(r.param("latitude")), lng = PlacesEndpoints.numero(r.param("longitude"));
        JsonArray proximos = new JsonArray();
        for (JsonElement e : array(r.state, "Prestador")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("Online").getAsBoolean() && !emViagem(r.state, p.get("PrestadorID").getAsLong())
                    && PlacesEndpoints.distancia(lat, lng, p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble()) <= RAIO_PRESTADORES)
                proximos.add(semCampos(p, "Online"));
        }
        return resposta("PrestadorProximo", proximos);
    }

    private static boolean emViagem(State state, long prestadorID) {
        for (JsonElement e : array(state, "Solicitacoes")) {
            JsonObject s = e.getAsJsonObject().getAsJsonObject("objSolicitacao");
            long status = s.get("StatusSolicitacaoID").getAsLong();
            if (campo(s, "PrestadorID") == prestadorID && (status == 2 || status == 3)) return true;
        }
        return false;
    }

    /** The request the map follows: the one it names, else the client's latest open one. */
    private static JsonElement solicitacaoMapa(Request r) {
        long clienteID = id(r, "clienteID");
        JsonObject sc = solicitacao(r.state, id(r, "solicitacaoID"));
        if (sc == null || sc.getAsJsonObject("objSolicitacao").get("ClienteID").getAsLong() != clienteID) {
            sc = null;
            for (JsonElement e : array(r.state, "Solicitacoes")) {
                JsonObject s = e.getAsJsonObject().getAsJsonObject("objSolicitacao");
                if (s.get("ClienteID").getAsLong() == clienteID && campo(s, "TipoSolicitacaoID") == 1 && isAberta(s))
                    sc = e.getAsJsonObject();
            }
        }
        JsonArray lista = new JsonArray();
        if (sc != null) lista.add(sc);
        return resposta("SolicitacaoCliente", lista);
    }

    private static JsonElement avaliacoesPendentes(Request r) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : array(r.state, "Solicitacoes")) {
            JsonObject s = e.getAsJsonObject().getAsJsonObject("objSolicitacao");
            if (s.get("ClienteID").getAsLong() == id(r, "clienteID") && s.get("StatusSolicitacaoID").getAsLong() == 4
                    && e.getAsJsonObject().get("objAvaliacao").isJsonNull()) {
                JsonObject item = new JsonObject();
                item.addProperty("SolicitacaoID", s.get("SolicitacaoID").getAsLong());
                ids.add(item);
            }
        }
        return resposta("SolicitacaoIDs", ids);
    }

    // ---------------------------------------------------------------- prices and requests

    /** The price of each service (seed "ServicoItem") for the route's distance (km), time (min) and stops; kept as a simulation. */
    private static JsonElement calcularValores(Request r) {
        double km = PlacesEndpoints.numero(r.param("distancia")), minutos = PlacesEndpoints.numero(r.param("tempo"));
        int paradas = Math.max(0, (int) id(r, "quantidadeDestinos") - 1);
        long servicoItemID = id(r, "servicoItemID");
        JsonArray itens = new JsonArray();
        for (JsonElement e : array(r.state, "ServicoItem")) {
            JsonObject servico = e.getAsJsonObject();
            if (servicoItemID > 0 && servico.get("ServicoItemID").getAsLong() != servicoItemID) continue;
            JsonObject tarifa = servico.getAsJsonObject("Tarifa");
            JsonObject item = semCampos(servico, "Tarifa");
            double distancia = dinheiro(km * tarifa.get("ValorKm").getAsDouble());
            double tempo = dinheiro(minutos * tarifa.get("ValorMinuto").getAsDouble());
            double parada = dinheiro(paradas * tarifa.get("ValorParada").getAsDouble());
            double fator = tarifa.get("FatorTabelaDinamica").getAsDouble();
            double bruto = servico.get("TaxaFixa").getAsDouble() + distancia + tempo + parada;
            item.addProperty("ValorDistancia", distancia);
            item.addProperty("ValorTempo", tempo);
            item.addProperty("ValorParadaAdicional", parada);
            item.addProperty("FatorTabelaDinamica", fator);
            item.addProperty("SaldoPendente", 0);
            item.addProperty("Valor", Math.max(dinheiro(bruto * fator), servico.get("ValorMinimo").getAsDouble()));
            itens.add(item);
        }
        JsonObject calculo = new JsonObject();
        calculo.addProperty("SimulacaoID", novoId(r.state, "Simulacao"));
        calculo.add("lstCalculoServicoItem", itens);
        JsonObject simulacao = calculo.deepCopy();
        simulacao.addProperty("ClienteID", id(r, "clienteID"));
        array(r.state, "Simulacoes").add(simulacao);
        return resposta("CalculoServicoItem", calculo);
    }

    /**
     * A ride (tipoSolicitacao 1; returns and sales are handed on), priced by the server from its simulation and coupon: it looks for a driver (status 1),
     * or waits for its Pix charge (status 12). A card without the branch's token is answered with the card to complete.
     */
    private static JsonElement criarSolicitacao(Request r) {
        JsonObject body = r.body;
        if (body.has("SolicitacaoID_Vinculada")) return ReturnsEndpoints.criar(r);
        if (body.has("Observacao")) return SalesEndpoints.criar(r);
        if (!body.has("SimulacaoID")) throw new ApiError(400, "Solicitação sem simulação de preço.");
        long clienteID = id(r, "ClienteID");
        JsonObject simulacao = existente(buscar(array(r.state, "Simulacoes"), "SimulacaoID", id(r, "SimulacaoID")),
                "Simulação de preço não encontrada. Consulte os valores novamente.");
        if (simulacao.get("ClienteID").getAsLong() != clienteID) throw new ApiError(400, "Simulação de preço de outro cliente.");
        JsonObject item = existente(buscar(simulacao.getAsJsonArray("lstCalculoServicoItem"), "ServicoItemID",
                body.getAsJsonObject("objCalculoServicoItem").get("ServicoItemID").getAsLong()), "Serviço indisponível.");
        long tipoPagamentoID = id(r, "TipoPagamentoID");
        JsonArray lstDestino = body.getAsJsonArray("lstDestino");
        JsonObject forma = formaEscolhida(r, formasPagamento(r.state, clienteID, lstDestino.size() > 0));
        double valorTotal = valorComCupom(r, clienteID, item);
        JsonObject s = novaSolicitacao(r.state, 1, clienteID, 0, item);
        long solicitacaoID = s.get("SolicitacaoID").getAsLong();
        for (String campo : new String[]{"OrigemEndereco", "OrigemLat", "OrigemLon", "OrigemCEP", "OrigemPlaceID", "CidadeDesc", "EstadoSigla"})
            s.addProperty(campo, r.param(campo));
        s.addProperty("MapsApiID", id(r, "MapsApiID"));
        s.addProperty("DistanciaEstimada", PlacesEndpoints.numero(r.param("DistanciaEstimada")));
        s.addProperty("TempoEstimado", PlacesEndpoints.numero(r.param("TempoEstimado")));
        s.addProperty("SimulacaoID", simulacao.get("SimulacaoID").getAsLong());
        s.addProperty("PromocaoID", id(r, "PromocaoID"));
        JsonObject sc = guardar(r.state, s, destinos(r.state, solicitacaoID, lstDestino, new JsonArray()), forma,
                tipoPagamentoID == TIPO_PAGAMENTO_PIX ? novoPix(r.state, clienteID, valorTotal, 1).deepCopy() : JsonNull.INSTANCE, item, valorTotal);
        status(r.state, solicitacaoID, tipoPagamentoID == TIPO_PAGAMENTO_PIX ? 12 : 1);
        return resposta("SolicitacaoCliente", sc);
    }

    /** A new request of a client for the priced item (status 1, no change yet): the fields that rides, returns and sales share. */
    static JsonObject novaSolicitacao(State state, int tipoSolicitacao, long clienteID, long prestadorID, JsonObject item) {
        JsonObject s = new JsonObject();
        s.addProperty("SolicitacaoID", novoId(state, "Solicitacao"));
        s.addProperty("TipoSolicitacaoID", tipoSolicitacao);
        s.addProperty("ClienteID", clienteID);
        s.addProperty("StatusSolicitacaoID", 1);
        s.addProperty("PrestadorID", prestadorID);
        s.addProperty("ServicoItemID", item.get("ServicoItemID").getAsLong());
        s.addProperty("SimulacaoID", 0);
        s.addProperty("PromocaoID", 0);
        s.addProperty("Valor", item.get("Valor").getAsDouble());
        s.addProperty("DataHoraCriacao", agora());
        s.addProperty("PrestadorAlterado", 0);
        s.addProperty("TrajetoAlterado", 0);
        s.addProperty("PrestadorChegouOrigem", false);
        return s;
    }

    /** Stores the request s (SolicitacaoCliente as the app reads it) with its stops, payment, Pix, item and total to pay. */
    static JsonObject guardar(State state, JsonObject s, JsonArray lstDestino, JsonObject forma, JsonElement pix, JsonObject item, double valorTotal) {
        JsonObject sc = new JsonObject();
        sc.add("objSolicitacao", s);
        sc.add("lstDestino", lstDestino);
        sc.add("objFormaPagamento", forma);
        sc.add("objAvaliacao", JsonNull.INSTANCE);
        sc.add("objPix", pix);
        sc.addProperty("ServicoNome", item.get("ServicoNome").getAsString());
        sc.add("objCalculoServicoItem", item.deepCopy());
        sc.addProperty("ValorDesconto", dinheiro(item.get("Valor").getAsDouble() - valorTotal));
        sc.addProperty("ValorTotal", valorTotal);
        sc.addProperty("ValorTaxaCancelamento", 0);
        sc.addProperty("PrestadorOutraViagem", false);
        array(state, "Solicitacoes").add(sc);
        return sc;
    }

    /** The method among formas of the request's TipoPagamentoID and CartaoID; a card without the branch's token comes back to be completed. */
    static JsonObject formaEscolhida(Request r, JsonArray formas) {
        long tipoPagamentoID = id(r, "TipoPagamentoID"), cartaoID = id(r, "CartaoID");
        JsonObject forma = null;
        for (JsonElement e : formas) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("TipoPagamentoID").getAsLong() == tipoPagamentoID && cartaoID(f) == cartaoID) forma = f;
        }
        if (forma == null) throw new ApiError(400, "Forma de pagamento inválida.");
        JsonObject cartao = buscar(array(r.state, "Cartao"), "CartaoID", cartaoID);
        if (cartao != null && !cartao.get("Token").getAsBoolean()) {
            JsonObject obj = new JsonObject();
            obj.add("Cartao", semCampos(cartao, "ClienteID", "Token"));
            obj.addProperty("FilialID", 1);
            throw new ApiError(400, "Confirme os dados do cartão para usá-lo nesta cidade.", obj);
        }
        return forma;
    }

    /** The item's value with the request's coupon (PromocaoID), refused when the coupon can't be used. */
    static double valorComCupom(Request r, long clienteID, JsonObject item) {
        long promocaoID = id(r, "PromocaoID");
        if (promocaoID <= 0) return item.get("Valor").getAsDouble();
        JsonObject promocao = existente(buscar(array(r.state, "Promocao"), "PromocaoID", promocaoID), "Cupom inválido.");
        String recusa = recusaCupom(r.state, promocao, clienteID, id(r, "TipoPagamentoID"));
        if (recusa != null) throw new ApiError(400, recusa);
        return comDesconto(promocao, item);
    }

    /** Promocao.getValorComDesconto: percent (or a fixed amount, type 2) off, raised to the minimum unless told not to. */
    private static double comDesconto(JsonObject promocao, JsonObject item) {
        double valor = item.get("Valor").getAsDouble(), desconto = promocao.get("Desconto").getAsDouble();
        double com = Math.max(0, valor - (promocao.get("TipoDesconto").getAsInt() == 2 ? desconto : valor / 100 * desconto));
        if (!promocao.get("IgnorarTarifaMinima").getAsBoolean()) com = Math.max(com, item.get("ValorMinimo").getAsDouble());
        return dinheiro(com);
    }

    /** The stops sent (Destino[]) as stored: the existing ones by DestinoID, new ones numbered; kept in their Sequencia order. */
    static JsonArray destinos(State state, long solicitacaoID, JsonArray enviados, JsonArray atuais) {
        JsonArray lista = atuais.deepCopy();
        for (JsonElement e : enviados) {
            JsonObject enviado = e.getAsJsonObject();
            JsonObject destino = buscar(lista, "DestinoID", enviado.has("DestinoID") ? enviado.get("DestinoID").getAsLong() : 0);
            if (destino == null) {
                destino = new JsonObject();
                destino.addProperty("DestinoID", novoId(state, "Destino"));
                destino.addProperty("SolicitacaoID", solicitacaoID);
                destino.addProperty("Chegou", false);
                destino.addProperty("DestinoRetorno", false);
                lista.add(destino);
            }
            for (String campo : new String[]{"DestinoEndereco", "CidadeDesc", "EstadoSigla", "CEP", "Lat", "Lon", "PlaceID", "MapsApiID",
                    "Sequencia", "DistanciaEstimada", "TempoEstimado"}) {
                if (enviado.has(campo)) destino.add(campo, enviado.get(campo));
            }
        }
        java.util.List<JsonElement> ordem = new java.util.ArrayList<>();
        lista.forEach(ordem::add);
        ordem.sort(java.util.Comparator.comparingInt(d -> d.getAsJsonObject().get("Sequencia").getAsInt()));
        JsonArray ordenada = new JsonArray();
        ordem.forEach(ordenada::add);
        return ordenada;
    }

    /** The client's requests, newest first: one (solicitacaoID, whatever its status), or the open (A) or closed (H) ones. */
    private static JsonElement solicitacoes(Request r) {
        long clienteID = id(r, "clienteID"), solicitacaoID = id(r, "solicitacaoID"), tipo = id(r, "tipoSolicitacao");
        String acompOuHist = r.param("acompOuHist") == null ? "" : r.param("acompOuHist");
        JsonArray lista = new JsonArray();
        JsonArray todas = array(r.state, "Solicitacoes");
        for (int i = todas.size() - 1; i >= 0; i--) {
            JsonObject s = todas.get(i).getAsJsonObject().getAsJsonObject("objSolicitacao");
            if (s.get("ClienteID").getAsLong() != clienteID || (tipo > 0 && campo(s, "TipoSolicitacaoID") != tipo)
                    || (solicitacaoID > 0 && s.get("SolicitacaoID").getAsLong() != solicitacaoID)
                    || (solicitacaoID == 0 && ("A".equals(acompOuHist) && !isAberta(s) || "H".equals(acompOuHist) && isAberta(s)))) continue;
            lista.add(todas.get(i));
        }
        return resposta("SolicitacaoCliente", lista);
    }

    /**
     * The client cancels (tipo=C). From the searching screen (solicitando=true) a request that a driver already took is not
     * cancelled: the answer carries it and a message instead.
     */
    private static JsonElement cancelar(Request r) {
        long solicitacaoID = id(r, "solicitacaoID");
        JsonObject sc = existente(solicitacao(r.state, solicitacaoID), "Solicitação não encontrada.");
        long status = sc.getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsLong();
        if ("true".equals(r.param("solicitando")) && (status == 2 || status == 3)) {
            JsonObject atribuida = new JsonObject();
            atribuida.addProperty("Mensagem", "Um motorista já aceitou a sua solicitação.");
            atribuida.add("Objeto", sc);
            return resposta("SolicitacaoCliente", atribuida);
        }
        if (status != 1 && status != 2 && status != 12) throw new ApiError(400, "Esta solicitação não pode mais ser cancelada.");
        if (sc.get("objPix").isJsonObject() && sc.getAsJsonObject("objPix").get("StatusPix").getAsInt() == 1) {
            JsonObject pix = buscar(array(r.state, "Pix"), "PixID", sc.getAsJsonObject("objPix").get("PixID").getAsLong());
            pix.addProperty("StatusPix", 4);
            sc.add("objPix", pix.deepCopy());
        }
        status(r.state, solicitacaoID, 6);
        return new JsonObject();
    }

    /** A new route for a ride under way: lstDestino (changed and new stops), lstDelete (ids); the route counter goes up. */
    private static JsonElement alterarTrajeto(Request r) {
        long solicitacaoID = id(r, "solicitacaoID");
        JsonObject sc = existente(solicitacao(r.state, solicitacaoID), "Solicitação não encontrada.");
        JsonObject s = sc.getAsJsonObject("objSolicitacao");
        long status = s.get("StatusSolicitacaoID").getAsLong();
        if (status != 2 && status != 3) throw new ApiError(400, "O trajeto desta solicitação não pode mais ser alterado.");
        JsonArray atuais = new JsonArray();
        JsonArray apagar = r.body.has("lstDelete") ? r.body.getAsJsonArray("lstDelete") : new JsonArray();
        for (JsonElement d : sc.getAsJsonArray("lstDestino")) {
            if (!apagar.contains(new com.google.gson.JsonPrimitive(d.getAsJsonObject().get("DestinoID").getAsLong()))) atuais.add(d);
        }
        JsonArray lista = destinos(r.state, solicitacaoID, r.body.getAsJsonArray("lstDestino"), atuais);
        if (lista.size() == 0) throw new ApiError(400, "Informe ao menos um destino.");
        for (int i = 0; i < lista.size(); i++) lista.get(i).getAsJsonObject().addProperty("Sequencia", i + 1);
        sc.add("lstDestino", lista);
        s.addProperty("TrajetoAlterado", s.get("TrajetoAlterado").getAsInt() + 1);
        return resposta("SolicitacaoCliente", sc);
    }

    // ---------------------------------------------------------------- address history

    /** The client's last distinct origins or stops, newest first, as places (with their PlacesDevBaseID when stored). */
    private static JsonElement historico(Request r, boolean origem) {
        long clienteID = id(r, "clienteID"), quantidade = id(r, "quantidade");
        JsonArray lista = new JsonArray();
        java.util.Set<String> vistos = new java.util.HashSet<>();
        JsonArray todas = array(r.state, "Solicitacoes");
        for (int i = todas.size() - 1; i >= 0 && lista.size() < quantidade; i--) {
            JsonObject sc = todas.get(i).getAsJsonObject(), s = sc.getAsJsonObject("objSolicitacao");
            if (s.get("ClienteID").getAsLong() != clienteID) continue;
            JsonArray pontos = new JsonArray();
            if (origem) {
                JsonObject o = new JsonObject();
                for (String[] campo : new String[][]{{"OrigemEndereco", "DestinoEndereco"}, {"OrigemLat", "Lat"}, {"OrigemLon", "Lon"},
                        {"OrigemCEP", "CEP"}, {"OrigemPlaceID", "PlaceID"}, {"CidadeDesc", "CidadeDesc"}, {"EstadoSigla", "EstadoSigla"}, {"MapsApiID", "MapsApiID"}})
                    o.add(campo[1], s.get(campo[0]));
                pontos.add(o);
            } else {
                pontos = sc.getAsJsonArray("lstDestino");
            }
            for (JsonElement p : pontos) {
                JsonObject d = p.getAsJsonObject();
                String endereco = PlacesEndpoints.texto(d, "DestinoEndereco");
                if (lista.size() >= quantidade || !vistos.add(endereco)) continue;
                JsonObject places = new JsonObject();
                JsonObject guardado = buscarTexto(array(r.state, "PlacesDevBase"), "PlaceID", PlacesEndpoints.texto(d, "PlaceID"));
                places.addProperty("PlacesDevBaseID", guardado == null ? 0 : guardado.get("PlacesDevBaseID").getAsLong());
                places.add("MapsApiID", d.get("MapsApiID"));
                places.add("PlaceID", d.get("PlaceID"));
                places.addProperty("Logradouro", endereco);
                places.addProperty("Cidade", PlacesEndpoints.texto(d, "CidadeDesc"));
                places.addProperty("Estado", PlacesEndpoints.texto(d, "EstadoSigla"));
                places.addProperty("CEP", PlacesEndpoints.texto(d, "CEP"));
                places.addProperty("Latitude", PlacesEndpoints.numero(PlacesEndpoints.texto(d, "Lat")));
                places.addProperty("Longitude", PlacesEndpoints.numero(PlacesEndpoints.texto(d, "Lon")));
                places.addProperty("EnderecoCompleto", endereco);
                places.addProperty("EnderecoDescricao", endereco);
                lista.add(places);
            }
        }
        return resposta("PlacesDevBase", lista);
    }

    /** Stores the places geocoded by the app (PlacesDevBase[]) that aren't stored yet (same PlaceID). */
    private static JsonElement inserirPlaces(Request r) {
        JsonArray guardados = array(r.state, "PlacesDevBase");
        for (JsonElement e : r.body.getAsJsonArray("lstPlacesDevBase")) {
            JsonObject places = e.getAsJsonObject().deepCopy();
            String placeID = PlacesEndpoints.texto(places, "PlaceID");
            if (!placeID.isEmpty() && buscarTexto(guardados, "PlaceID", placeID) != null) continue;
            places.addProperty("PlacesDevBaseID", novoId(r.state, "PlacesDevBase"));
            places.addProperty("Usos", 0);
            guardados.add(places);
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------- helpers

    static void on(StandInServer server, String method, String path, StandInServer.Handler handler) {
        server.on(method, path, request -> {
            synchronized (request.state) {
                return handler.handle(request);
            }
        });
    }

    private static final String[] STATUS = {"", "Procurando motorista", "Motorista a caminho", "Em viagem", "Finalizada",
            "Cancelada pelo motorista", "Cancelada pelo cliente", "Sem motorista disponível", "Sem motorista disponível",
            "Cancelada pelo administrador", "Encerrada", "Pagamento em análise", "Aguardando pagamento Pix"};

    private static void status(State state, long solicitacaoID, int status) {
        JsonObject sc = solicitacao(state, solicitacaoID);
        sc.getAsJsonObject("objSolicitacao").addProperty("StatusSolicitacaoID", status);
        sc.addProperty("StatusSolicitacaoDesc", STATUS[status]);
    }

    private static JsonObject objSolicitacao(State state, long solicitacaoID, int statusEsperado) {
        JsonObject sc = existente(solicitacao(state, solicitacaoID), "Solicitação não encontrada.");
        JsonObject s = sc.getAsJsonObject("objSolicitacao");
        if (s.get("StatusSolicitacaoID").getAsInt() != statusEsperado)
            throw new IllegalStateException("solicitação " + solicitacaoID + " não está no status " + statusEsperado);
        return s;
    }

    private static boolean isAberta(JsonObject s) {
        long status = s.get("StatusSolicitacaoID").getAsLong();
        return status < 4 || status > 10;
    }

    private static boolean isCancelada(JsonObject s) {
        long status = s.get("StatusSolicitacaoID").getAsLong();
        return status >= 5 && status <= 9;
    }

    private static JsonObject prestador(State state, long prestadorID) {
        return existente(buscar(array(state, "Prestador"), "PrestadorID", prestadorID), "Motorista não encontrado.");
    }

    static JsonArray array(State state, String nome) {
        if (!state.root().has(nome)) state.root().add(nome, new JsonArray());
        return state.root().getAsJsonArray(nome);
    }

    static long novoId(State state, String nome) {
        if (!state.root().has("Sequencias")) state.root().add("Sequencias", new JsonObject());
        JsonObject sequencias = state.root().getAsJsonObject("Sequencias");
        long id = (sequencias.has(nome) ? sequencias.get(nome).getAsLong() : 1000) + 1;
        sequencias.addProperty(nome, id);
        return id;
    }

    static JsonObject buscar(JsonArray lista, String campo, long valor) {
        for (JsonElement e : lista) {
            JsonElement v = e.getAsJsonObject().get(campo);
            if (v != null && !v.isJsonNull() && v.getAsLong() == valor) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject buscarTexto(JsonArray lista, String campo, String valor) {
        for (JsonElement e : lista) {
            if (PlacesEndpoints.texto(e.getAsJsonObject(), campo).equals(valor)) return e.getAsJsonObject();
        }
        return null;
    }

    static <T> T existente(T valor, String mensagem) {
        if (valor == null) throw new ApiError(404, mensagem);
        return valor;
    }

    private static JsonObject semCampos(JsonObject objeto, String... campos) {
        JsonObject copia = objeto.deepCopy();
        for (String campo : campos) copia.remove(campo);
        return copia;
    }

    static JsonObject resposta(String nome, JsonElement valor) {
        JsonObject answer = new JsonObject();
        answer.add(nome, valor == null ? JsonNull.INSTANCE : valor);
        return answer;
    }

    /** A query or body value as a number (0 when absent or empty). */
    static long id(Request request, String nome) {
        String valor = request.param(nome);
        if (valor == null || valor.isEmpty()) return 0;
        try {
            return (long) Double.parseDouble(valor);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Parâmetro inválido: " + nome);
        }
    }

    /** A number of a request that other areas' requests may lack (0). */
    static long campo(JsonObject objeto, String nome) {
        JsonElement valor = objeto.get(nome);
        return valor == null || valor.isJsonNull() ? 0 : valor.getAsLong();
    }

    private static int inteiro(JsonObject objeto, String nome) {
        return objeto.has(nome) ? objeto.get(nome).getAsInt() : 0;
    }

    private static double dinheiro(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    static String agora() {
        return LocalDateTime.now().format(DATA);
    }

    /** A copy of a stored object to hand on in a push: its dates in the push's form, /Date(ms)/ of the wall-clock time taken as UTC. */
    static JsonObject paraPush(JsonObject objeto) {
        JsonObject copia = objeto.deepCopy();
        for (String nome : new java.util.ArrayList<>(copia.keySet())) {
            if (nome.startsWith("DataHora") && copia.get(nome).isJsonPrimitive()) copia.addProperty(nome,
                    "/Date(" + LocalDateTime.parse(copia.get(nome).getAsString(), DATA).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/");
        }
        return copia;
    }
}
