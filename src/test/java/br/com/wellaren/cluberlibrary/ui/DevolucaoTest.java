/*
 * Robolectric tests of the lost-item return screens: the open and closed tabs, the insertion flow,
 * the detail with its follow-up messages, and cancelling. Most returns are created directly
 * through the API by devolucao. It first finishes a new ride with viagemFinalizada, then posts a
 * body built by pedido. One test builds the return through the screens instead. There, each intent
 * started for a result is picked with proximaParaResultado, the target screen is built from it,
 * and devolver is then called with the caller, the request and that screen. Assertions check both
 * the views and the StandInServer's Solicitacoes and FollowUpObjetos arrays.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.AppHost.devolver;
import static br.com.wellaren.cluberlibrary.AppHost.proximaParaResultado;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RideEndpoints;
import standin.ReturnsEndpoints;

/** Returns of lost items: each test's client of its own has a finished ride with driver 1 (Carlos Souza). */
@RunWith(RobolectricTestRunner.class)
public class DevolucaoTest extends RideTestBase {


    @Test
    public void abasListamAsDevolucoesAbertasEEncerradasEAbremODetalhe() {
        // The first return is left waiting for a driver. The second is accepted by driver 1,
        // started and finished, so it moves to the history tab.
        long aberta = devolucao("Guarda-chuva");
        long encerrada = devolucao("Carteira");
        RideEndpoints.aceitar(server.state(), encerrada, 1);
        RideEndpoints.iniciarViagem(server.state(), encerrada);
        RideEndpoints.finalizar(server.state(), encerrada);

        // setup() runs the whole start of the activity, so the open tab begins loading at once.
        DevolucaoTabActivity tela = Robolectric.buildActivity(DevolucaoTabActivity.class, new Intent(app, DevolucaoTabActivity.class)).setup().get();
        RecyclerView abertas = tela.findViewById(R.id.devolucao_acompanhar_recyclerView);
        aguardar("as abertas", () -> abertas.getChildCount() > 0);
        assertEquals(1, abertas.getAdapter().getItemCount());
        assertEquals("Guarda-chuva", texto(abertas.getChildAt(0), R.id.item_pedido_descricao));
        assertEquals("Aguardando o motorista", texto(abertas.getChildAt(0), R.id.item_pedido_status));
        abertas.getChildAt(0).performClick();
        Intent detalhe = shadowOf(tela).getNextStartedActivity();
        assertEquals(DevolucaoDetalheActivity.class.getName(), detalhe.getComponent().getClassName());
        // The detail receives the whole SolicitacaoCliente as a serializable extra, and its id
        // must be the open return's id.
        assertEquals(aberta, ((SolicitacaoCliente) detalhe.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());

        ((BottomNavigationView) tela.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_devolucao_historico);
        // The history list is not in the view tree until its tab is selected, so findViewById
        // returns null until then.
        aguardar("a aba do histórico", () -> tela.findViewById(R.id.devolucao_historico_recyclerView) != null);
        RecyclerView historico = tela.findViewById(R.id.devolucao_historico_recyclerView);
        aguardar("as encerradas", () -> historico.getChildCount() > 0);
        assertEquals(1, historico.getAdapter().getItemCount());
        assertEquals("Carteira", texto(historico.getChildAt(0), R.id.item_pedido_descricao));
        assertEquals("Finalizada", texto(historico.getChildAt(0), R.id.item_pedido_status));
    }

    @Test
    public void devolucaoPedidaPelasTelasFicaNoServidorEEntraNaLista() {
        // The return must be linked to a finished ride of this client, which the ride-choice list
        // then offers.
        long viagem = viagemFinalizada();
        DevolucaoTabActivity tab = Robolectric.buildActivity(DevolucaoTabActivity.class, new Intent(app, DevolucaoTabActivity.class)).setup().get();
        tab.findViewById(R.id.devolucao_acompanhar_btn_iniciar).performClick();
        ShadowActivity.IntentForResult pedido = proximaParaResultado(tab, DevolucaoInsActivity.class);
        DevolucaoInsActivity tela = Robolectric.buildActivity(DevolucaoInsActivity.class, pedido.intent).setup().get();

        ShadowActivity.IntentForResult escolha = proximaParaResultado(tela, DevolucaoSolicitacaoActivity.class);
        DevolucaoSolicitacaoActivity viagens = Robolectric.buildActivity(DevolucaoSolicitacaoActivity.class, escolha.intent).setup().get();
        RecyclerView lista = viagens.findViewById(R.id.devolucao_solicitacao_recyclerView);
        aguardar("as viagens", () -> lista.getChildCount() > 0);
        // This client has only the one finished ride, so the first row is that ride.
        lista.getChildAt(0).performClick();
        devolver(tela, escolha, viagens);

        // OK with an empty object field shows a toast and starts nothing, which the assertNull
        // below confirms.
        tela.findViewById(R.id.devolucao_ins_btn_ok).performClick();
        assertEquals(app.getString(R.string.msg_devolucao_ins_objeto_vazio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).peekNextStartedActivityForResult());
        ((EditText) tela.findViewById(R.id.devolucao_ins_edit_objeto)).setText("Mochila azul");
        ((EditText) tela.findViewById(R.id.devolucao_ins_edit_observacao)).setText("No banco de trás.");
        tela.findViewById(R.id.devolucao_ins_btn_ok).performClick();

        // Once the object text is valid, OK goes on to ask for the destination address.
        escolha = proximaParaResultado(tela, EnderecoActivity.class);
        EnderecoActivity endereco = Robolectric.buildActivity(EnderecoActivity.class, escolha.intent).setup().get();
        EditText busca = endereco.findViewById(R.id.endereco_edit_pesquisa_readonly);
        aguardar("o endereço do GPS", () -> busca.getText().toString().startsWith("Praça da Sé"));
        endereco.findViewById(R.id.endereco_btn).performClick();
        devolver(tela, escolha, endereco);
        // OK while the price of the new place is on its way asks for the service
        tela.findViewById(R.id.devolucao_ins_btn_ok).performClick();
        // The first OK after the address comes back is refused for lack of a service. The test
        // then waits for the service data, whose price text is kept to check against the stored
        // total.
        assertEquals(app.getString(R.string.msg_maps_tipo_servico_nao_selecionado), ShadowToast.getTextOfLatestToast());
        aguardar("o valor", () -> tela.findViewById(R.id.devolucao_ins_layout_servico_dados).getVisibility() == View.VISIBLE);
        // The content root is passed because this texto overload searches inside a given view.
        String valor = texto(tela.findViewById(android.R.id.content), R.id.devolucao_ins_tipo_servico_valor);

        tela.findViewById(R.id.devolucao_ins_btn_forma_pagamento).performClick();
        escolha = proximaParaResultado(tela, FormaPagamentoActivity.class);
        FormaPagamentoActivity formas = Robolectric.buildActivity(FormaPagamentoActivity.class, escolha.intent).setup().get();
        clicarItem(formas.findViewById(R.id.forma_pagamento_recyclerView), "Dinheiro");
        devolver(tela, escolha, formas);
        // With the payment chosen, OK sends the return. The wait skips past the progress dialog to
        // the confirmation dialog.
        tela.findViewById(R.id.devolucao_ins_btn_ok).performClick();
        aguardar("a confirmação", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.msg_devolucao_ins_ok), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        confirmar();
        aguardar("o fim da tela", tela::isFinishing);
        // Hands the insertion screen's result back to the tab, after which the new return must
        // appear in its open list.
        devolver(tab, pedido, tela);

        // This test created a single return, so the first filtered record is the one the screens
        // sent.
        JsonObject guardada = devolucoes().get(0).getAsJsonObject(), s = guardada.getAsJsonObject("objSolicitacao");
        assertEquals(viagem, s.get("SolicitacaoID_Vinculada").getAsLong());
        assertEquals("Mochila azul", s.get("DevolucaoObjeto").getAsString());
        assertEquals("No banco de trás.", s.get("DevolucaoObservacao").getAsString());
        assertTrue(guardada.getAsJsonArray("lstDestino").get(0).getAsJsonObject().get("DestinoEndereco").getAsString().startsWith("Praça da Sé"));
        assertEquals("Dinheiro", guardada.getAsJsonObject("objFormaPagamento").get("TipoPagamentoDesc").getAsString());
        // Formatting the stored ValorTotal with the same string resource and "R$" must reproduce
        // the price text the screen showed.
        assertEquals(valor, app.getString(R.string.valor, "R$", guardada.get("ValorTotal").getAsDouble()));
        RecyclerView abertas = tab.findViewById(R.id.devolucao_acompanhar_recyclerView);
        aguardar("a nova devolução na lista", () -> abertas.getChildCount() > 0);
        assertEquals("Mochila azul", texto(abertas.getChildAt(0), R.id.item_pedido_descricao));
    }

    @Test
    public void detalheAbertoPeloAvisoMostraOAcompanhamentoEEnviaUmaMensagem() {
        long id = devolucao("Óculos");
        // The driver's message gives the detail one follow-up item, and the hint reads as a reply.
        ReturnsEndpoints.followUpDoPrestador(server.state(), id, "Encontrei, levo amanhã.");
        DevolucaoDetalheActivity tela = Robolectric.buildActivity(DevolucaoDetalheActivity.class,
                new Intent(app, DevolucaoDetalheActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, id)).setup().get();
        RecyclerView mensagens = tela.findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up);
        aguardar("o acompanhamento", () -> mensagens.getAdapter() != null && mensagens.getChildCount() == 1);
        assertEquals("Óculos", texto(tela.findViewById(android.R.id.content), R.id.solicitacao_detalhe_text_objeto));
        assertEquals("Carlos Souza", texto(tela.findViewById(android.R.id.content), R.id.solicitacao_detalhe_prestador_nome));
        assertEquals("Encontrei, levo amanhã.", texto(mensagens.getChildAt(0), R.id.item_follow_up_mensagem));
        EditText mensagem = tela.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs);
        assertEquals(app.getString(R.string.follow_up_observacao_resposta_hint), mensagem.getHint().toString());

