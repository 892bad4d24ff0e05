package standin;

import static standin.RideEndpoints.agora;
import static standin.RideEndpoints.array;
import static standin.RideEndpoints.buscar;
import static standin.RideEndpoints.campo;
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

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Returns of lost items, with the request lists, cancelling and driver shared with rides: tipoSolicitacao 2. The driver of a finished
 * ride of the client (up to 5 days after its end, as OcorrenciaActivity offers it) takes the object from where he is to the
 * place chosen, priced by the seed's "ServicoItemDevolucao" (fixed fee + straight-line km, at least the minimum). A return is
 * stored in "Solicitacoes" as a ride is, so the request lists, cancelling, the driver's data and the driver's side of RideEndpoints (aceitar, iniciarViagem,
 * finalizar) serve it; its follow-up thread is "FollowUpObjetos", the driver's side of it {@link #followUpDoPrestador}.
 */
public final class ReturnsEndpoints {

    private static final int DIAS_DEVOLUCAO = 5;
    /** TipoClientePrestadorID: who writes in the follow-up */
    private static final int CLIENTE = 1, PRESTADOR = 2;

    static void register(StandInServer server) {
        on(server, "GET", "Cliente/UltimasSolicitacoes", r -> {
            List<JsonObject> viagens = new ArrayList<>();
            for (JsonElement e : array(r.state, "Solicitacoes")) {
                if (devolvivel(e.getAsJsonObject(), id(r, "clienteID"))) viagens.add(e.getAsJsonObject());
            }
            viagens.sort(Comparator.comparing((JsonObject sc) -> sc.getAsJsonObject("objSolicitacao").get("DataHoraFim").getAsString()).reversed());
            JsonArray lista = new JsonArray();
            viagens.forEach(lista::add);
            return resposta("SolicitacaoCliente", lista);
        });
        on(server, "GET", "ServicoItem/CalcularValoresDevolucao", r -> resposta("CalculoServicoItem",
                valores(r.state, id(r, "prestadorID"), PlacesEndpoints.numero(r.param("latitude")), PlacesEndpoints.numero(r.param("longitude")))));
        on(server, "GET", "FollowUpObjetos/FollowUpObjetosBySolicitacaoID", r -> {
            JsonArray lista = new JsonArray();
            for (JsonElement e : array(r.state, "FollowUpObjetos")) {
                if (e.getAsJsonObject().get("SolicitacaoID").getAsLong() == id(r, "solicitacaoID")) lista.add(e);
            }
            return resposta("FollowUpObjetos", lista);
        });
        on(server, "POST", "FollowUpObjetos/CriarFollowUpObjetos", r -> resposta("FollowUpObjetos",
                followUp(r.state, id(r, "SolicitacaoID"), CLIENTE, r.param("Observacao"))));
    }

    /** The driver writes in the follow-up of a return; the answer is the entry (the Objeto of the FU push). */
    public static JsonObject followUpDoPrestador(State state, long solicitacaoID, String observacao) {
        synchronized (state) {
            return RideEndpoints.paraPush(followUp(state, solicitacaoID, PRESTADOR, observacao));
        }
    }

