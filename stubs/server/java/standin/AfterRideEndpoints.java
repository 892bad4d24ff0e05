/*
 * Registers the after-ride routes on StandInServer, all through on(), which locks the shared State
 * so handlers read and change its JSON arrays one at a time. register must run once at start:
 * carregarHistorico copies the seed's past rides into Solicitacoes with dates counted back from
 * now, and dates the seeded chat messages. Messages are created by novaMensagem, used by both the
 * client route enviarMensagem and the public driver and attendant methods. The conversa helper
 * filters them by request, destination and side, and the conversa route marks messages not written
 * by the client as received and seen.
 */
package standin;

import static standin.RideEndpoints.agora;
import static standin.RideEndpoints.array;
import static standin.RideEndpoints.buscar;
import static standin.RideEndpoints.existente;
import static standin.RideEndpoints.id;
import static standin.RideEndpoints.novoId;
import static standin.RideEndpoints.resposta;
import static standin.RideEndpoints.solicitacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * After a ride: history, rating
 * (with the blacklist), problem reports, the chat of a request and the quick replies. Rides are RideEndpoints'
 * "Solicitacoes"; the seed's "SolicitacoesHistorico" (past and ongoing rides of seed client 4, dated "MinutosAtras"
 * minutes before the server starts) join them at start. The driver's and the attendants' side of the chat are the
 * public static methods below, as their apps would send.
 */
public final class AfterRideEndpoints {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** TipoEntidadeID: who writes */
    private static final int CLIENTE = 1, PRESTADOR = 2, ADMINISTRADOR = 3;

    static void register(StandInServer server) {
        carregarHistorico(server.state());
        on(server, "GET", "Cliente/ListaSolicitacoesHistorico", AfterRideEndpoints::historico);
        on(server, "GET", "Cliente/Solicitacao", r -> {
            JsonArray lista = new JsonArray();
            lista.add(daCliente(r.state, id(r, "solicitacaoID"), id(r, "clienteID")));
            return resposta("SolicitacaoCliente", lista);
        });
        on(server, "POST", "Avaliacao", AfterRideEndpoints::avaliar);
        on(server, "GET", "Motivo/GetMotivos", r -> {
            JsonArray motivos = new JsonArray();
            for (JsonElement e : array(r.state, "Motivo")) {
                if (e.getAsJsonObject().get("Tipo").getAsLong() == id(r, "tipo")) motivos.add(e.deepCopy());
            }
            return resposta("Motivos", motivos);
        });
        on(server, "POST", "Ocorrencia/CriarOcorrencia", AfterRideEndpoints::criarOcorrencia);
        on(server, "GET", "MensagemChat/MensagensCount", r -> {
            JsonObject count = new JsonObject();
            count.addProperty("Prestador", conversa(r.state, id(r, "solicitacaoID"), id(r, "destinoID"), PRESTADOR).size());
            count.addProperty("Administrador", conversa(r.state, id(r, "solicitacaoID"), id(r, "destinoID"), ADMINISTRADOR).size());
            return resposta("MensagensCount", count);
        });
        on(server, "GET", "MensagemChat/MensagemChatBySolicitacaoID", AfterRideEndpoints::conversa);
        on(server, "POST", "MensagemChat/EnviarMensagem", AfterRideEndpoints::enviarMensagem);
        on(server, "POST", "MensagemChat/RecebeuMensagem", r -> {
            JsonObject m = existente(buscar(array(r.state, "MensagemChat"), "MensagemChatID", id(r, "mensagemChatID")), "Mensagem não encontrada.");
            if (!m.has("DataHoraRecebeu")) m.addProperty("DataHoraRecebeu", agora());
            return new JsonObject();
        });
        on(server, "GET", "MensagemChatTemplate/MensagensCliente", r -> {
            long para = id(r, "paraTipoEntidadeID");
            JsonArray lista = new JsonArray();
            for (JsonElement e : array(r.state, "MensagemChatTemplate")) {
                JsonObject t = e.getAsJsonObject();
                long dono = t.get("ClienteID").getAsLong(), paraT = t.get("ParaTipoEntidadeID").getAsLong();
                if ((dono == 0 || dono == id(r, "clienteID")) && t.get("DeTipoEntidadeID").getAsLong() == CLIENTE
                        && (para == 0 || paraT == 0 || paraT == para)) lista.add(t);
            }
            return resposta("MensagemChatTemplate", lista);
        });
        on(server, "POST", "MensagemChatTemplate", r -> {
            if (id(r, "ClienteID") <= 0) throw new ApiError(400, "Cliente não informado.");
            JsonObject t = new JsonObject();
            t.addProperty("MensagemChatTemplateID", novoId(r.state, "MensagemChatTemplate"));
            t.addProperty("ClienteID", id(r, "ClienteID"));
            t.addProperty("PrestadorID", 0);
            t.addProperty("AdministradorID", 0);
            t.addProperty("DeTipoEntidadeID", id(r, "DeTipoEntidadeID"));
            t.addProperty("ParaTipoEntidadeID", id(r, "ParaTipoEntidadeID"));
            t.addProperty("Mensagem", texto(r));
            array(r.state, "MensagemChatTemplate").add(t);
            return resposta("MensagemChatTemplate", t);
        });
        on(server, "PUT", "MensagemChatTemplate", r -> {
            JsonObject t = template(r);
            if (id(r, "MensagemChatTemplateID") != id(r, "id")) throw new ApiError(400, "Mensagem inválida.");
            t.addProperty("Mensagem", texto(r));
            return resposta("MensagemChatTemplate", t);
        });
        on(server, "DELETE", "MensagemChatTemplate", r -> {
            array(r.state, "MensagemChatTemplate").remove(template(r));
            return new JsonObject();
        });
    }