        mensagem.setText("Pode ser à tarde?");
        tela.findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar).performClick();
        // The wait needs both the second item and the cleared field. Afterwards the hint switches
        // back to the plain one.
        aguardar("a mensagem enviada", () -> mensagens.getAdapter().getItemCount() == 2 && mensagem.getText().length() == 0);
        assertEquals(app.getString(R.string.follow_up_observacao_hint), mensagem.getHint().toString());
        // Follow-ups are kept in stored order, so index 1 is the message this test sent.
        JsonObject guardada = acompanhamento(id).get(1).getAsJsonObject();
        assertEquals("Pode ser à tarde?", guardada.get("Observacao").getAsString());
        assertEquals(1, guardada.get("TipoClientePrestadorID").getAsInt());
    }

    @Test
    public void devolucaoCanceladaNoDetalheVoltaAoChamador() {
        long id = devolucao("Carregador");
        // The detail is opened with a full object decoded from the server's JSON, not with the id
        // alone.
        SolicitacaoCliente aberta = SolicitacaoCliente.decodeJson(RideEndpoints.solicitacao(server.state(), id).toString());
        DevolucaoDetalheActivity tela = Robolectric.buildActivity(DevolucaoDetalheActivity.class,
                new Intent(app, DevolucaoDetalheActivity.class).putExtra(SolicitacaoCliente.EXTRA_KEY, aberta)).setup().get();
        aguardar("o acompanhamento", () -> ((RecyclerView) tela.findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up)).getAdapter() != null);
        tela.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        confirmar();
        aguardar("o cancelamento", tela::isFinishing);
        // Cancelling finishes the screen with RESULT_OK, and the server's status becomes
        // SOLICITACAO_CANCELADO_CLIENTE.
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        assertEquals(app.getString(R.string.msg_devolucao_detalhe_cancelar_ok_default), ShadowToast.getTextOfLatestToast());
        assertEquals(Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE, RideEndpoints.solicitacao(server.state(), id).getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsInt());
    }


    /** A finished ride of this test's client. */
    private long viagemFinalizada() {
        // The ride is paid in cash and driver 1 then accepts, starts and finishes it, in the order
        // a ride goes through those steps.
        long id = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO).getObjSolicitacao().getSolicitacaoID();
        RideEndpoints.aceitar(server.state(), id, 1);
        RideEndpoints.iniciarViagem(server.state(), id);
        RideEndpoints.finalizar(server.state(), id);
        return id;
    }

    /** A return of the object from a new finished ride to the MASP, paid in cash, asked as the app asks it. */
    private long devolucao(String objeto) {
        JsonObject criada = api("Solicitacao/CriarSolicitacao", pedido(clienteID, viagemFinalizada(), objeto));
        // The id of the new return is read from the answer's SolicitacaoCliente.objSolicitacao.
        return criada.getAsJsonObject("SolicitacaoCliente").getAsJsonObject("objSolicitacao").get("SolicitacaoID").getAsLong();
    }

    private static String pedido(long clienteID, long viagem, String objeto) {
        // Values are joined into the JSON text as they are, so objeto must not contain double
        // quotes or backslashes. Ids are sent as strings.
        return "{\"ClienteID\":\"" + clienteID + "\",\"Ambiente\":\"A\",\"PrestadorID\":\"1\",\"TipoPagamentoID\":\"5\",\"CartaoID\":\"0\","
                + "\"objCalculoServicoItem\":{\"ServicoItemID\":21},\"lstDestino\":[{\"DestinoEndereco\":\"MASP\",\"CidadeDesc\":\"São Paulo\","
                + "\"EstadoSigla\":\"SP\",\"Lat\":\"-23.5614\",\"Lon\":\"-46.6559\",\"MapsApiID\":1,\"Sequencia\":1}],"
                + "\"SolicitacaoID_Vinculada\":\"" + viagem + "\",\"DevolucaoObjeto\":\"" + objeto + "\",\"DevolucaoObservacao\":\"\"}";
    }

    /**
     * Keeps the server's own elements in stored order, filtered to this client's requests of the
     * return type.
     */
    private JsonArray devolucoes() {
        JsonArray lista = new JsonArray();
        for (JsonElement e : server.state().root().getAsJsonArray("Solicitacoes")) {
            JsonObject s = e.getAsJsonObject().getAsJsonObject("objSolicitacao");
            if (s.get("ClienteID").getAsLong() == clienteID && s.get("TipoSolicitacaoID").getAsLong() == Constantes.Tipos.SOLICITACAO_DEVOLUCAO) lista.add(e);
        }
        return lista;
    }

    /**
     * Collects every stored follow-up of one request, in stored order.
     */
    private JsonArray acompanhamento(long id) {
        JsonArray lista = new JsonArray();
        for (JsonElement e : server.state().root().getAsJsonArray("FollowUpObjetos")) {
            if (e.getAsJsonObject().get("SolicitacaoID").getAsLong() == id) lista.add(e);
        }
        return lista;
    }



    /**
     * Throws ClassCastException if the view found under that id is not a TextView.
     */
    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
