/*
 * Builds client records in the StandInServer's "Cliente" array and writes the session keys the app
 * reads from its SharedPreferences. novo appends a record whose id is one above the highest
 * already there and returns that same object. entrar copies the record's fields into the session,
 * so a test usually calls novo and then entrar. prefs reaches the same preferences file through
 * AppHost.app().
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import standin.StandInServer;

/** Test data of the start area: a new client on the stand-in server, and the session the app stores for one. */
final class Clientes {

    private Clientes() {
    }

    static SharedPreferences prefs() {
        return SharedPreferencesUtil.getAppSharedPreferences(AppHost.app());
    }

    /** A client of its own (password senha123, codes 1111 sent by SMS and e-mail). */
    static JsonObject novo(boolean telefoneValido, boolean emailValido) {
        // Gson hands back the array held in the server's state tree, so adding to it makes the
        // client visible to later requests.
        JsonArray todos = StandInServer.start().state().root().getAsJsonArray("Cliente");
        long id = 0;
        // Every element must carry a numeric ClienteID. For ids 1, 2 and 5 the maximum is 5 and
        // the new client gets 6. An empty array leaves 0, which gives 1.
        for (JsonElement e : todos) id = Math.max(id, e.getAsJsonObject().get("ClienteID").getAsLong());
        JsonObject c = new JsonObject();
        c.addProperty("ClienteID", ++id);
        c.addProperty("ClienteNome", "Cliente " + id);
        c.addProperty("Email", "cliente" + id + "@sampa.test");
        c.addProperty("Senha", "senha123");
        c.addProperty("Celular", "11900000000");
        c.addProperty("Foto", "");
        c.addProperty("fcmID", "");
        c.addProperty("TelefoneValido", telefoneValido);
        c.addProperty("EmailValido", emailValido);
        c.addProperty("NotaMedia", 4.5);
        c.addProperty("Saldo", 12.5);
        c.addProperty("CidadeID", 0);
        c.addProperty("CodigoSMS", "1111");
        c.addProperty("CodigoEmail", "1111");
        todos.add(c);
        return c;
    }

    /** The session as Cliente.login stores it. */
    static void entrar(JsonObject c) {
        // NOTA_MEDIA and SALDO are fixed at 1 and 0 rather than taken from the record. commit
        // writes synchronously, so a screen built right afterwards reads the new session.
        prefs().edit().putLong("USUARIO_ID", c.get("ClienteID").getAsLong())
                .putString("NOME", c.get("ClienteNome").getAsString())
                .putString("EMAIL", c.get("Email").getAsString())
                .putString("TELEFONE", c.get("Celular").getAsString())
                .putString("FOTO", c.get("Foto").getAsString())
                .putBoolean("TELEFONE_VALIDO", c.get("TelefoneValido").getAsBoolean())
                .putBoolean("EMAIL_VALIDO", c.get("EmailValido").getAsBoolean())
                .putFloat("NOTA_MEDIA", 1f)
                .putFloat("SALDO", 0f)
                .commit();
    }
}