    // ---------------------------------------------------------------- the driver's and the attendants' side

    /** The driver of a request writes to its client; the answer is the message (the Objeto of the MCN push). */
    public static JsonObject mensagemDoPrestador(State state, long solicitacaoID, String mensagem) {
        return mensagemRecebida(state, solicitacaoID, PRESTADOR, mensagem);
    }

    /** The attendance centre writes to the client of a request. */
    public static JsonObject mensagemDoAdministrador(State state, long solicitacaoID, String mensagem) {
        return mensagemRecebida(state, solicitacaoID, ADMINISTRADOR, mensagem);
    }

    private static JsonObject mensagemRecebida(State state, long solicitacaoID, int de, String mensagem) {
        synchronized (state) {
            JsonObject s = existente(solicitacao(state, solicitacaoID), "Solicitação não encontrada.").getAsJsonObject("objSolicitacao");
            return RideEndpoints.paraPush(novaMensagem(state, s, 0, de, de, mensagem));
        }
    }

    // ---------------------------------------------------------------- history and rating

    /** The seed's past rides join the stored ones, their dates counted back from now. */
    private static void carregarHistorico(State state) {
        LocalDateTime agora = LocalDateTime.now();
        for (JsonElement e : array(state, "SolicitacoesHistorico")) {
            JsonObject sc = e.getAsJsonObject().deepCopy();
            LocalDateTime criacao = agora.minusMinutes(sc.remove("MinutosAtras").getAsLong());
            JsonObject s = sc.getAsJsonObject("objSolicitacao");
            long status = s.get("StatusSolicitacaoID").getAsLong();
            s.addProperty("DataHoraCriacao", criacao.format(DATA));
            if (status == 3 || status == 4) s.addProperty("DataHoraColeta", criacao.plusMinutes(5).format(DATA));
            if (status == 4) {
                s.addProperty("DataHoraFim", criacao.plusMinutes(25).format(DATA));
                for (JsonElement d : sc.getAsJsonArray("lstDestino"))
                    d.getAsJsonObject().addProperty("DataHoraChegada", criacao.plusMinutes(25).format(DATA));
            }
            array(state, "Solicitacoes").add(sc);
        }
        for (JsonElement e : array(state, "MensagemChat")) {
            JsonObject m = e.getAsJsonObject();
            if (m.has("MinutosAtras")) m.addProperty("DataHoraEnviou", agora.minusMinutes(m.remove("MinutosAtras").getAsLong()).format(DATA));
        }
    }

    /** The client's closed rides, newest first, as the history list reads them (the Solicitacao with its stops and texts). */
    private static JsonElement historico(Request r) {
        List<JsonObject> fechadas = new ArrayList<>();
        for (JsonElement e : array(r.state, "Solicitacoes")) {
            JsonObject sc = e.getAsJsonObject(), s = sc.getAsJsonObject("objSolicitacao");
            long status = s.get("StatusSolicitacaoID").getAsLong();
            if (s.get("ClienteID").getAsLong() != id(r, "clienteID") || s.get("TipoSolicitacaoID").getAsLong() != 1 || status < 4 || status > 10) continue;
            JsonObject item = s.deepCopy();
            for (String campo : new String[]{"lstDestino", "ServicoNome", "StatusSolicitacaoDesc", "ValorTotal"}) item.add(campo, sc.get(campo));
            fechadas.add(item);
        }
        fechadas.sort(Comparator.comparing((JsonObject s) -> s.get("DataHoraCriacao").getAsString()).reversed());
        JsonArray lista = new JsonArray();
        fechadas.forEach(lista::add);
        return resposta("SolicitacaoLista", lista);
    }

