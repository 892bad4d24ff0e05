package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in of the app's backend (which can't be had): a JDK HttpServer on 127.0.0.1 that follows the
 * backend's transport and answers from in-memory state seeded by seed.json.
 * <ul>
 * <li>/api/&lt;path&gt;: Basic credentials checked (CLUBER_SERVER_USERNAME/PASSWORD); when the request
 * carries DevTheta: true, query values and {"body": ...} bodies are decrypted and the answer is encrypted
 * and marked DevSigma: true (key pair CLUBER_SERVER_CRYPTO/_IV). Endpoints: {@link #on}.</li>
 * <li>/firebase/&lt;path&gt;.json: the Firebase Realtime Database REST read of the seed's "firebase"
 * tree, unauthenticated, plain JSON (null for a missing node).</li>
 * </ul>
 * Settings: system property or environment variable (the pom sets them), port CLUBER_SERVER_PORT (8089).
 */
public final class StandInServer {

    /** Answers one decoded request with a JSON value; throws {@link ApiError} for an error answer. */
    public interface Handler {
        JsonElement handle(Request request);
    }

    private static StandInServer instance;

    /** The server key pair (transport) and the app key pair (values the app opens with CryptoSecurity.decrypt). */
    public final Aes serverCrypto = new Aes(setting("CLUBER_SERVER_CRYPTO"), setting("CLUBER_SERVER_CRYPTO_IV"));
    public final Aes appCrypto = new Aes(setting("CLUBER_CRYPTO_KEY"), setting("CLUBER_CRYPTO_IV"));
    private final String authorization = "Basic " + Base64.getEncoder().encodeToString(
            (setting("CLUBER_SERVER_USERNAME") + ":" + setting("CLUBER_SERVER_PASSWORD")).getBytes(StandardCharsets.UTF_8));
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final State state;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Handler> externos = new ConcurrentHashMap<>();

    private StandInServer() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/seed.json")) {
            state = new State(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // endpoint groups, one class per job area
        ConfigEndpoints.register(this);
        StartEndpoints.register(this);
        PlacesEndpoints.register(this);
        RideEndpoints.register(this);
        AccountEndpoints.register(this);
        PaymentEndpoints.register(this);
        AfterRideEndpoints.register(this);
        DeliveryEndpoints.register(this);
        PartnersEndpoints.register(this);
        ReturnsEndpoints.register(this);
        SalesEndpoints.register(this);
    }

    /** Starts the server once per JVM (class loader) and returns it; later calls return the running one. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            StandInServer server = new StandInServer();
            server.listen(Integer.parseInt(setting("CLUBER_SERVER_PORT", "8089")));
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + setting("CLUBER_SERVER_PORT", "8089") + "/api/");
    }

    public State state() {
        return state;
    }

    /** Registers the handler of method + path (relative to /api/, e.g. "ConfigSistema/ConfigApp"). */
    public void on(String method, String path, Handler handler) {
        handlers.put(method + " " + path, handler);
    }

    /**
     * Registers the stand-in of an outside API under its own path prefix (e.g. "/cep/viacep/"), before the server
     * listens: no credentials, no encryption, plain JSON; the request's path is what follows the prefix.
     */
    public void onExterno(String prefix, Handler handler) {
        externos.put(prefix, handler);
    }

    /** Keeps an uploaded file and returns the URL that serves it (/arquivos/&lt;name&gt;, unauthenticated). */
    public String saveFile(String name, byte[] data) {
        files.put(name, data);
        return "http://127.0.0.1:" + setting("CLUBER_SERVER_PORT", "8089") + "/arquivos/" + name;
    }

    static String setting(String name) {
        String value = setting(name, null);
        if (value == null) throw new IllegalStateException(name + " is not set (environment variable or system property)");
        return value;
    }

    static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : fallback;
    }

    private void listen(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/api/", this::api);
            server.createContext("/firebase/", this::firebase);
            server.createContext("/mapa/", e -> send(e, 200, "text/plain; charset=utf-8", RideEndpoints.paginaViagem(this, e.getRequestURI().getRawQuery())));
            server.createContext("/staticmap/", e -> send(e, 200, "image/png", mapaEstatico(e.getRequestURI().toString())));
            server.createContext("/arquivos/", exchange -> {
                String nome = exchange.getRequestURI().getPath().substring("/arquivos/".length());
                byte[] data = files.get(nome);
                if (data == null) try (InputStream in = StandInServer.class.getResourceAsStream("/arquivos/" + nome)) {
                    if (in != null) data = in.readAllBytes();
                }
                if (data == null) send(exchange, 404, "text/plain; charset=utf-8", "Arquivo não encontrado.");
                else send(exchange, 200, "application/octet-stream", data);
            });
            externos.forEach((prefix, handler) -> server.createContext(prefix, exchange -> externo(exchange, prefix, handler)));
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: port " + port, e);
        }
    }

    /**
     * A static map (Google, Mapbox, HERE), whose renderer isn't rebuilt: one plain PNG, a solid rectangle of the size
     * that the URL asks for (Google's size=WxH, Mapbox's /WxH, HERE's w= and h=), else 600x300.
     */
    static byte[] mapaEstatico(String url) {
        int largura = 600, altura = 300;
        Matcher tamanho = Pattern.compile("(?:size=|/)(\\d+)x(\\d+)").matcher(url);
        Matcher w = Pattern.compile("[?&]w=(\\d+)").matcher(url), h = Pattern.compile("[?&]h=(\\d+)").matcher(url);
        if (tamanho.find()) {
            largura = Integer.parseInt(tamanho.group(1));
            altura = Integer.parseInt(tamanho.group(2));
        } else if (w.find() && h.find()) {
            largura = Integer.parseInt(w.group(1));
            altura = Integer.parseInt(h.group(1));
        }
        BufferedImage imagem = new BufferedImage(Math.max(1, Math.min(largura, 2048)), Math.max(1, Math.min(altura, 2048)), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagem.createGraphics();
        g.setColor(new Color(0xA5D6A7));
        g.fillRect(0, 0, imagem.getWidth(), imagem.getHeight());
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagem, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    private void api(HttpExchange exchange) throws IOException {
        boolean encrypted = "true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("DevTheta"));
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        JsonElement answer;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                throw new ApiError(401, "Acesso não autorizado.");
            Handler handler = handlers.get(method + " " + path);
            if (handler == null) throw new ApiError(404, "Recurso não encontrado: " + method + " " + path);
            Request request = new Request(method, path, query(exchange.getRequestURI().getRawQuery(), encrypted),
                    body(exchange.getRequestBody(), encrypted), state);
            answer = handler.handle(request);
        } catch (ApiError e) {
            status = e.status;
            answer = error(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(new ApiError(500, "Erro no servidor."));
        }
        String text = answer == null ? "{}" : answer.toString();
        System.out.println("stand-in: " + method + " /api/" + path + " -> " + status);
        if (encrypted) {
            exchange.getResponseHeaders().set("DevSigma", "true");
            send(exchange, status, "text/plain; charset=utf-8", serverCrypto.encrypt(text));
        } else {
            send(exchange, status, "application/json; charset=utf-8", text);
        }
    }

    private void externo(HttpExchange exchange, String prefix, Handler handler) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            answer = handler.handle(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(prefix.length()),
                    query(exchange.getRequestURI().getRawQuery(), false), new JsonObject(), state));
        } catch (ApiError e) {
            status = e.status;
            answer = error(e);
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString());
    }

    private void firebase(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/firebase".length());
        JsonElement node = path.endsWith(".json") && "GET".equals(exchange.getRequestMethod())
                ? state.node("firebase/" + path.substring(0, path.length() - ".json".length())) : null;
        send(exchange, 200, "application/json; charset=utf-8", (node == null ? JsonNull.INSTANCE : node).toString());
    }

    private static JsonObject error(ApiError e) {
        JsonObject json = new JsonObject();
        json.addProperty("Message", e.getMessage());
        json.addProperty("Code", e.status);
        if (e.obj != null) json.add("Obj", e.obj);
        return json;
    }

    private Map<String, String> query(String rawQuery, boolean encrypted) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (encrypted && !value.isEmpty()) {
                // values that the caller had put in the URL with Uri.encode arrive encrypted in that form
                value = percentDecode(serverCrypto.decrypt(value));
            }
            query.put(name, value);
        }
        return query;
    }

    private static String percentDecode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private JsonObject body(InputStream in, boolean encrypted) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(text).getAsJsonObject();
            if (encrypted && body.has("body")) {
                body = JsonParser.parseString(serverCrypto.decrypt(body.get("body").getAsString())).getAsJsonObject();
            }
            return body;
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiError(400, "Corpo da requisição inválido.");
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
