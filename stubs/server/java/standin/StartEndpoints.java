package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Base64;
import java.util.Locale;
import java.util.Random;

/**
 * The start area: FCM token, session check, version, city, banner, login, forgotten password, Google/Facebook
 * sign-in and linking, SMS validation, photo, genders, and the
 * sign-up and e-mail validation that CadastroActivity / ValidarEmailActivity call. Clients live in the seed's
 * "Cliente" list (Senha, FacebookID, GoogleID and the codes sent stay on the server). A code "sent" by SMS or e-mail
 * is kept on the client (CodigoSMS, CodigoEmail) and printed, the server's stand-in for the message.
 * ConfigMapsApi/Geocode answers as Google's Geocoding would, from the seed's "Lugares" (PlacesEndpoints).
 */
public final class StartEndpoints {

    /** what the server keeps to itself */
    private static final String[] PRIVADOS = {"Senha", "FacebookID", "GoogleID", "CodigoSMS", "CodigoEmail",
            "Versao", "VersaoDispositivo", "ModeloDispositivo"};
    private static final Random RANDOM = new Random();
    /** how far from a point a place of the seed still is its address (m) */
    private static final double RAIO_GEOCODE = 3000;

    static void register(StandInServer server) {
        server.on("POST", "Cliente/Login", StartEndpoints::login);
        server.on("POST", "Cliente/LoginOauth", StartEndpoints::loginOauth);
        server.on("POST", "Cliente/EsqueciMinhaSenha", request -> {
            JsonObject cliente = porEmail(request.state, request.param("email"));
            if (cliente == null) throw new ApiError(404, "E-mail não cadastrado.");
            System.out.println("stand-in: e-mail to " + texto(cliente, "Email") + ": password reset link");
            return mensagem("Enviamos para " + texto(cliente, "Email") + " as instruções para criar uma nova senha.");
        });
        server.on("POST", "Cliente/Cadastrar", StartEndpoints::cadastrar);
        server.on("GET", "GeneroUsuario", request -> {
            JsonObject answer = new JsonObject();
            answer.add("GeneroUsuario", request.state.root().get("GeneroUsuario").deepCopy());
            return answer;
        });
        server.on("POST", "Cliente/EnviaCodigoSMS", request -> {
            JsonObject cliente = cliente(request.state, request.param("id"));
            String celular = request.param("celular").replaceAll("\\D", "");
            if (celular.length() < 10) throw new ApiError(400, "Número de celular inválido.");
            cliente.addProperty("Celular", celular);
            cliente.addProperty("TelefoneValido", false);
            enviarSms(cliente);
            return new JsonObject();
        });
        server.on("POST", "Cliente/VerificaCodigoSMS", request -> verificar(request, "CodigoSMS", "TelefoneValido"));
        server.on("POST", "Cliente/EnviaCodigoEmail", request -> {
            JsonObject cliente = cliente(request.state, request.param("id"));
            String email = request.param("email").trim();
            JsonObject outro = porEmail(request.state, email);
            if (outro != null && outro != cliente) throw new ApiError(409, "E-mail já cadastrado.");
            cliente.addProperty("Email", email);
            cliente.addProperty("EmailValido", false);
            enviarEmail(cliente);
            return new JsonObject();
        });
        server.on("POST", "Cliente/VerificaCodigoEmail", request -> verificar(request, "CodigoEmail", "EmailValido"));
        server.on("GET", "Cliente/DadosPrincipais", request -> {
            JsonObject answer = new JsonObject();
            answer.add("Cliente", publico(cliente(request.state, request.param("id"))));
            return answer;
        });
        server.on("POST", "Cliente/AtualizarFcm", request -> {
            cliente(request.state, request.param("clienteID")).addProperty("fcmID", request.param("fcmId"));
            return new JsonObject();
        });
        server.on("POST", "Cliente/AtualizarVersao", request -> {
            JsonObject cliente = cliente(request.state, request.param("clienteID"));
            for (String nome : new String[]{"versao", "versaoDispositivo", "modeloDispositivo"}) {
                cliente.addProperty(Character.toUpperCase(nome.charAt(0)) + nome.substring(1), request.param(nome));
            }
            return new JsonObject();
        });
        server.on("PUT", "Cliente/AtualizarCidade", request -> {
            JsonObject cliente = cliente(request.state, request.param("id"));
            long cidadeId = cidadeId(request.state, request.param("CidadeDesc"), request.param("EstadoDesc"));
            cliente.addProperty("CidadeID", cidadeId);
            JsonObject answer = new JsonObject();
            answer.addProperty("CidadeID", cidadeId);
            return answer;
        });
        server.on("GET", "BannerNotificacao", StartEndpoints::banner);
        server.on("POST", "ConfigMapsApi/Geocode", StartEndpoints::geocode);
        server.on("POST", "Cliente/GravarAlterarFoto", request -> {
            JsonObject cliente = cliente(request.state, request.param("clienteID"));
            byte[] foto;
            try {
                foto = Base64.getMimeDecoder().decode(request.param("Arquivo"));
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new ApiError(400, "Arquivo inválido.");
            }
            if (foto.length == 0) throw new ApiError(400, "Arquivo inválido.");
            String url = server.saveFile("cliente-" + texto(cliente, "ClienteID") + "-" + System.nanoTime()
                    + request.param("NomeArquivo"), foto);
            cliente.addProperty("Foto", url);
            JsonObject answer = new JsonObject();
            answer.addProperty("Foto", url);
            return answer;
        });
    }

