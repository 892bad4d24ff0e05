package standin;

import static standin.RideEndpoints.agora;
import static standin.RideEndpoints.array;
import static standin.RideEndpoints.buscar;
import static standin.RideEndpoints.existente;
import static standin.RideEndpoints.id;
import static standin.RideEndpoints.novoId;
import static standin.RideEndpoints.on;
import static standin.RideEndpoints.resposta;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Deliveries (with Cliente/DetalheEntrega) and what EntregaInsFragment asks
 * (AgrupamentoVeiculo, Solicitacao/RetomarSolicitacaoEntrega). A delivery being put together is kept in
 * "EntregasEmCriacao" until it is confirmed; it then joins RideEndpoints' "Solicitacoes" (tipo 4), where the lists of
 * the request lists find it. Stops are kept as Destino (as a ride's), their goods in "Mercadorias"; the answers join them as
 * DestinoMercadoria. Reference data: the seed's AgrupamentoVeiculo, CategoriaMercadoria, Regiao (the cities' RegiaoID),
 * ServicoItemEntrega (prices and weight limit per vehicle) and FormaPagamentoEntrega. The courier's side is the public
 * static methods below.
 */
public final class DeliveryEndpoints {

    private static final int TIPO_ENTREGA = 4;
    /** kg per m³ of the cubed weight (road freight) */
    private static final double KG_M3 = 300;

    static void register(StandInServer server) {
        on(server, "GET", "AgrupamentoVeiculo", r -> resposta("AgrupamentoVeiculo", array(r.state, "AgrupamentoVeiculo")));
        on(server, "GET", "CategoriaMercadoria", r -> resposta("CategoriaMercadoria", array(r.state, "CategoriaMercadoria")));
        on(server, "GET", "Solicitacao/RetomarSolicitacaoEntrega", r -> {
            JsonObject ultima = null;
            for (JsonElement e : array(r.state, "EntregasEmCriacao")) {
                if (objSolicitacao(e.getAsJsonObject()).get("ClienteID").getAsLong() == id(r, "clienteID")) ultima = e.getAsJsonObject();
            }
            return resposta("SolicitacaoClienteEntrega", ultima == null ? null : completa(r.state, ultima));
        });
        on(server, "GET", "Regiao/VerificarEndereco", r -> resposta("Regiao", regiaoAtendida(r.state, r.param("cidade"), r.param("estado"),
                id(r, "tipo") == 1, Boolean.parseBoolean(r.param("EntregaQualquerEndereco")))));
        on(server, "POST", "Solicitacao/CriarSolicitacaoEntrega", DeliveryEndpoints::criar);
        on(server, "POST", "Solicitacao/AlterarOrigemSolicitacaoEntrega", r -> {
            JsonObject sc = emCriacao(r.state, id(r, "SolicitacaoID"));
            origem(r, objSolicitacao(sc));
            return resposta("SolicitacaoClienteEntrega", completa(r.state, sc));
        });
        on(server, "POST", "Destino/IncluirDestinoMercadoria", DeliveryEndpoints::incluirDestino);
        on(server, "DELETE", "Destino/DeleteDestinoMercadoria", r -> {
            JsonObject destino = destinoEmCriacao(r.state, id(r, "id"));
            JsonArray lista = emCriacao(r.state, destino.get("SolicitacaoID").getAsLong()).getAsJsonArray("lstDestino");
            lista.remove(destino);
            for (int i = 0; i < lista.size(); i++) lista.get(i).getAsJsonObject().addProperty("Sequencia", i + 1);
            mercadorias(r.state, destino.get("DestinoID").getAsLong()).forEach(array(r.state, "Mercadorias")::remove);
            return new JsonObject();
        });
        on(server, "POST", "Mercadoria/", DeliveryEndpoints::gravarMercadoria);
        on(server, "DELETE", "Mercadoria", r -> {
            JsonObject mercadoria = existente(buscar(array(r.state, "Mercadorias"), "MercadoriaID", id(r, "id")), "Volume não encontrado.");
            JsonObject destino = destinoEmCriacao(r.state, mercadoria.get("DestinoID").getAsLong());
            array(r.state, "Mercadorias").remove(mercadoria);
            return resposta("MercadoriaPesos", pesos(mercadoria, totais(r.state, destino)));
        });
        on(server, "POST", "ServicoItem/CalcularValoresEntrega", r -> {
            JsonObject sc = emCriacao(r.state, id(r, "solicitacaoID"));
            if (objSolicitacao(sc).get("ClienteID").getAsLong() != id(r, "clienteID")) throw new ApiError(404, "Entrega não encontrada.");
            return resposta("CalculoServicoItem", valores(r.state, sc));
        });
        on(server, "POST", "Destino/SetDestinoCobrar", r -> {
            for (JsonElement d : emCriacao(r.state, id(r, "solicitacaoID")).getAsJsonArray("lstDestino"))
                d.getAsJsonObject().addProperty("CobrarEntrega", d.getAsJsonObject().get("DestinoID").getAsLong() == id(r, "id"));
            return new JsonObject();
        });
        on(server, "POST", "Solicitacao/ConfirmarSolicitacaoEntrega", DeliveryEndpoints::confirmar);
        on(server, "GET", "Cliente/DetalheEntrega", r -> resposta("SolicitacaoClienteEntrega", completa(r.state,
                existente(entrega(r.state, id(r, "solicitacaoID")), "Entrega não encontrada."))));
        on(server, "POST", "Avaliacao/", DeliveryEndpoints::avaliar);
    }

