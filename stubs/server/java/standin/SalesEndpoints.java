package standin;

import com.google.gson.JsonElement;

/** Sales (inventory/API.md #78-82, with the shared #48/#49/#52): tipoSolicitacao 3. */
public final class SalesEndpoints {

    static void register(StandInServer server) {
    }

    /** Solicitacao/CriarSolicitacao for this kind of request (RideEndpoints hands it on). */
    static JsonElement criar(Request r) {
        throw new ApiError(501, "Ainda não disponível.");
    }
}