    /** The client of an id (the request's text), else a 404 answer. */
    public static JsonObject cliente(State state, String id) {
        for (JsonElement e : state.root().getAsJsonArray("Cliente")) {
            if (texto(e.getAsJsonObject(), "ClienteID").equals(id)) return e.getAsJsonObject();
        }
        throw new ApiError(404, "Cliente não encontrado.");
    }

    /** A client as the app sees it. */
    public static JsonObject publico(JsonObject cliente) {
        JsonObject copia = cliente.deepCopy();
        for (String nome : PRIVADOS) copia.remove(nome);
        return copia;
    }

    private static JsonElement login(Request request) {
        JsonObject cliente = porEmail(request.state, request.param("login"));
        if (cliente == null || !texto(cliente, "Senha").equals(request.param("senha")))
            throw new ApiError(400, "E-mail ou senha inválidos.");
        return entrar(request, cliente, null);
    }

    /**
     * By the Google/Facebook id when it is linked; else an account of the e-mail is linked once its password is given
     * (without it the client goes back with Senha "" for the app to ask it); else the sign-in data goes back as
     * LoginOAuthModelApp for the sign-up.
     */
    private static JsonElement loginOauth(Request request) {
        String facebookID = request.param("facebookID"), googleID = request.param("googleID");
        for (JsonElement e : request.state.root().getAsJsonArray("Cliente")) {
            JsonObject cliente = e.getAsJsonObject();
            if ((facebookID != null && facebookID.equals(texto(cliente, "FacebookID")))
                    || (googleID != null && googleID.equals(texto(cliente, "GoogleID")))) return entrar(request, cliente, "*");
        }
        JsonObject cliente = porEmail(request.state, request.param("login"));
        String senha = request.param("senha");
        if (cliente != null && (senha == null || senha.isEmpty())) {
            JsonObject answer = new JsonObject();
            JsonObject vincular = publico(cliente);
            vincular.addProperty("Senha", "");
            answer.add("Cliente", vincular);
            return answer;
        }
        if (cliente != null) {
            if (!texto(cliente, "Senha").equals(senha)) throw new ApiError(400, "Senha inválida.");
            if (facebookID != null) cliente.addProperty("FacebookID", facebookID);
            if (googleID != null) cliente.addProperty("GoogleID", googleID);
            return entrar(request, cliente, "*");
        }
        JsonObject modelo = new JsonObject();
        for (String nome : new String[]{"facebookID", "googleID", "login", "senha", "fcmId", "plataforma",
                "versaoDispositivo", "modeloDispositivo", "usuarioNome"}) {
            modelo.addProperty(nome, request.param(nome));
        }
        JsonObject answer = new JsonObject();
        answer.add("LoginOAuthModelApp", modelo);
        return answer;
    }