    // ---------------------------------------------------------------- the courier's side

    /** A courier takes a confirmed delivery (status 1 → 2). */
    public static void aceitar(State state, long solicitacaoID, long prestadorID) {
        synchronized (state) {
            JsonObject s = objSolicitacao(entrega(state, solicitacaoID, 1));
            existente(buscar(array(state, "Prestador"), "PrestadorID", prestadorID), "Entregador não encontrado.");
            s.addProperty("PrestadorID", prestadorID);
            status(state, solicitacaoID, 2, "Entregador a caminho da coleta");
        }
    }

    /** The goods are collected at the origin (status 2 → 3): each stop is now to be delivered. */
    public static void coletar(State state, long solicitacaoID) {
        synchronized (state) {
            JsonObject sc = entrega(state, solicitacaoID, 2);
            objSolicitacao(sc).addProperty("DataHoraColeta", agora());
            for (JsonElement d : sc.getAsJsonArray("lstDestino")) statusDestino(d.getAsJsonObject(), 3);
            status(state, solicitacaoID, 3, "Em entrega");
        }
    }

    /** The courier is on the way to one stop (its status 3 → 4); the client may then chat with him about that stop. */
    public static void iniciarEntrega(State state, long solicitacaoID, long destinoID) {
        synchronized (state) {
            JsonObject sc = entrega(state, solicitacaoID, 3);
            statusDestino(existente(buscar(sc.getAsJsonArray("lstDestino"), "DestinoID", destinoID), "Destino não encontrado."), 4);
        }
    }

    /** One stop is delivered; with the last one the delivery ends (status 3 → 4). */
    public static void entregar(State state, long solicitacaoID, long destinoID) {
        synchronized (state) {
            JsonObject sc = entrega(state, solicitacaoID, 3);
            JsonObject destino = existente(buscar(sc.getAsJsonArray("lstDestino"), "DestinoID", destinoID), "Destino não encontrado.");
            destino.addProperty("Chegou", true);
            destino.addProperty("DataHoraChegada", agora());
            statusDestino(destino, 5);
            for (JsonElement d : sc.getAsJsonArray("lstDestino")) {
                if (!d.getAsJsonObject().get("Chegou").getAsBoolean()) return;
            }
            objSolicitacao(sc).addProperty("DataHoraFim", agora());
            status(state, solicitacaoID, 4, "Finalizada");
        }
    }

