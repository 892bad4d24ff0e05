package standin;

import static standin.RideEndpoints.agora;
import static standin.RideEndpoints.array;
import static standin.RideEndpoints.buscar;
import static standin.RideEndpoints.existente;
import static standin.RideEndpoints.id;
import static standin.RideEndpoints.novoId;
import static standin.RideEndpoints.on;
import static standin.RideEndpoints.resposta;
import static standin.RideEndpoints.solicitacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Sales, with the request lists, cancelling and seller's data shared with rides: tipoSolicitacao 3. The seed's "ServicoItemVenda" are the
 * products on sale, each from a store (Loja) that delivers within RaioKm: priced Preco + TaxaFixa + ValorKm a km from the
 * store. A sale joins RideEndpoints' "Solicitacoes" (its origin is the delivery address, the note on its stop); its messages
 * join AfterRideEndpoints' "MensagemChat". The seller's side is the public static methods below.
 */
public final class SalesEndpoints {

    private static final int TIPO_VENDA = 3;
    private static final String[] INTERNOS = {"Preco", "ValorKm", "RaioKm", "Loja"};

    static void register(StandInServer server) {
        on(server, "GET", "ServicoItem/ServicoVenda", r -> {
            JsonArray itens = new JsonArray();
            for (JsonElement e : array(r.state, "ServicoItemVenda")) {
                JsonObject item = calcular(e.getAsJsonObject(), r.param("latitude"), r.param("longitude"));
                if (item != null) itens.add(item);
            }
            return resposta("ServicoItem", itens);
        });
        on(server, "GET", "ServicoItem/CalcularValoresVenda", r -> {
            JsonArray lista = new JsonArray();
            lista.add(item(r.state, id(r, "servicoItemID"), r.param("latitude"), r.param("longitude")));
            return resposta("CalculoServicoItem", lista);
        });
        on(server, "GET", "MensagemChat/MensagemChatBySolicitacaoID_Simples", r -> {
            long solicitacaoID = existente(solicitacao(r.state, id(r, "solicitacaoID")), "Venda não encontrada.")
                    .getAsJsonObject("objSolicitacao").get("SolicitacaoID").getAsLong();
            JsonArray lista = new JsonArray();
            for (JsonElement e : array(r.state, "MensagemChat")) {
                if (e.getAsJsonObject().get("SolicitacaoID").getAsLong() == solicitacaoID) lista.add(simples(e.getAsJsonObject()));
            }
            return resposta("MensagemChat", lista);
        });
        on(server, "POST", "MensagemChat/CriarMensagemChat", r -> {
            JsonObject sc = solicitacao(r.state, id(r, "SolicitacaoID")), s = sc == null ? null : sc.getAsJsonObject("objSolicitacao");
            if (s == null || s.get("ClienteID").getAsLong() != id(r, "ClienteID")) throw new ApiError(404, "Venda não encontrada.");
            String mensagem = r.param("Mensagem") == null ? "" : r.param("Mensagem").trim();
            if (mensagem.isEmpty()) throw new ApiError(400, "Digite a mensagem.");
            JsonObject m = new JsonObject();
            m.addProperty("MensagemChatID", novoId(r.state, "MensagemChat"));
            m.add("SolicitacaoID", s.get("SolicitacaoID"));
            m.addProperty("DestinoID", 0);
            m.add("ClienteID", s.get("ClienteID"));
            m.add("PrestadorID", s.get("PrestadorID"));
            m.addProperty("Mensagem", mensagem);
            m.addProperty("DataHoraEnviou", agora());
            m.addProperty("TipoEntidadeID", 1);
            m.add("TipoSolicitacao", s.get("TipoSolicitacaoID"));
            array(r.state, "MensagemChat").add(m);
            return resposta("MensagemChat", simples(m));
        });
    }

    // ---------------------------------------------------------------- the seller's side

    /** A seller (a Prestador) takes a sale that is waiting for one (status 1 → 2). */
    public static void aceitar(State state, long solicitacaoID, long prestadorID) {
        synchronized (state) {
            RideEndpoints.aceitar(state, solicitacaoID, prestadorID);
            solicitacao(state, solicitacaoID).addProperty("StatusSolicitacaoDesc", "Pedido aceito");
        }
    }

    /** The seller hands the sale over at its address (status 2 → 4); the client may then rate it. */
    public static void entregar(State state, long solicitacaoID) {
        synchronized (state) {
            JsonObject sc = existente(solicitacao(state, solicitacaoID), "Venda não encontrada."), s = sc.getAsJsonObject("objSolicitacao");
            if (s.get("StatusSolicitacaoID").getAsInt() != 2) throw new IllegalStateException("venda " + solicitacaoID + " não foi aceita");
            for (JsonElement d : sc.getAsJsonArray("lstDestino")) {
                d.getAsJsonObject().addProperty("Chegou", true);
                d.getAsJsonObject().addProperty("DataHoraChegada", agora());
            }
            s.addProperty("DataHoraFim", agora());
            s.addProperty("StatusSolicitacaoID", 4);
            sc.addProperty("StatusSolicitacaoDesc", "Entregue");
        }
    }

    // ---------------------------------------------------------------- sales

