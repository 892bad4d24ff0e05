/*
 * Gives each ride test a client of its own. Before every test it drops leftover requests and work,
 * clones the server's first client under a new id, stores that id in the app's preferences, and
 * provides a located, bindable GPS service. The helpers pump the main looper until a condition
 * holds, find started screens, list rows and dialogs, and create rides with direct POSTs to the
 * server.
 */
package br.com.wellaren.cluberlibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** What the ride tests share: a new client of their own, logged in near Praça da Sé, and the stand-in server. */
public abstract class RideTestBase {

    /**
     * Used both as the device's last known fix and as the ride's origin.
     */
    protected static final double LAT = -23.5489, LNG = -46.6388;
    /**
     * Static, so ids keep rising across tests in one JVM and each test gets a client not used
     * before, starting at 9001.
     */
    private static long ultimoCliente = 9000;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final StandInServer server = StandInServer.start();
    protected long clienteID;

    @Before
    public void entrar() {
        // Comes first, so that answers and jobs left over from the previous test can't land on
        // this test's client.
        AppHost.semRespostasAnteriores();
        clienteID = ++ultimoCliente;
        // deepCopy keeps the first client unchanged while the copy gets a new id and email; the
        // copy is appended after the existing clients.
        JsonObject cliente = server.state().root().getAsJsonArray("Cliente").get(0).getAsJsonObject().deepCopy();
        cliente.addProperty("ClienteID", clienteID);
        cliente.addProperty("Email", "corrida" + clienteID + "@sampa.test");
        server.state().root().getAsJsonArray("Cliente").add(cliente);
        // clear() drops whatever an earlier test stored; commit writes synchronously, so the
        // values are in place before any screen reads them.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().clear().putLong("USUARIO_ID", clienteID)
                .putBoolean("LIBERA_UTILIZA_MOBILIDADE", true).commit();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(LAT);
        gps.setLongitude(LNG);
        gps.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        GpsServiceBind gpsService = Robolectric.buildService(GpsServiceBind.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpsServiceBind.class),
                new ComponentName(app, GpsServiceBind.class), gpsService.onBind(null));
    }

    /** Runs the main looper (Volley answers, the screens' timers) and the host's services until the condition holds. */
    protected static void aguardar(String oQue, BooleanSupplier feito) {
        // Checks once before waiting, so a condition that already holds costs no looper time. On
        // timeout the test fails naming what it waited for, e.g. "esperando a próxima tela".
        if (!feito.getAsBoolean() && !AppHost.esperar(feito)) fail("esperando " + oQue);
    }

    /** The next screen the activity started, once it has. */
    protected static Intent proximaTela(Activity activity) {
        Intent[] proxima = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so successive calls see
        // successive screens.
        aguardar("a próxima tela", () -> (proxima[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return proxima[0];
    }

    /** Taps the row of the list that shows the text, once it is there. */
    protected static void clicarItem(RecyclerView lista, String texto) {
        View[] linha = new View[1];
        aguardar(texto + " na lista", () -> {
            for (int i = 0; i < lista.getChildCount(); i++) {
                // Matches text anywhere in the row, nested views included; when several rows
                // match, the last one wins.
                if (textos(lista.getChildAt(i)).contains(texto)) linha[0] = lista.getChildAt(i);
            }
            return linha[0] != null;
        });
        linha[0].performClick();
    }

    private static String textos(View view) {
        // Each TextView adds its text plus a newline, and contains matches substrings, so a short
        // text also matches a longer label that includes it.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder textos = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos.append(textos(((ViewGroup) view).getChildAt(i)));
        }
        return textos.toString();
    }

    /** Taps the positive button of the dialog on screen. */
    protected static void confirmar() {
        // Takes the most recent dialog, which may be the androidx or the platform AlertDialog. The
        // two share no type that declares getButton, hence the cast for each type.
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        (dialogo instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialogo).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialogo).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /** A ride of this client from Praça da Sé to the MASP, created on the server as the map does it. */
    protected SolicitacaoCliente novaCorrida(long tipoPagamentoID) {
        // The simulation runs first because the ride built below carries its SimulacaoID.
        JsonObject calculo = api("ServicoItem/CalcularValores?simulacao=true",
                "{\"distancia\":\"2.9\",\"tempo\":\"7\",\"clienteID\":\"" + clienteID + "\",\"quantidadeDestinos\":\"1\"}");
        String corrida = "{\"ClienteID\":\"" + clienteID + "\",\"SimulacaoID\":\"" + calculo.getAsJsonObject("CalculoServicoItem").get("SimulacaoID")
                + "\",\"OrigemEndereco\":\"Praça da Sé, 1\",\"OrigemLat\":\"" + LAT + "\",\"OrigemLon\":\"" + LNG
                + "\",\"CidadeDesc\":\"São Paulo\",\"EstadoSigla\":\"SP\",\"DistanciaEstimada\":\"2.9\",\"TempoEstimado\":\"7\","
                + "\"TipoPagamentoID\":\"" + tipoPagamentoID + "\",\"CartaoID\":\"0\",\"objCalculoServicoItem\":{\"ServicoItemID\":1},"
                + "\"lstDestino\":[{\"DestinoEndereco\":\"MASP\",\"CidadeDesc\":\"São Paulo\",\"EstadoSigla\":\"SP\","
                + "\"Lat\":\"-23.5614\",\"Lon\":\"-46.6559\",\"PlaceID\":\"standin-sp-masp\",\"MapsApiID\":1,\"Sequencia\":1}]}";
        // The response's SolicitacaoCliente is serialized again and decoded with the app's own
        // decoder, so the test holds the same type the screens use.
        return SolicitacaoCliente.decodeJson(api("Solicitacao/CriarSolicitacao", corrida).get("SolicitacaoCliente").toString());
    }

    /** A POST to the stand-in server in plain text (no DevTheta), as a test's setup. */
    protected static JsonObject api(String path, String body) {
        try {
            HttpURLConnection conexao = (HttpURLConnection) new URL("http://127.0.0.1:" + setting("CLUBER_SERVER_PORT", "8089")
                    + "/api/" + path).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (setting("CLUBER_SERVER_USERNAME", "") + ":" + setting("CLUBER_SERVER_PASSWORD", "")).getBytes(StandardCharsets.UTF_8)));
            conexao.setDoOutput(true);
            conexao.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            // Status 400 and above is read from the error stream, so a failing call still returns
            // its JSON body instead of throwing; a body that is not a JSON object throws in the
            // parser.
            try (InputStream in = conexao.getResponseCode() < 400 ? conexao.getInputStream() : conexao.getErrorStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            // I/O failures become AssertionError, so they fail the test without a throws clause in
            // every caller.
            throw new AssertionError(e);
        }
    }

    private static String setting(String nome, String padrao) {
        // A system property wins over the environment variable of the same name. With neither set,
        // the port is 8089 and the username and password are empty.
        String valor = System.getProperty(nome, System.getenv(nome));
        return valor != null ? valor : padrao;
    }
}