    /** Solicitacao/CriarSolicitacao for this kind of request (RideEndpoints hands it on). */
    static JsonElement criar(Request r) {
        long clienteID = id(r, "ClienteID");
        String objeto = r.param("DevolucaoObjeto") == null ? "" : r.param("DevolucaoObjeto").trim();
        if (objeto.isEmpty()) throw new ApiError(400, "Descreva o objeto.");
        JsonObject vinculada = solicitacao(r.state, id(r, "SolicitacaoID_Vinculada"));
        if (vinculada == null || !devolvivel(vinculada, clienteID))
            throw new ApiError(400, "A devolução só pode ser pedida até " + DIAS_DEVOLUCAO + " dias depois do fim de uma viagem sua.");
        JsonArray lstDestino = r.body.getAsJsonArray("lstDestino");
        if (lstDestino == null || lstDestino.size() != 1) throw new ApiError(400, "Informe onde o objeto deve ser entregue.");
        JsonObject destino = lstDestino.get(0).getAsJsonObject();
        long prestadorID = vinculada.getAsJsonObject("objSolicitacao").get("PrestadorID").getAsLong();
        JsonObject item = existente(buscar(valores(r.state, prestadorID, PlacesEndpoints.numero(PlacesEndpoints.texto(destino, "Lat")),
                PlacesEndpoints.numero(PlacesEndpoints.texto(destino, "Lon"))), "ServicoItemID",
                r.body.getAsJsonObject("objCalculoServicoItem").get("ServicoItemID").getAsLong()), "Serviço indisponível.");
        JsonObject forma = RideEndpoints.formaEscolhida(r, RideEndpoints.formasPagamento(r.state, clienteID, false));
        JsonObject prestador = buscar(array(r.state, "Prestador"), "PrestadorID", prestadorID);
        JsonObject s = RideEndpoints.novaSolicitacao(r.state, 2, clienteID, prestadorID, item);
        s.addProperty("SolicitacaoID_Vinculada", id(r, "SolicitacaoID_Vinculada"));
        s.addProperty("DevolucaoObjeto", objeto);
        s.addProperty("DevolucaoObservacao", r.param("DevolucaoObservacao"));
        s.add("OrigemLat", prestador.get("Latitude"));
        s.add("OrigemLon", prestador.get("Longitude"));
        s.addProperty("CidadeDesc", PlacesEndpoints.texto(destino, "CidadeDesc"));
        s.addProperty("EstadoSigla", PlacesEndpoints.texto(destino, "EstadoSigla"));
        s.addProperty("MapsApiID", campo(destino, "MapsApiID"));
        JsonObject sc = RideEndpoints.guardar(r.state, s, RideEndpoints.destinos(r.state, s.get("SolicitacaoID").getAsLong(), lstDestino, new JsonArray()),
                forma, JsonNull.INSTANCE, item, item.get("Valor").getAsDouble());
        sc.addProperty("StatusSolicitacaoDesc", "Aguardando o motorista");
        return resposta("SolicitacaoCliente", sc);
    }

    /** A ride of the client, finished by its driver less than 5 days ago: its lost items can still be asked back. */
    private static boolean devolvivel(JsonObject sc, long clienteID) {
        JsonObject s = sc.getAsJsonObject("objSolicitacao");
        return s.get("ClienteID").getAsLong() == clienteID && campo(s, "TipoSolicitacaoID") == 1 && s.get("StatusSolicitacaoID").getAsLong() == 4
                && campo(s, "PrestadorID") > 0 && s.has("DataHoraFim")
                && LocalDateTime.parse(s.get("DataHoraFim").getAsString()).plusDays(DIAS_DEVOLUCAO).isAfter(LocalDateTime.now());
    }

    /** The price of each return service from where the driver is to (latitude, longitude). */
    private static JsonArray valores(State state, long prestadorID, double latitude, double longitude) {
        JsonObject p = existente(buscar(array(state, "Prestador"), "PrestadorID", prestadorID), "Motorista não encontrado.");
        double km = PlacesEndpoints.distancia(p.get("Latitude").getAsDouble(), p.get("Longitude").getAsDouble(), latitude, longitude) / 1000;
        JsonArray itens = new JsonArray();
        for (JsonElement e : array(state, "ServicoItemDevolucao")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            double distancia = Math.round(km * item.remove("ValorKm").getAsDouble() * 100) / 100.0;
            item.addProperty("ValorDistancia", distancia);
            item.addProperty("Valor", Math.max(Math.round((item.get("TaxaFixa").getAsDouble() + distancia) * 100) / 100.0,
                    item.get("ValorMinimo").getAsDouble()));
            itens.add(item);
        }
        return itens;
    }

    /** A new entry in the follow-up of an open return of the client (written by the client or the driver). */
    private static JsonObject followUp(State state, long solicitacaoID, int de, String observacao) {
        JsonObject sc = solicitacao(state, solicitacaoID);
        if (sc == null || campo(sc.getAsJsonObject("objSolicitacao"), "TipoSolicitacaoID") != 2) throw new ApiError(404, "Devolução não encontrada.");
        long status = sc.getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsLong();
        if (status >= 4 && status <= 10) throw new ApiError(400, "Esta devolução já foi encerrada.");
        String texto = observacao == null ? "" : observacao.trim();
        if (texto.isEmpty()) throw new ApiError(400, "Digite a mensagem.");
        JsonObject f = new JsonObject();
        f.addProperty("FollowUpObjetosID", novoId(state, "FollowUpObjetos"));
        f.addProperty("SolicitacaoID", solicitacaoID);
        f.addProperty("TipoClientePrestadorID", de);
        f.addProperty("Observacao", texto);
        f.addProperty("DataHora", agora());
        array(state, "FollowUpObjetos").add(f);
        return f;
    }
}
