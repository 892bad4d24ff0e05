package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The account area: client, profile and address, the password change,
 * contact, the client's ratings (seed "AvaliacaoCliente", given by the providers), the referral campaigns
 * and code, referral history (seed "IndicacaoHistorico"; DiasAtras becomes DataHora when the server starts),
 * the alerts and their unread count (seed "AlertaNotificacao"). The referral codes of the seed's clients are in
 * "CodigoIndicacao" (client id: code); a code generated later is kept on the client.
 * Outside APIs of the CEP look-up, unauthenticated and plain under /cep/: ViaCEP, Postmon and
 * RepúblicaVirtual, answering from the seed's "CEP".
 */
final class AccountEndpoints {

    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Constantes.SENHA_MIN_LENGTH */
    private static final int SENHA_MIN = 3;

    static void register(StandInServer server) {
        for (JsonElement e : lista(server.state(), "IndicacaoHistorico")) {
            JsonObject indicacao = e.getAsJsonObject();
            if (indicacao.has("DiasAtras"))
                indicacao.addProperty("DataHora", LocalDateTime.now().minusDays(indicacao.remove("DiasAtras").getAsLong()).format(DATA));
        }
        for (Map.Entry<String, JsonElement> codigo : server.state().root().getAsJsonObject("CodigoIndicacao").entrySet())
            StartEndpoints.cliente(server.state(), codigo.getKey()).add("CodigoIndicacao", codigo.getValue());
        server.on("GET", "Cliente", request -> cliente(StartEndpoints.cliente(request.state, request.param("id"))));
        server.on("PUT", "Cliente/PutClienteEndereco", AccountEndpoints::alterarCliente);
        // states and cities (the seed's Estado and Cidade), which the start area doesn't answer
        server.on("GET", "Estado", request -> {
            JsonObject answer = new JsonObject();
            answer.add("Estado", lista(request.state, "Estado"));
            return answer;
        });
        server.on("GET", "Cidade/CidadePorEstado", request -> {
            JsonArray cidades = new JsonArray();
            for (JsonElement e : lista(request.state, "Cidade")) {
                if (StartEndpoints.texto(e.getAsJsonObject(), "EstadoID").equals(request.param("estadoID"))) cidades.add(e);
            }
            JsonObject answer = new JsonObject();
            answer.add("Cidade", cidades);
            return answer;
        });
        server.on("POST", "Cliente/AlterarSenha", request -> {
            JsonObject cliente = StartEndpoints.cliente(request.state, request.param("clienteID"));
            String nova = request.param("novaSenha");
            if (!StartEndpoints.texto(cliente, "Senha").equals(request.param("senhaAtual")))
                throw new ApiError(400, "A senha atual não confere.");
            if (nova == null || nova.length() < SENHA_MIN) throw new ApiError(400, "A nova senha deve ter ao menos " + SENHA_MIN + " caracteres.");
            cliente.addProperty("Senha", nova);
            JsonObject answer = new JsonObject();
            answer.addProperty("mensagem", "Senha alterada com sucesso.");
            return answer;
        });
        server.on("POST", "Atendimento/CriarAtendimento", request -> {
            if (vazio(request.param("Assunto")) || vazio(request.param("Mensagem")))
                throw new ApiError(400, "Informe o assunto e a mensagem.");
            if (vazio(request.param("Email")) && vazio(request.param("Telefone")))
                throw new ApiError(400, "Informe um e-mail ou telefone para contato.");
            JsonObject atendimento = request.body.deepCopy();
            atendimento.addProperty("DataHora", LocalDateTime.now().format(DATA));
            lista(request.state, "Atendimento").add(atendimento);
            System.out.println("stand-in: atendimento de " + request.param("UsuarioID") + ": " + request.param("Assunto"));
            return new JsonObject();
        });
        server.on("GET", "Avaliacao/Historico", AccountEndpoints::avaliacoes);
        server.on("GET", "IndicacaoHistorico", AccountEndpoints::indicacoes);
        server.on("GET", "CampanhaIndicacao", request -> {
            JsonArray ativas = new JsonArray();
            for (JsonElement e : lista(request.state, "CampanhaIndicacao")) {
                if (ativa(e.getAsJsonObject())) ativas.add(e);
            }
            JsonObject cliente = StartEndpoints.cliente(request.state, request.param("usuarioID"));
            JsonObject answer = new JsonObject();
            answer.add("CampanhaIndicacao", ativas);
            answer.add("CodigoIndicacao", cliente.has("CodigoIndicacao") ? cliente.get("CodigoIndicacao") : JsonNull.INSTANCE);
            return answer;
        });
        server.on("POST", "CampanhaIndicacao/GerarCodigo", request -> {
            JsonObject cliente = StartEndpoints.cliente(request.state, request.param("usuarioID"));
            boolean ativa = false;
            for (JsonElement e : lista(request.state, "CampanhaIndicacao")) ativa |= ativa(e.getAsJsonObject());
            if (!ativa) throw new ApiError(400, "Nenhuma campanha de indicação ativa.");
            if (!cliente.has("CodigoIndicacao")) {
                String nome = Normalizer.normalize(StartEndpoints.texto(cliente, "ClienteNome").split(" ")[0], Normalizer.Form.NFD)
                        .replaceAll("[^A-Za-z]", "").toUpperCase();
                cliente.addProperty("CodigoIndicacao", nome.substring(0, Math.min(6, nome.length())) + cliente.get("ClienteID").getAsLong());
            }
            JsonObject answer = new JsonObject();
            answer.add("CodigoIndicacao", cliente.get("CodigoIndicacao"));
            return answer;
        });
        server.on("GET", "AlertaNotificacao", request -> {
            JsonArray todos = lista(request.state, "AlertaNotificacao"), alertas = new JsonArray();
            for (int i = todos.size() - 1; i >= 0; i--) {
                if (doUsuario(todos.get(i).getAsJsonObject(), request)) alertas.add(todos.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.add("AlertaNotificacao", alertas);
            return answer;
        });
        server.on("POST", "AlertaNotificacao/Ler", request -> {
            for (JsonElement e : lista(request.state, "AlertaNotificacao")) {
                JsonObject alerta = e.getAsJsonObject();
                if (StartEndpoints.texto(alerta, "AlertaNotificacaoID").equals(request.param("alertaNotificacaoID")) && doUsuario(alerta, request)) {
                    alerta.addProperty("Lido", true);
                    return new JsonObject();
                }
            }
            throw new ApiError(404, "Aviso não encontrado.");
        });
        server.on("GET", "AlertaNotificacao/QuantidadeNaoLidos", request -> {
            int naoLidos = 0;
            for (JsonElement e : lista(request.state, "AlertaNotificacao")) {
                JsonObject alerta = e.getAsJsonObject();
                if (doUsuario(alerta, request) && !alerta.get("Lido").getAsBoolean()) naoLidos++;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("QuantidadeNaoLidos", naoLidos);
            return answer;
        });
        server.onExterno("/cep/viacep/", request -> {
            // ws/{cep}/json/
            String[] partes = request.path.split("/");
            String cep = partes.length > 1 ? partes[1] : "";
            if (!cep.matches("\\d{8}")) throw new ApiError(400, "CEP inválido.");
            JsonObject endereco = cep(request.state, cep);
            JsonObject answer = new JsonObject();
            if (endereco == null) {
                answer.addProperty("erro", true);
                return answer;
            }
            // Unlike ViaCEP, this answer has no ibge, gia, ddd or siafi fields, and complemento is
            // always empty.
            answer.addProperty("cep", cep.substring(0, 5) + "-" + cep.substring(5));
            answer.addProperty("logradouro", logradouro(endereco));
            answer.addProperty("complemento", "");
            answer.addProperty("bairro", StartEndpoints.texto(endereco, "Bairro"));
            answer.addProperty("localidade", StartEndpoints.texto(endereco, "Cidade"));
            answer.addProperty("uf", StartEndpoints.texto(endereco, "UF"));
            return answer;
        });
        server.onExterno("/cep/postmon/", request -> {
            // v1/cep/{cep}
            JsonObject endereco = cep(request.state, request.path.substring(request.path.lastIndexOf('/') + 1));
            if (endereco == null) throw new ApiError(404, "");
            // Postmon also sends estado_info and cidade_info blocks, which this answer leaves out.
            JsonObject answer = new JsonObject();
            answer.addProperty("bairro", StartEndpoints.texto(endereco, "Bairro"));
            answer.addProperty("cidade", StartEndpoints.texto(endereco, "Cidade"));
            answer.addProperty("logradouro", logradouro(endereco));
            answer.addProperty("cep", StartEndpoints.texto(endereco, "CEP"));
            answer.addProperty("estado", StartEndpoints.texto(endereco, "UF"));
            return answer;
        });
        server.onExterno("/cep/republicavirtual/", request -> {
            // web_cep.php?cep=&formato=json
            JsonObject endereco = cep(request.state, request.param("cep"));
            JsonObject answer = new JsonObject();
            // Only "1" or "0" come back here; RepúblicaVirtual also answers "2" for a city with a
            // single CEP, a case this code never produces.
            answer.addProperty("resultado", endereco == null ? "0" : "1");
            answer.addProperty("resultado_txt", endereco == null ? "sucesso - cep não encontrado" : "sucesso - cep completo");
            if (endereco == null) return answer;
            answer.addProperty("uf", StartEndpoints.texto(endereco, "UF"));
            answer.addProperty("cidade", StartEndpoints.texto(endereco, "Cidade"));
            answer.addProperty("bairro", StartEndpoints.texto(endereco, "Bairro"));
            answer.addProperty("tipo_logradouro", StartEndpoints.texto(endereco, "TipoLogradouro"));
            answer.addProperty("logradouro", StartEndpoints.texto(endereco, "Logradouro"));
            return answer;
        });
    }

    /**
     * A sign-up with a referral code: the code's owner earns the bonus of the active campaign, listed in his history.
     * Nothing when the code is unknown or no campaign is active.
     */
    static void indicar(State state, String codigo, JsonObject novo) {
        if (vazio(codigo)) return;
        for (JsonElement e : state.root().getAsJsonArray("Cliente")) {
            JsonObject dono = e.getAsJsonObject();
            if (!codigo.trim().equalsIgnoreCase(StartEndpoints.texto(dono, "CodigoIndicacao"))) continue;
            for (JsonElement c : lista(state, "CampanhaIndicacao")) {
                if (!ativa(c.getAsJsonObject())) continue;
                JsonArray historico = lista(state, "IndicacaoHistorico");
                long id = 0;
                for (JsonElement h : historico) id = Math.max(id, h.getAsJsonObject().get("IndicacaoHistoricoID").getAsLong());
                JsonObject indicacao = new JsonObject();
                indicacao.addProperty("IndicacaoHistoricoID", id + 1);
                indicacao.add("UsuarioID", dono.get("ClienteID"));
                indicacao.add("UsuarioNome", novo.get("ClienteNome"));
                indicacao.addProperty("DataHora", LocalDateTime.now().format(DATA));
                indicacao.add("Valor", c.getAsJsonObject().get("Valor"));
                historico.add(indicacao);
                return;
            }
        }
    }

    private static JsonObject cliente(JsonObject cliente) {
        JsonObject answer = new JsonObject();
        answer.add("Cliente", StartEndpoints.publico(cliente));
        return answer;
    }

    /** Name, e-mail, document, phone, gender and address; a new phone or e-mail must be validated again (a code is sent). */
    private static JsonElement alterarCliente(Request request) {
        JsonObject cliente = StartEndpoints.cliente(request.state, request.param("id"));
        String nome = request.param("ClienteNome"), email = request.param("Email"), celular = request.param("Celular");
        if (vazio(nome) || vazio(email)) throw new ApiError(400, "Preencha nome e e-mail.");
        for (JsonElement e : request.state.root().getAsJsonArray("Cliente")) {
            if (e != cliente && StartEndpoints.texto(e.getAsJsonObject(), "Email").equalsIgnoreCase(email.trim()))
                throw new ApiError(409, "E-mail já cadastrado.");
        }
        if (celular == null || celular.replaceAll("\\D", "").length() < 10) throw new ApiError(400, "Número de celular inválido.");
        celular = celular.replaceAll("\\D", "");
        if (!celular.equals(StartEndpoints.texto(cliente, "Celular"))) {
            cliente.addProperty("Celular", celular);
            cliente.addProperty("TelefoneValido", false);
            cliente.addProperty("CodigoSMS", String.format("%04d", (int) (Math.random() * 10000)));
            System.out.println("stand-in: SMS to " + celular + ": code " + StartEndpoints.texto(cliente, "CodigoSMS"));
        }
        if (!email.trim().equalsIgnoreCase(StartEndpoints.texto(cliente, "Email"))) {
            cliente.addProperty("Email", email.trim());
            cliente.addProperty("EmailValido", false);
            cliente.addProperty("CodigoEmail", String.format("%04d", (int) (Math.random() * 10000)));
            System.out.println("stand-in: e-mail to " + email.trim() + ": code " + StartEndpoints.texto(cliente, "CodigoEmail"));
        }
        cliente.addProperty("ClienteNome", nome.trim());
        cliente.addProperty("CPFouCNPJ", request.param("CPFouCNPJ"));
        String genero = request.param("GeneroUsuarioID");
        cliente.add("GeneroUsuarioID", vazio(genero) ? JsonNull.INSTANCE : new JsonPrimitive(Long.parseLong(genero)));
        JsonElement endereco = request.body.get("Endereco");
        if (endereco != null && endereco.isJsonObject() && !vazio(StartEndpoints.texto(endereco.getAsJsonObject(), "Logradouro"))) {
            JsonObject novo = endereco.getAsJsonObject().deepCopy();
            JsonElement antigo = cliente.get("Endereco");
            long enderecoID = antigo != null && antigo.isJsonObject() ? antigo.getAsJsonObject().get("EnderecoID").getAsLong()
                    : cliente.get("ClienteID").getAsLong();
            novo.addProperty("EnderecoID", enderecoID);
            novo.add("ClienteID", cliente.get("ClienteID"));
            for (String id : new String[]{"CidadeID", "EstadoID"}) {
                if (!vazio(StartEndpoints.texto(novo, id))) novo.addProperty(id, novo.get(id).getAsLong());
            }
            cliente.add("Endereco", novo);
            if (novo.has("CidadeID")) cliente.addProperty("CidadeID", novo.get("CidadeID").getAsLong());
        }
        return cliente(cliente);
    }

    /** The counts per score, their mean and the ratings with a comment, newest first. */
    private static JsonElement avaliacoes(Request request) {
        StartEndpoints.cliente(request.state, request.param("clienteID"));
        int[] qtd = new int[6];
        int soma = 0;
        JsonArray comentarios = new JsonArray();
        for (JsonElement e : lista(request.state, "AvaliacaoCliente")) {
            JsonObject avaliacao = e.getAsJsonObject();
            if (!StartEndpoints.texto(avaliacao, "ClienteID").equals(request.param("clienteID"))) continue;
            int nota = avaliacao.get("Nota").getAsInt();
            qtd[nota]++;
            soma += nota;
            if (!vazio(StartEndpoints.texto(avaliacao, "Comentario"))) comentarios.add(avaliacao);
        }
        JsonArray recentes = new JsonArray();
        for (int i = comentarios.size() - 1; i >= 0; i--) recentes.add(comentarios.get(i));
        JsonObject notas = new JsonObject();
        int total = qtd[1] + qtd[2] + qtd[3] + qtd[4] + qtd[5];
        notas.addProperty("NotaMedia", total == 0 ? 5.0 : Math.round(10.0 * soma / total) / 10.0);
        for (int n = 1; n <= 5; n++) notas.addProperty("QtdNota" + n, qtd[n]);
        JsonObject historico = new JsonObject();
        historico.add("QtdNotas", notas);
        historico.add("lstComentarioNota", recentes);
        JsonObject answer = new JsonObject();
        answer.add("AvaliacaoHistorico", historico);
        return answer;
    }

    /** The user's referrals between the two days (inclusive), newest first, qtdRetorno of them after ultimoID. */
    private static JsonElement indicacoes(Request request) {
        LocalDate inicio = LocalDate.parse(request.param("dataInicio")), fim = LocalDate.parse(request.param("dataFim"));
        long ultimoID = Long.parseLong(request.param("ultimoID"));
        int qtd = Integer.parseInt(request.param("qtdRetorno"));
        JsonArray historico = lista(request.state, "IndicacaoHistorico");
        JsonArray pagina = new JsonArray();
        for (int i = historico.size() - 1; i >= 0 && pagina.size() < qtd; i--) {
            JsonObject indicacao = historico.get(i).getAsJsonObject();
            LocalDate dia = LocalDateTime.parse(indicacao.get("DataHora").getAsString()).toLocalDate();
            long id = indicacao.get("IndicacaoHistoricoID").getAsLong();
            if (StartEndpoints.texto(indicacao, "UsuarioID").equals(request.param("usuarioID")) && (ultimoID == 0 || id < ultimoID)
                    && !dia.isBefore(inicio) && !dia.isAfter(fim)) pagina.add(indicacao);
        }
        JsonObject answer = new JsonObject();
        answer.add("IndicacaoHistorico", pagina);
        return answer;
    }

    private static boolean ativa(JsonObject campanha) {
        return vazio(StartEndpoints.texto(campanha, "DataFim"))
                || !LocalDateTime.parse(campanha.get("DataFim").getAsString()).isBefore(LocalDateTime.now());
    }

    private static boolean doUsuario(JsonObject alerta, Request request) {
        return StartEndpoints.texto(alerta, "UsuarioID").equals(request.param("usuarioID"))
                && StartEndpoints.texto(alerta, "TipoClientePrestadorID").equals(request.param("tipoClientePrestadorID"));
    }

    private static JsonObject cep(State state, String cep) {
        for (JsonElement e : lista(state, "CEP")) {
            if (StartEndpoints.texto(e.getAsJsonObject(), "CEP").equals(cep)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String logradouro(JsonObject endereco) {
        return (StartEndpoints.texto(endereco, "TipoLogradouro") + " " + StartEndpoints.texto(endereco, "Logradouro")).trim();
    }

    /** The seed's list of that name, made when missing. */
    private static JsonArray lista(State state, String nome) {
        if (!state.root().has(nome)) state.root().add(nome, new JsonArray());
        return state.root().getAsJsonArray(nome);
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.trim().isEmpty();
    }
}