    /** A rating of 1-5 stars for a finished ride, once; blackList=true keeps the client from that driver. */
    private static JsonElement avaliar(Request r) {
        long clienteID = id(r, "ClienteID"), nota = id(r, "Nota");
        JsonObject sc = daCliente(r.state, id(r, "SolicitacaoID"), clienteID);
        JsonObject s = sc.getAsJsonObject("objSolicitacao");
        if (s.get("StatusSolicitacaoID").getAsLong() != 4) throw new ApiError(400, "Só é possível avaliar uma viagem finalizada.");
        if (sc.get("objAvaliacao").isJsonObject()) throw new ApiError(400, "Esta viagem já foi avaliada.");
        if (nota < 1 || nota > 5) throw new ApiError(400, "Informe uma nota de 1 a 5 estrelas.");
        JsonObject avaliacao = new JsonObject();
        avaliacao.addProperty("AvaliacaoID", novoId(r.state, "Avaliacao"));
        avaliacao.addProperty("SolicitacaoID", s.get("SolicitacaoID").getAsLong());
        avaliacao.addProperty("ClienteID", clienteID);
        avaliacao.addProperty("Nota", nota);
        avaliacao.addProperty("Comentario", r.param("Comentario"));
        sc.add("objAvaliacao", avaliacao);
        if ("true".equals(r.param("blackList"))) {
            JsonObject item = new JsonObject();
            item.addProperty("ClienteID", clienteID);
            item.addProperty("PrestadorID", s.get("PrestadorID").getAsLong());
            if (!array(r.state, "BlackList").contains(item)) array(r.state, "BlackList").add(item);
        }
        return resposta("Avaliacao", avaliacao);
    }

    private static JsonObject daCliente(State state, long solicitacaoID, long clienteID) {
        JsonObject sc = solicitacao(state, solicitacaoID);
        if (sc == null || sc.getAsJsonObject("objSolicitacao").get("ClienteID").getAsLong() != clienteID)
            throw new ApiError(404, "Solicitação não encontrada.");
        return sc;
    }

    // ---------------------------------------------------------------- problem reports

