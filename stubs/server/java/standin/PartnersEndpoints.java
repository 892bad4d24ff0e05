/*
 * Serves the partner routes from the seed in request.state. The list makes one pass over
 * "Parceiro", where a positive parceiroID overrides the other filters, and the cities route keeps
 * each seed city that a partner points at.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Partnerships: Parceiro/ListaParceiro (filter by city, type and name, or one by parceiroID), Parceiro/Cidades (the
 * seed's cities that have a partner), TipoParceiro. Seed: "Parceiro"
 * (each with its CidadeID and TipoParceiroID), "TipoParceiro".
 */
final class PartnersEndpoints {

    static void register(StandInServer server) {
        server.on("GET", "Parceiro/ListaParceiro", PartnersEndpoints::listaParceiro);
        server.on("GET", "Parceiro/Cidades", request -> {
            JsonArray cidades = new JsonArray();
            for (JsonElement e : request.state.root().getAsJsonArray("Cidade")) {
                long id = e.getAsJsonObject().get("CidadeID").getAsLong();
                for (JsonElement p : request.state.root().getAsJsonArray("Parceiro")) {
                    if (p.getAsJsonObject().get("CidadeID").getAsLong() == id) {
                        cidades.add(e);
                        break;
                    }
                }
            }
            return answer("Cidade", cidades);
        });
        server.on("GET", "TipoParceiro", request -> answer("TipoParceiro", request.state.root().getAsJsonArray("TipoParceiro")));
    }

    private static JsonElement listaParceiro(Request request) {
        long parceiroId = numero(request.param("parceiroID"));
        long cidadeId = numero(request.param("cidadeID"));
        long tipoId = numero(request.param("tipoParceiroID"));
        String nome = request.param("nome") == null ? "" : request.param("nome").trim().toLowerCase(Locale.ROOT);
        JsonArray lista = new JsonArray();
        for (JsonElement e : request.state.root().getAsJsonArray("Parceiro")) {
            JsonObject p = e.getAsJsonObject();
            if (parceiroId > 0 ? p.get("ParceiroID").getAsLong() == parceiroId
                    : (cidadeId == 0 || p.get("CidadeID").getAsLong() == cidadeId)
                    && (tipoId == 0 || p.get("TipoParceiroID").getAsLong() == tipoId)
                    && p.get("ParceiroNome").getAsString().toLowerCase(Locale.ROOT).contains(nome)) lista.add(p);
        }
        if (parceiroId > 0 && lista.size() == 0) throw new ApiError(404, "Parceiro não encontrado.");
        return answer("Parceiro", lista);
    }

    private static long numero(String valor) {
        return valor == null || valor.isEmpty() ? 0 : Long.parseLong(valor);
    }

    private static JsonObject answer(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer;
    }
}