    /** The device that logs in becomes the client's (fcmID), which the session check compares. */
    private static JsonObject entrar(Request request, JsonObject cliente, String senha) {
        if (request.param("fcmId") != null) cliente.addProperty("fcmID", request.param("fcmId"));
        JsonObject answer = new JsonObject();
        JsonObject publico = publico(cliente);
        if (senha != null) publico.addProperty("Senha", senha);
        answer.add("Cliente", publico);
        return answer;
    }

    private static JsonElement cadastrar(Request request) {
        String email = request.param("Email");
        String senha = request.param("Senha");
        if (email == null || email.trim().isEmpty() || senha == null || senha.isEmpty() || request.param("ClienteNome") == null)
            throw new ApiError(400, "Preencha nome, e-mail e senha.");
        if (porEmail(request.state, email) != null) throw new ApiError(409, "E-mail já cadastrado.");
        JsonArray clientes = request.state.root().getAsJsonArray("Cliente");
        long id = 0;
        for (JsonElement e : clientes) id = Math.max(id, e.getAsJsonObject().get("ClienteID").getAsLong());
        JsonObject cliente = new JsonObject();
        cliente.addProperty("ClienteID", id + 1);
        for (String nome : new String[]{"ClienteNome", "Email", "CPFouCNPJ", "Celular", "Senha", "Plataforma", "FacebookID", "GoogleID"}) {
            String valor = request.param(nome);
            if (valor != null && !valor.isEmpty()) cliente.addProperty(nome, valor.trim());
        }
        String genero = request.param("GeneroUsuarioID");
        cliente.add("GeneroUsuarioID", genero == null || genero.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(Long.parseLong(genero)));
        cliente.addProperty("fcmID", request.param("fcmID"));
        cliente.addProperty("Foto", "");
        cliente.addProperty("StatusClienteID", 1);
        cliente.addProperty("Ativo", 1);
        cliente.addProperty("TelefoneValido", false);
        cliente.addProperty("EmailValido", false);
        cliente.addProperty("NotaMedia", 5.0);
        cliente.addProperty("Saldo", 0.0);
        cliente.addProperty("CidadeID", 0);
        cliente.addProperty("ClienteVerificado", false);
        clientes.add(cliente);
        AccountEndpoints.indicar(request.state, request.param("CodigoIndicacao"), cliente);
        enviarSms(cliente);
        enviarEmail(cliente);
        JsonObject answer = new JsonObject();
        answer.add("Cliente", publico(cliente));
        return answer;
    }