    /** Solicitacao/CriarSolicitacao for this kind of request (RideEndpoints hands it on). */
    static JsonElement criar(Request r) {
        long clienteID = id(r, "ClienteID");
        existente(buscar(array(r.state, "Cliente"), "ClienteID", clienteID), "Cliente não encontrado.");
        JsonArray enviados = r.body.has("lstDestino") ? r.body.getAsJsonArray("lstDestino") : new JsonArray();
        if (enviados.size() == 0) throw new ApiError(400, "Informe o endereço de entrega.");
        JsonObject enviado = enviados.get(0).getAsJsonObject();
        String lat = PlacesEndpoints.texto(enviado, "Lat"), lon = PlacesEndpoints.texto(enviado, "Lon");
        JsonObject item = item(r.state, r.body.getAsJsonObject("objCalculoServicoItem").get("ServicoItemID").getAsLong(), lat, lon);
        JsonObject forma = RideEndpoints.formaEscolhida(r, RideEndpoints.formasPagamento(r.state, clienteID, false));
        JsonObject s = RideEndpoints.novaSolicitacao(r.state, TIPO_VENDA, clienteID, 0, item);
        long solicitacaoID = s.get("SolicitacaoID").getAsLong();
        for (String[] campo : new String[][]{{"OrigemEndereco", "DestinoEndereco"}, {"OrigemLat", "Lat"}, {"OrigemLon", "Lon"},
                {"OrigemCEP", "CEP"}, {"OrigemPlaceID", "PlaceID"}, {"CidadeDesc", "CidadeDesc"}, {"EstadoSigla", "EstadoSigla"}})
            s.addProperty(campo[0], PlacesEndpoints.texto(enviado, campo[1]));
        s.addProperty("MapsApiID", enviado.has("MapsApiID") ? enviado.get("MapsApiID").getAsLong() : 0);
        s.add("DistanciaEstimada", item.get("DistanciaEstimada"));
        s.addProperty("TempoEstimado", 0);
        JsonObject destino = new JsonObject();
        destino.addProperty("DestinoID", novoId(r.state, "Destino"));
        destino.addProperty("SolicitacaoID", solicitacaoID);
        destino.addProperty("Chegou", false);
        destino.addProperty("DestinoRetorno", false);
        for (String campo : new String[]{"DestinoEndereco", "CidadeDesc", "EstadoSigla", "CEP", "Lat", "Lon", "PlaceID", "MapsApiID"})
            if (enviado.has(campo)) destino.add(campo, enviado.get(campo));
        destino.addProperty("Sequencia", 1);
        destino.add("DistanciaEstimada", item.get("DistanciaEstimada"));
        destino.addProperty("Observacao", r.param("Observacao") == null ? "" : r.param("Observacao").trim());
        JsonArray lstDestino = new JsonArray();
        lstDestino.add(destino);
        JsonObject sc = RideEndpoints.guardar(r.state, s, lstDestino, forma, JsonNull.INSTANCE, item, item.get("Valor").getAsDouble());
        sc.addProperty("StatusSolicitacaoDesc", "Aguardando o vendedor");
        return resposta("SolicitacaoCliente", sc);
    }

    /** A product priced for the address, refused when no store of it delivers there. */
    private static JsonObject item(State state, long servicoItemID, String latitude, String longitude) {
        JsonObject produto = buscar(array(state, "ServicoItemVenda"), "ServicoItemID", servicoItemID);
        JsonObject item = produto == null ? null : calcular(produto, latitude, longitude);
        if (item == null) throw new ApiError(400, "Produto indisponível neste endereço.");
        return item;
    }

    /** The product as the app reads it (CalculoServicoItem), priced for the address; null when its store doesn't deliver there. */
    private static JsonObject calcular(JsonObject produto, String latitude, String longitude) {
        JsonObject loja = produto.getAsJsonObject("Loja");
        double km = PlacesEndpoints.distancia(loja.get("Latitude").getAsDouble(), loja.get("Longitude").getAsDouble(),
                PlacesEndpoints.numero(latitude), PlacesEndpoints.numero(longitude)) / 1000;
        if (!produto.get("Disponivel").getAsBoolean() || km > produto.get("RaioKm").getAsDouble()) return null;
        JsonObject item = produto.deepCopy();
        for (String campo : INTERNOS) item.remove(campo);
        double distancia = dinheiro(km * produto.get("ValorKm").getAsDouble());
        item.addProperty("DistanciaEstimada", dinheiro(km));
        item.addProperty("ValorDistancia", distancia);
        item.addProperty("FatorTabelaDinamica", 1.0);
        item.addProperty("SaldoPendente", 0);
        item.addProperty("Valor", Math.max(produto.get("ValorMinimo").getAsDouble(),
                dinheiro(produto.get("Preco").getAsDouble() + produto.get("TaxaFixa").getAsDouble() + distancia)));
        return item;
    }

    /** A message as the sale's screen reads it: only the id of who wrote it (client 1, seller 2, attendants 3). */
    private static JsonObject simples(JsonObject m) {
        JsonObject copia = m.deepCopy();
        int de = m.get("TipoEntidadeID").getAsInt();
        if (de != 2) copia.remove("PrestadorID");
        if (de != 3) copia.remove("AdministradorID");
        return copia;
    }

    private static double dinheiro(double valor) {
        return Math.round(valor * 100) / 100.0;
    }
}