    private static JsonElement criarOcorrencia(Request r) {
        JsonObject s = existente(solicitacao(r.state, id(r, "SolicitacaoID")), "Solicitação não encontrada.").getAsJsonObject("objSolicitacao");
        if (buscar(array(r.state, "Motivo"), "MotivoID", id(r, "MotivoID")) == null) throw new ApiError(400, "Escolha o motivo.");
        JsonObject ocorrencia = new JsonObject();
        ocorrencia.addProperty("OcorrenciaID", novoId(r.state, "Ocorrencia"));
        ocorrencia.add("SolicitacaoID", s.get("SolicitacaoID"));
        ocorrencia.addProperty("MotivoID", id(r, "MotivoID"));
        ocorrencia.addProperty("Observacao", r.param("Observacao"));
        ocorrencia.addProperty("DataHora", agora());
        JsonObject guardada = ocorrencia.deepCopy();
        String arquivo = r.param("Arquivo");
        if (arquivo != null && !arquivo.isEmpty()) {
            try {
                Base64.getMimeDecoder().decode(arquivo);
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "Foto inválida.");
            }
            guardada.addProperty("Arquivo", arquivo);
            guardada.addProperty("NomeArquivo", r.param("NomeArquivo"));
        }
        array(r.state, "Ocorrencia").add(guardada);
        return resposta("Ocorrencia", ocorrencia);
    }

    // ---------------------------------------------------------------- chat

    /** The messages of one conversation of a request (with the driver or the attendants; 0 = both), oldest first. */
    private static List<JsonObject> conversa(State state, long solicitacaoID, long destinoID, long com) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : array(state, "MensagemChat")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("SolicitacaoID").getAsLong() == solicitacaoID && m.get("DestinoID").getAsLong() == destinoID
                    && (com == 0 || m.has(com == PRESTADOR ? "PrestadorID" : "AdministradorID"))) lista.add(m);
        }
        return lista;
    }

    /** The conversation with who is on the other side; the client has now seen what was written to it. */
    private static JsonElement conversa(Request r) {
        JsonObject sc = existente(solicitacao(r.state, id(r, "solicitacaoID")), "Solicitação não encontrada.");
        JsonObject s = sc.getAsJsonObject("objSolicitacao");
        JsonObject prestador = buscar(array(r.state, "Prestador"), "PrestadorID", s.get("PrestadorID").getAsLong());
        JsonObject administrador = r.state.root().getAsJsonObject("Administrador");
        JsonObject usuarios = new JsonObject();
        usuarios.add("StatusSolicitacaoID", s.get("StatusSolicitacaoID"));
        usuarios.add("PrestadorNome", prestador == null ? JsonNull.INSTANCE : prestador.get("PrestadorNome"));
        usuarios.add("PrestadorFoto", prestador == null ? JsonNull.INSTANCE : prestador.get("Foto"));
        usuarios.add("AdministradorNome", administrador.get("AdministradorNome"));
        usuarios.add("AdministradorFoto", administrador.get("Foto"));
        JsonArray mensagens = new JsonArray();
        for (JsonObject m : conversa(r.state, s.get("SolicitacaoID").getAsLong(), id(r, "destinoID"), id(r, "paraTipoEntidadeID"))) {
            if (m.get("TipoEntidadeID").getAsInt() != CLIENTE) {
                if (!m.has("DataHoraRecebeu")) m.addProperty("DataHoraRecebeu", agora());
                if (!m.has("DataHoraVisualizou")) m.addProperty("DataHoraVisualizou", agora());
            }
            mensagens.add(m);
        }
        usuarios.add("lstMensagemChat", mensagens);
        return resposta("UsuariosMensagemChat", usuarios);
    }

    /** The client writes to the driver (during the ride) or to the attendants. */
    private static JsonElement enviarMensagem(Request r) {
        JsonObject s = daCliente(r.state, id(r, "SolicitacaoID"), id(r, "ClienteID")).getAsJsonObject("objSolicitacao");
        long para = id(r, "paraTipoEntidadeID");
        if (para != PRESTADOR && para != ADMINISTRADOR) throw new ApiError(400, "Destinatário inválido.");
        long status = s.get("StatusSolicitacaoID").getAsLong();
        if (para == PRESTADOR && (s.get("PrestadorID").getAsLong() == 0
                || (s.get("TipoSolicitacaoID").getAsLong() == 1 && status != 2 && status != 3)))
            throw new ApiError(400, "O chat com o motorista só fica disponível durante a viagem.");
        return resposta("MensagemChat", novaMensagem(r.state, s, id(r, "DestinoID"), CLIENTE, (int) para, texto(r)));
    }

    /**
     * A stored message of the conversation of a request with the driver (com 2) or the attendants (com 3): the client's
     * carry its id and that of who they are for, the other side's only their writer's.
     */
    private static JsonObject novaMensagem(State state, JsonObject s, long destinoID, int de, int com, String mensagem) {
        JsonObject m = new JsonObject();
        m.addProperty("MensagemChatID", novoId(state, "MensagemChat"));
        m.add("SolicitacaoID", s.get("SolicitacaoID"));
        m.addProperty("DestinoID", destinoID);
        if (de == CLIENTE) m.add("ClienteID", s.get("ClienteID"));
        if (com == PRESTADOR) m.add("PrestadorID", s.get("PrestadorID"));
        else m.add("AdministradorID", state.root().getAsJsonObject("Administrador").get("AdministradorID"));
        m.addProperty("Mensagem", mensagem);
        m.addProperty("DataHoraEnviou", agora());
        m.addProperty("TipoEntidadeID", de);
        m.add("TipoSolicitacao", s.get("TipoSolicitacaoID"));
        array(state, "MensagemChat").add(m);
        return m;
    }

    /** A quick reply of the client (the seed's general ones, ClienteID 0, stay as they are). */
    private static JsonObject template(Request r) {
        JsonObject t = existente(buscar(array(r.state, "MensagemChatTemplate"), "MensagemChatTemplateID", id(r, "id")), "Mensagem não encontrada.");
        if (t.get("ClienteID").getAsLong() == 0) throw new ApiError(400, "As mensagens padrão não podem ser alteradas.");
        return t;
    }

    // ---------------------------------------------------------------- helpers

    private static String texto(Request r) {
        String mensagem = r.param("Mensagem") == null ? "" : r.param("Mensagem").trim();
        if (mensagem.isEmpty()) throw new ApiError(400, "Digite a mensagem.");
        return mensagem;
    }

    private static void on(StandInServer server, String method, String path, StandInServer.Handler handler) {
        server.on(method, path, request -> {
            synchronized (request.state) {
                return handler.handle(request);
            }
        });
    }
}