    /** The banner of the client's city, else the one for everybody; null when there is none. */
    private static JsonElement banner(Request request) {
        JsonElement escolhido = JsonNull.INSTANCE;
        for (JsonElement e : request.state.root().getAsJsonArray("BannerNotificacao")) {
            JsonObject banner = e.getAsJsonObject();
            String cidade = texto(banner, "CidadeDesc");
            if (cidade.isEmpty() && escolhido.isJsonNull()) escolhido = banner;
            if (!cidade.isEmpty() && cidade.equalsIgnoreCase(request.param("cidade"))
                    && texto(banner, "EstadoSigla").equalsIgnoreCase(request.param("estado"))) {
                escolhido = banner;
                break;
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("BannerNotificacao", escolhido);
        return answer;
    }

    /** The address of the place nearest the point (Lat, Lng), at that point; else the first place whose address holds every word of Param. */
    private static JsonElement geocode(Request request) {
        JsonObject lugar = null;
        if (request.param("Lat") != null) {
            double lat = PlacesEndpoints.numero(request.param("Lat")), lng = PlacesEndpoints.numero(request.param("Lng"));
            lugar = PlacesEndpoints.lugarMaisProximo(request.state, lat, lng);
            if (lugar != null && PlacesEndpoints.distancia(lat, lng, PlacesEndpoints.latitude(lugar), PlacesEndpoints.longitude(lugar)) > RAIO_GEOCODE)
                lugar = null;
        } else {
            String[] palavras = PlacesEndpoints.normalizar(request.param("Param")).split("[\\s,-]+");
            for (JsonElement e : request.state.root().getAsJsonArray("Lugares")) {
                JsonObject l = e.getAsJsonObject();
                String endereco = PlacesEndpoints.normalizar(String.join(" ", texto(l, "Nome"), texto(l, "Logradouro"),
                        texto(l, "Numero"), texto(l, "Bairro"), texto(l, "Cidade"), texto(l, "Estado"), texto(l, "CEP")));
                boolean todas = true;
                for (String palavra : palavras) todas &= endereco.contains(palavra);
                if (todas) {
                    lugar = l;
                    break;
                }
            }
        }
        JsonObject objeto = new JsonObject();
        JsonArray results = new JsonArray();
        // At most one result is built here (the nearest seed place within 3000 m of the point, or
        // the first seed place whose address holds every word of Param), whereas Google's
        // Geocoding can answer one request with several results.
        if (lugar != null) results.add(PlacesEndpoints.googleResult(lugar));
        if (lugar != null && request.param("Lat") != null) {
            // a geocoder answers for the point it was asked about
            JsonObject location = results.get(0).getAsJsonObject().getAsJsonObject("geometry").getAsJsonObject("location");
            location.addProperty("lat", PlacesEndpoints.numero(request.param("Lat")));
            location.addProperty("lng", PlacesEndpoints.numero(request.param("Lng")));
        }
        // Only OK or ZERO_RESULTS is ever given here, whereas Google's Geocoding also answers with
        // other statuses, such as INVALID_REQUEST, REQUEST_DENIED or OVER_QUERY_LIMIT.
        objeto.addProperty("status", lugar == null ? "ZERO_RESULTS" : "OK");
        objeto.add("results", results);
        JsonObject geocode = new JsonObject();
        geocode.addProperty("MapsApiID", 1);
        geocode.add("Objeto", objeto);
        JsonObject answer = new JsonObject();
        answer.add("Geocode", geocode);
        return answer;
    }

    /** The seed's city of that name in that state (sigla or name), 0 when it is not served. */
    private static long cidadeId(State state, String cidadeDesc, String estadoDesc) {
        for (JsonElement e : state.root().getAsJsonArray("Cidade")) {
            JsonObject cidade = e.getAsJsonObject();
            if (!texto(cidade, "CidadeDesc").equalsIgnoreCase(cidadeDesc)) continue;
            for (JsonElement f : state.root().getAsJsonArray("Estado")) {
                JsonObject estado = f.getAsJsonObject();
                if (estado.get("EstadoID").getAsLong() == cidade.get("EstadoID").getAsLong()
                        && (texto(estado, "Sigla").equalsIgnoreCase(estadoDesc) || texto(estado, "EstadoDesc").equalsIgnoreCase(estadoDesc)))
                    return cidade.get("CidadeID").getAsLong();
            }
        }
        return 0;
    }

    /** The code sent last validates the phone / e-mail. */
    private static JsonElement verificar(Request request, String codigo, String valido) {
        JsonObject cliente = cliente(request.state, request.param("id"));
        if (!texto(cliente, codigo).equals(request.param("codigo"))) throw new ApiError(400, "Código inválido.");
        cliente.addProperty(valido, true);
        cliente.remove(codigo);
        return new JsonObject();
    }

    private static JsonObject porEmail(State state, String email) {
        if (email == null) return null;
        for (JsonElement e : state.root().getAsJsonArray("Cliente")) {
            if (texto(e.getAsJsonObject(), "Email").equalsIgnoreCase(email.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static void enviarSms(JsonObject cliente) {
        cliente.addProperty("CodigoSMS", codigo(texto(cliente, "CodigoSMS")));
        System.out.println("stand-in: SMS to " + texto(cliente, "Celular") + ": code " + texto(cliente, "CodigoSMS"));
    }

    private static void enviarEmail(JsonObject cliente) {
        cliente.addProperty("CodigoEmail", codigo(texto(cliente, "CodigoEmail")));
        System.out.println("stand-in: e-mail to " + texto(cliente, "Email") + ": code " + texto(cliente, "CodigoEmail"));
    }

    /** A new code, never the one sent before. */
    private static String codigo(String anterior) {
        String codigo;
        do codigo = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000)); while (codigo.equals(anterior));
        return codigo;
    }

    private static JsonObject mensagem(String texto) {
        JsonObject answer = new JsonObject();
        answer.addProperty("mensagem", texto);
        return answer;
    }

    static String texto(JsonObject objeto, String nome) {
        JsonElement valor = objeto.get(nome);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }
}
