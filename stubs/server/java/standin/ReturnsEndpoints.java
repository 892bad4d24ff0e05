package standin;

import com.google.gson.JsonElement;

/** Returns of lost items (inventory/API.md #73-77, with the shared #48/#49/#52): tipoSolicitacao 2. */
public final class ReturnsEndpoints {

    static void register(StandInServer server) {
    }

    /** Solicitacao/CriarSolicitacao for this kind of request (RideEndpoints hands it on). */
    static JsonElement criar(Request r) {
        throw new ApiError(501, "Ainda não disponível.");
    }
}
