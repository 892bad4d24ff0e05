package br.com.wellaren.cluberlibrary.ui;

import android.content.Context;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.StartEndpoints;

/** Test data and waiting of the account area's tests. */
final class Conta {

    private Conta() {
    }

    /** A new client on the stand-in server, a copy of seeded client 1 with its own id and e-mail, logged in. */
    static JsonObject entrar(long id) {
        StandInServer server = StandInServer.start();
        JsonObject cliente = StartEndpoints.cliente(server.state(), "1").deepCopy();
        cliente.addProperty("ClienteID", id);
        cliente.addProperty("Email", "cliente" + id + "@sampa.test");
        cliente.remove("CodigoIndicacao");
        server.state().root().getAsJsonArray("Cliente").add(cliente);
        return entrar(cliente);
    }

    /** Stores the session as Cliente.login does. */
    static JsonObject entrar(JsonObject cliente) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.getAppSharedPreferences(context).edit()
                .putLong("USUARIO_ID", cliente.get("ClienteID").getAsLong())
                .putString("NOME", cliente.get("ClienteNome").getAsString())
                .putString("EMAIL", cliente.get("Email").getAsString())
                .putString("TELEFONE", cliente.get("Celular").getAsString())
                .putString("FOTO", cliente.get("Foto").getAsString())
                .putBoolean("TELEFONE_VALIDO", cliente.get("TelefoneValido").getAsBoolean())
                .putFloat("NOTA_MEDIA", cliente.get("NotaMedia").getAsFloat())
                .putBoolean("EMAIL_VALIDO", cliente.get("EmailValido").getAsBoolean())
                .commit();
        return cliente;
    }

    /** Lets the main looper (Volley's answers, posted callbacks) and the host's services run until the condition holds, at most 30 s. */
    static void aguardar(BooleanSupplier condicao) throws InterruptedException {
        if (!condicao.getAsBoolean()) AppHost.esperar(condicao);
    }
}