    /** A delivery (stored form: objSolicitacao, lstDestino as Destino[]), confirmed or being put together; null when none. */
    public static JsonObject entrega(State state, long solicitacaoID) {
        for (String lista : new String[]{"Solicitacoes", "EntregasEmCriacao"}) {
            for (JsonElement e : array(state, lista)) {
                JsonObject s = objSolicitacao(e.getAsJsonObject());
                if (s.get("SolicitacaoID").getAsLong() == solicitacaoID && s.get("TipoSolicitacaoID").getAsInt() == TIPO_ENTREGA)
                    return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The goods stored for a stop. */
    public static JsonArray mercadorias(State state, long destinoID) {
        JsonArray lista = new JsonArray();
        for (JsonElement e : array(state, "Mercadorias")) {
            if (e.getAsJsonObject().get("DestinoID").getAsLong() == destinoID) lista.add(e);
        }
        return lista;
    }

    // ---------------------------------------------------------------- putting a delivery together

    /**
     * The region that serves an address (by its city): the origin must be in one; a stop too, unless the delivery's
     * region delivers anywhere (then null when outside).
     */
    private static JsonObject regiaoAtendida(State state, String cidade, String estado, boolean origem, boolean qualquerEndereco) {
        JsonObject regiao = null;
        for (JsonElement c : array(state, "Cidade")) {
            JsonObject uf = buscar(array(state, "Estado"), "EstadoID", c.getAsJsonObject().get("EstadoID").getAsLong());
            if (PlacesEndpoints.normalizar(c.getAsJsonObject().get("CidadeDesc").getAsString()).equals(PlacesEndpoints.normalizar(cidade))
                    && uf != null && uf.get("Sigla").getAsString().equalsIgnoreCase(estado))
                regiao = buscar(array(state, "Regiao"), "RegiaoID", c.getAsJsonObject().get("RegiaoID").getAsLong());
        }
        if (regiao == null && (origem || !qualquerEndereco))
            throw new ApiError(400, "Ainda não fazemos " + (origem ? "coletas" : "entregas") + " em " + cidade + " - " + estado + ".");
        return regiao;
    }

    /** A new delivery of the client (it replaces one the client left unconfirmed), from its origin and vehicle group. */
    private static JsonElement criar(Request r) {
        long clienteID = id(r, "ClienteID");
        existente(buscar(array(r.state, "Cliente"), "ClienteID", clienteID), "Cliente não encontrado.");
        JsonObject agrupamento = existente(buscar(array(r.state, "AgrupamentoVeiculo"), "AgrupamentoVeiculoID", id(r, "AgrupamentoVeiculoID")),
                "Tipo de entrega não encontrado.");
        long solicitacaoID = novoId(r.state, "Solicitacao");
        JsonObject s = new JsonObject();
        s.addProperty("SolicitacaoID", solicitacaoID);
        s.addProperty("TipoSolicitacaoID", TIPO_ENTREGA);
        s.addProperty("ClienteID", clienteID);
        s.addProperty("StatusSolicitacaoID", 1);
        s.addProperty("PrestadorID", 0);
        s.addProperty("AgrupamentoVeiculoID", agrupamento.get("AgrupamentoVeiculoID").getAsLong());
        s.addProperty("ServicoItemID", 0);
        s.addProperty("PromocaoID", 0);
        s.addProperty("DataHoraCriacao", agora());
        s.addProperty("PrestadorAlterado", 0);
        s.addProperty("TrajetoAlterado", 0);
        s.addProperty("PrestadorChegouOrigem", false);
        origem(r, s);
        JsonArray rascunhos = array(r.state, "EntregasEmCriacao");
        for (int i = rascunhos.size() - 1; i >= 0; i--) {
            if (objSolicitacao(rascunhos.get(i).getAsJsonObject()).get("ClienteID").getAsLong() == clienteID) rascunhos.remove(i);
        }
        JsonObject sc = new JsonObject();
        sc.add("objSolicitacao", s);
        sc.add("lstDestino", new JsonArray());
        sc.add("objAgrupamentoVeiculo", agrupamento);
        sc.add("objAvaliacao", JsonNull.INSTANCE);
        sc.add("objPix", JsonNull.INSTANCE);
        sc.addProperty("StatusSolicitacaoDesc", "Em criação");
        rascunhos.add(sc);
        return resposta("SolicitacaoClienteEntrega", completa(r.state, sc));
    }

    /** The origin and its contact, from the request; its region decides whether the stops may be anywhere. */
    private static void origem(Request r, JsonObject s) {
        JsonObject regiao = regiaoAtendida(r.state, r.param("CidadeDesc"), r.param("EstadoSigla"), true, false);
        for (String campo : new String[]{"OrigemEndereco", "OrigemLat", "OrigemLon", "OrigemCEP", "OrigemPlaceID", "OrigemObservacao",
                "NomeContato", "EmailContato", "CelularContato", "CidadeDesc", "EstadoSigla"})
            s.addProperty(campo, r.param(campo));
        PlacesEndpoints.numero(r.param("OrigemLat"));
        PlacesEndpoints.numero(r.param("OrigemLon"));
        s.addProperty("MapsApiID", id(r, "MapsApiID"));
        s.addProperty("EntregaQualquerEndereco", regiao.get("EntregaQualquerEndereco").getAsBoolean());
    }

    /** A new stop (DestinoID 0) at the end of the route, or a stop's new address and contact. */
    private static JsonElement incluirDestino(Request r) {
        JsonObject enviado = r.body.getAsJsonObject("objDestino");
        JsonObject sc = emCriacao(r.state, enviado.get("SolicitacaoID").getAsLong());
        regiaoAtendida(r.state, PlacesEndpoints.texto(enviado, "CidadeDesc"), PlacesEndpoints.texto(enviado, "EstadoSigla"), false,
                objSolicitacao(sc).get("EntregaQualquerEndereco").getAsBoolean());
        JsonArray lista = sc.getAsJsonArray("lstDestino");
        long destinoID = enviado.has("DestinoID") ? enviado.get("DestinoID").getAsLong() : 0;
        JsonObject destino = destinoID > 0 ? existente(buscar(lista, "DestinoID", destinoID), "Destino não encontrado.") : null;
        if (destino == null) {
            destino = new JsonObject();
            destino.addProperty("DestinoID", novoId(r.state, "Destino"));
            destino.addProperty("SolicitacaoID", objSolicitacao(sc).get("SolicitacaoID").getAsLong());
            destino.addProperty("Sequencia", lista.size() + 1);
            destino.addProperty("Chegou", false);
            destino.addProperty("DestinoRetorno", false);
            destino.addProperty("CobrarEntrega", false);
            destino.addProperty("DataHoraCriacao", agora());
            statusDestino(destino, 0);
            totais(r.state, destino);
            lista.add(destino);
        }
        for (String campo : new String[]{"DestinoEndereco", "CidadeDesc", "EstadoSigla", "CEP", "Lat", "Lon", "PlaceID", "MapsApiID",
                "DistanciaEstimada", "TempoEstimado", "Observacao", "NomeContato", "EmailContato", "CelularContato"}) {
            destino.add(campo, enviado.has(campo) ? enviado.get(campo) : JsonNull.INSTANCE);
        }
        PlacesEndpoints.numero(PlacesEndpoints.texto(destino, "Lat"));
        PlacesEndpoints.numero(PlacesEndpoints.texto(destino, "Lon"));
        return resposta("DestinoMercadoria", destinoMercadoria(r.state, sc, destino));
    }

    /** Adds or changes one line of goods of a stop, within the vehicle group's rules and the heaviest vehicle's limit. */
    private static JsonElement gravarMercadoria(Request r) {
        JsonObject destino = destinoEmCriacao(r.state, id(r, "DestinoID"));
        JsonObject sc = emCriacao(r.state, destino.get("SolicitacaoID").getAsLong());
        JsonObject agrupamento = sc.getAsJsonObject("objAgrupamentoVeiculo");
        if (!agrupamento.get("InformaProdutos").getAsBoolean()) throw new ApiError(400, "Este tipo de entrega não tem volumes.");
        JsonObject categoria = existente(buscar(array(r.state, "CategoriaMercadoria"), "CategoriaMercadoriaID", id(r, "CategoriaMercadoriaID")),
                "Escolha a categoria do volume.");
        String descricao = r.param("Descricao") == null ? "" : r.param("Descricao").trim();
        if (descricao.isEmpty()) throw new ApiError(400, "Descreva o volume.");
        if (id(r, "Quantidade") < 1) throw new ApiError(400, "A quantidade deve ser de ao menos 1.");
        JsonArray todas = array(r.state, "Mercadorias");
        long mercadoriaID = id(r, "MercadoriaID");
        JsonObject mercadoria = mercadoriaID > 0 ? existente(buscar(todas, "MercadoriaID", mercadoriaID), "Volume não encontrado.") : null;
        if (mercadoria == null) {
            if (agrupamento.get("ProdutoUnico").getAsBoolean() && mercadorias(r.state, destino.get("DestinoID").getAsLong()).size() > 0)
                throw new ApiError(400, "Este tipo de entrega leva um só volume por destino.");
            mercadoria = new JsonObject();
            mercadoria.addProperty("MercadoriaID", novoId(r.state, "Mercadoria"));
            mercadoria.addProperty("DestinoID", destino.get("DestinoID").getAsLong());
        }
        JsonObject antes = mercadoria.deepCopy();
        mercadoria.addProperty("CategoriaMercadoriaID", categoria.get("CategoriaMercadoriaID").getAsLong());
        mercadoria.addProperty("CategoriaMercadoriaDesc", categoria.get("CategoriaMercadoriaDesc").getAsString());
        mercadoria.addProperty("Descricao", descricao);
        for (String campo : new String[]{"Altura", "Comprimento", "Largura", "Quantidade"}) mercadoria.addProperty(campo, id(r, campo));
        mercadoria.addProperty("Peso", PlacesEndpoints.numero(r.param("Peso")));
        mercadoria.addProperty("Valor", PlacesEndpoints.numero(r.param("Valor")));
        mercadoria.addProperty("DocumentoFiscal", r.param("DocumentoFiscal"));
        if (mercadoriaID <= 0) todas.add(mercadoria);
        double limite = 0;
        for (JsonObject servico : servicos(r.state, sc)) limite = Math.max(limite, servico.get("PesoMaximo").getAsDouble());
        double peso = pesoTaxado(r.state, sc);
        if (peso > limite) {
            if (mercadoriaID <= 0) todas.remove(mercadoria);
            else for (java.util.Map.Entry<String, JsonElement> e : antes.entrySet()) mercadoria.add(e.getKey(), e.getValue());
            totais(r.state, destino);
            throw new ApiError(400, String.format(java.util.Locale.ROOT, "A entrega passaria a pesar %.1f kg: o limite dos nossos veículos é de %.0f kg.", peso, limite));
        }
        return resposta("MercadoriaPesos", pesos(mercadoria, destino));
    }

    /** The price of each vehicle of the group for the route origin → stops (straight lines × streets), unavailable above its weight limit. */
    private static JsonArray valores(State state, JsonObject sc) {
        JsonArray destinos = sc.getAsJsonArray("lstDestino");
        if (destinos.size() == 0) throw new ApiError(400, "Inclua ao menos um destino.");
        boolean produtos = sc.getAsJsonObject("objAgrupamentoVeiculo").get("InformaProdutos").getAsBoolean();
        double metros = 0, lat = numero(objSolicitacao(sc), "OrigemLat"), lng = numero(objSolicitacao(sc), "OrigemLon");
        for (JsonElement e : destinos) {
            JsonObject d = e.getAsJsonObject();
            if (produtos && mercadorias(state, d.get("DestinoID").getAsLong()).size() == 0)
                throw new ApiError(400, "Informe os volumes de " + d.get("DestinoEndereco").getAsString() + ".");
            metros += PlacesEndpoints.distancia(lat, lng, numero(d, "Lat"), numero(d, "Lon")) * PlacesEndpoints.FATOR_RUA;
            lat = numero(d, "Lat");
            lng = numero(d, "Lon");
        }
        double km = metros / 1000, minutos = metros / PlacesEndpoints.VELOCIDADE / 60, peso = pesoTaxado(state, sc);
        JsonArray itens = new JsonArray();
        for (JsonObject servico : servicos(state, sc)) {
            JsonObject tarifa = servico.getAsJsonObject("Tarifa");
            JsonObject item = servico.deepCopy();
            for (String campo : new String[]{"Tarifa", "Agrupamentos", "PesoMaximo"}) item.remove(campo);
            double distancia = dinheiro(km * tarifa.get("ValorKm").getAsDouble());
            double tempo = dinheiro(minutos * tarifa.get("ValorMinuto").getAsDouble());
            double paradas = dinheiro((destinos.size() - 1) * tarifa.get("ValorParada").getAsDouble());
            item.addProperty("Disponivel", peso <= servico.get("PesoMaximo").getAsDouble());
            item.addProperty("ValorDistancia", distancia);
            item.addProperty("ValorTempo", tempo);
            item.addProperty("ValorParadaAdicional", paradas);
            item.addProperty("FatorTabelaDinamica", 1);
            item.addProperty("SaldoPendente", 0);
            item.addProperty("Valor", Math.max(dinheiro(servico.get("TaxaFixa").getAsDouble() + distancia + tempo + paradas),
                    servico.get("ValorMinimo").getAsDouble()));
            itens.add(item);
        }
        return itens;
    }

    /**
     * Places the delivery: priced again by the server, paid by one of the client's methods for deliveries (with a card
     * the branch has no token of, the card comes back to be completed) and its coupon. A card payment is first analysed
     * (status 11); otherwise it waits for a courier (1).
     */
    private static JsonElement confirmar(Request r) {
        long solicitacaoID = id(r, "SolicitacaoID");
        JsonObject sc = emCriacao(r.state, solicitacaoID);
        JsonObject s = objSolicitacao(sc);
        long clienteID = s.get("ClienteID").getAsLong();
        JsonObject item = existente(buscar(valores(r.state, sc), "ServicoItemID", id(r, "ServicoItemID")), "Veículo indisponível para esta entrega.");
        if (!item.get("Disponivel").getAsBoolean()) throw new ApiError(400, item.get("ServicoNome").getAsString() + " não leva o peso desta entrega.");
        JsonObject forma = RideEndpoints.formaEscolhida(r, RideEndpoints.formasPagamento(r.state, clienteID, false, TIPO_ENTREGA));
        double valor = item.get("Valor").getAsDouble(), valorTotal = RideEndpoints.valorComCupom(r, clienteID, item);
        s.addProperty("ServicoItemID", item.get("ServicoItemID").getAsLong());
        s.addProperty("PromocaoID", id(r, "PromocaoID"));
        s.addProperty("Valor", valor);
        sc.add("objFormaPagamento", forma);
        sc.add("objCalculoServicoItem", item);
        sc.addProperty("ServicoNome", item.get("ServicoNome").getAsString());
        sc.addProperty("ValorTotal", valorTotal);
        sc.addProperty("ValorDesconto", valorTotal);
        sc.addProperty("ValorTaxaCancelamento", 0);
        sc.addProperty("PrestadorOutraViagem", false);
        for (JsonElement d : sc.getAsJsonArray("lstDestino")) statusDestino(d.getAsJsonObject(), 1);
        array(r.state, "EntregasEmCriacao").remove(sc);
        array(r.state, "Solicitacoes").add(sc);
        boolean cartaoViaApp = forma.has("objCartao");
        status(r.state, solicitacaoID, cartaoViaApp ? 11 : 1, cartaoViaApp ? "Pagamento em análise" : "Aguardando entregador");
        return resposta("SolicitacaoClienteEntrega", completa(r.state, sc));
    }

    /** The client's rating of a finished delivery, or its change (AvaliacaoID). */
    private static JsonElement avaliar(Request r) {
        JsonObject sc = existente(entrega(r.state, id(r, "SolicitacaoID")), "Entrega não encontrada.");
        long clienteID = id(r, "ClienteID"), nota = id(r, "Nota");
        if (objSolicitacao(sc).get("ClienteID").getAsLong() != clienteID) throw new ApiError(404, "Entrega não encontrada.");
        if (objSolicitacao(sc).get("StatusSolicitacaoID").getAsLong() != 4) throw new ApiError(400, "Só é possível avaliar uma entrega finalizada.");
        if (nota < 1 || nota > 5) throw new ApiError(400, "Informe uma nota de 1 a 5 estrelas.");
        JsonElement atual = sc.get("objAvaliacao");
        if (atual.isJsonObject() && atual.getAsJsonObject().get("AvaliacaoID").getAsLong() != id(r, "AvaliacaoID"))
            throw new ApiError(400, "Esta entrega já foi avaliada.");
        JsonObject avaliacao = new JsonObject();
        avaliacao.addProperty("AvaliacaoID", atual.isJsonObject() ? id(r, "AvaliacaoID") : novoId(r.state, "Avaliacao"));
        avaliacao.addProperty("SolicitacaoID", objSolicitacao(sc).get("SolicitacaoID").getAsLong());
        avaliacao.addProperty("ClienteID", clienteID);
        avaliacao.addProperty("Nota", nota);
        avaliacao.addProperty("Comentario", r.param("Comentario"));
        sc.add("objAvaliacao", avaliacao);
        return resposta("Avaliacao", avaliacao);
    }

    // ---------------------------------------------------------------- helpers

    /** A delivery as the app reads it (SolicitacaoClienteEntrega): its stops with their goods, and the courier. */
    private static JsonObject completa(State state, JsonObject sc) {
        JsonObject answer = sc.deepCopy();
        JsonArray destinos = new JsonArray();
        for (JsonElement d : sc.getAsJsonArray("lstDestino")) destinos.add(destinoMercadoria(state, sc, d.getAsJsonObject()));
        answer.add("lstDestino", destinos);
        answer.add("objPrestadorVeiculo", prestador(state, sc));
        return answer;
    }

    private static JsonObject destinoMercadoria(State state, JsonObject sc, JsonObject destino) {
        JsonObject objDestino = destino.deepCopy();
        objDestino.add("ServicoNome", sc.get("ServicoNome"));
        JsonObject dm = new JsonObject();
        dm.add("objDestino", objDestino);
        dm.add("lstMercadoria", mercadorias(state, destino.get("DestinoID").getAsLong()).deepCopy());
        dm.addProperty("CountMercadoria", dm.getAsJsonArray("lstMercadoria").size());
        dm.add("objPrestadorVeiculo", prestador(state, sc));
        return dm;
    }

    private static JsonElement prestador(State state, JsonObject sc) {
        JsonObject p = buscar(array(state, "Prestador"), "PrestadorID", objSolicitacao(sc).get("PrestadorID").getAsLong());
        if (p == null) return JsonNull.INSTANCE;
        JsonObject copia = p.deepCopy();
        copia.remove("Online");
        return copia;
    }

    /** The stop's totals from its goods: quantity, weight, cubed weight (300 kg/m³), charged weight (the larger) and value. */
    private static JsonObject totais(State state, JsonObject destino) {
        int quantidade = 0;
        double peso = 0, cubado = 0, valor = 0;
        for (JsonElement e : mercadorias(state, destino.get("DestinoID").getAsLong())) {
            JsonObject m = e.getAsJsonObject();
            int q = m.get("Quantidade").getAsInt();
            quantidade += q;
            peso += q * m.get("Peso").getAsDouble();
            cubado += q * m.get("Altura").getAsDouble() * m.get("Largura").getAsDouble() * m.get("Comprimento").getAsDouble() / 1e6 * KG_M3;
            valor += q * m.get("Valor").getAsDouble();
        }
        destino.addProperty("QuantidadeTotal", quantidade);
        destino.addProperty("PesoTotal", dinheiro(peso));
        destino.addProperty("PesoCubado", dinheiro(cubado));
        destino.addProperty("PesoTaxado", dinheiro(Math.max(peso, cubado)));
        destino.addProperty("ValorTotal", dinheiro(valor));
        return destino;
    }

    private static JsonObject pesos(JsonObject mercadoria, JsonObject destino) {
        JsonObject answer = new JsonObject();
        answer.add("objMercadoria", mercadoria);
        answer.add("objDestino", destino);
        return answer;
    }

    /** The charged weight of the whole delivery (its stops' totals brought up to date). */
    private static double pesoTaxado(State state, JsonObject sc) {
        double peso = 0;
        for (JsonElement d : sc.getAsJsonArray("lstDestino")) peso += totais(state, d.getAsJsonObject()).get("PesoTaxado").getAsDouble();
        return peso;
    }

    private static java.util.List<JsonObject> servicos(State state, JsonObject sc) {
        java.util.List<JsonObject> lista = new java.util.ArrayList<>();
        long agrupamentoID = objSolicitacao(sc).get("AgrupamentoVeiculoID").getAsLong();
        for (JsonElement e : array(state, "ServicoItemEntrega")) {
            if (e.getAsJsonObject().getAsJsonArray("Agrupamentos").contains(new com.google.gson.JsonPrimitive(agrupamentoID))) lista.add(e.getAsJsonObject());
        }
        return lista;
    }

    private static JsonObject emCriacao(State state, long solicitacaoID) {
        for (JsonElement e : array(state, "EntregasEmCriacao")) {
            if (objSolicitacao(e.getAsJsonObject()).get("SolicitacaoID").getAsLong() == solicitacaoID) return e.getAsJsonObject();
        }
        if (entrega(state, solicitacaoID) != null) throw new ApiError(400, "Esta entrega já foi confirmada.");
        throw new ApiError(404, "Entrega não encontrada.");
    }

    private static JsonObject destinoEmCriacao(State state, long destinoID) {
        for (JsonElement e : array(state, "EntregasEmCriacao")) {
            JsonObject destino = buscar(e.getAsJsonObject().getAsJsonArray("lstDestino"), "DestinoID", destinoID);
            if (destino != null) return destino;
        }
        throw new ApiError(404, "Destino não encontrado.");
    }

    private static JsonObject entrega(State state, long solicitacaoID, int statusEsperado) {
        JsonObject sc = existente(entrega(state, solicitacaoID), "Entrega não encontrada.");
        if (objSolicitacao(sc).get("StatusSolicitacaoID").getAsInt() != statusEsperado || !array(state, "Solicitacoes").contains(sc))
            throw new IllegalStateException("entrega " + solicitacaoID + " não está no status " + statusEsperado);
        return sc;
    }

    private static void status(State state, long solicitacaoID, int status, String descricao) {
        JsonObject sc = entrega(state, solicitacaoID);
        objSolicitacao(sc).addProperty("StatusSolicitacaoID", status);
        sc.addProperty("StatusSolicitacaoDesc", descricao);
    }

    private static final String[] STATUS_DESTINO = {"", "A coletar", "Coletado", "A entregar", "Entrega iniciada", "Entregue", "Entrega não realizada"};

    private static void statusDestino(JsonObject destino, int status) {
        destino.addProperty("StatusDestinoID", status);
        destino.addProperty("StatusDestinoDesc", STATUS_DESTINO[status]);
    }

    private static JsonObject objSolicitacao(JsonObject sc) {
        return sc.getAsJsonObject("objSolicitacao");
    }

    private static double numero(JsonObject objeto, String nome) {
        return PlacesEndpoints.numero(PlacesEndpoints.texto(objeto, nome));
    }

    private static double dinheiro(double valor) {
        return Math.round(valor * 100) / 100.0;
    }
}
