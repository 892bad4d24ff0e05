/*
 * Runs the sales flow against the test server. It covers ordering from an address through product
 * and payment to a stored sale, and the orders list newest first. It also covers the sale detail
 * with the provider's messages, which arrive by reload or by push, cancelling before acceptance,
 * and the rating and problem links after delivery. Sales are seeded with nova through the same
 * CriarSolicitacao call the app uses and advanced with SalesEndpoints and AfterRideEndpoints. They
 * are read back from server state through vendas and RideEndpoints.solicitacao. Screens are
 * chained by hand: each started intent comes from the shadow, and its result goes back through
 * receiveResult.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.fcm.MyFirebaseMessagingService;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AfterRideEndpoints;
import standin.RideEndpoints;
import standin.SalesEndpoints;

/** Sales (venda, tipo 3) of a new client at Praça da Sé: gas from Gás Centro (0.35 km away), water from Águas Paulista. */
@RunWith(RobolectricTestRunner.class)
public class VendaTest extends RideTestBase {

    /**
     * The same text is shown by the ordering screen, sent as the destination by nova and shown by
     * the detail, so the assertions compare against it.
     */
    private static final String SE = "Praça da Sé, 1 - Sé, São Paulo - SP";


    @Test
    public void compraPeloEnderecoProdutoEPagamentoFicaNoServidor() {
        // The order button opens EnderecoActivity. Returning a Geocode for the square then makes
        // the tab open VendaInsActivity.
        VendaTabActivity tab = Robolectric.buildActivity(VendaTabActivity.class).setup().get();
        tab.findViewById(R.id.venda_pedir_btn).performClick();
        Intent endereco = proximaTela(tab);
        assertEquals(EnderecoActivity.class.getName(), endereco.getComponent().getClassName());
        Geocode se = new Geocode("1", "Praça da Sé", "Sé", "São Paulo", "SP", "BR", "01001000", -23.5513, -46.6343, SE, SE, "standin-sp-se", 1);
        shadowOf(tab).receiveResult(endereco, Activity.RESULT_OK, new Intent().putExtra(Geocode.EXTRA_KEY, se));
        VendaInsActivity venda = Robolectric.buildActivity(VendaInsActivity.class, proximaTela(tab)).setup().get();
        assertEquals(SE, texto(venda.findViewById(R.id.venda_ins_text_local)));

        // VendaInsActivity starts the product picker for result by itself during setup, so no tap
        // is needed.
        IntentForResult pedido = shadowOf(venda).getNextStartedActivityForResult();
        VendaServicoActivity produtos = Robolectric.buildActivity(VendaServicoActivity.class, pedido.intent).setup().get();
        RecyclerView lista = produtos.findViewById(R.id.venda_servico_recyclerView);
        // clicarItem finds the row by its text. The list holds two stores for this address.
        clicarItem(lista, "Gás Centro");
        assertEquals(2, lista.getAdapter().getItemCount());
        // The picker finishes on its own once the price is fetched. Its result, relayed to the
        // ordering screen, shows R$ 115.35.
        aguardar("o preço", produtos::isFinishing);
        shadowOf(venda).receiveResult(pedido.intent, shadowOf(produtos).getResultCode(), shadowOf(produtos).getResultIntent());
        assertEquals(app.getString(R.string.valor, "R$", 115.35), texto(venda.findViewById(R.id.venda_ins_tipo_servico_valor)));

        // Submitting before a payment method is chosen only shows a toast.
        venda.findViewById(R.id.venda_ins_btn_ok).performClick();
        assertEquals(app.getString(R.string.msg_maps_forma_pagamento_nao_selecionado), ShadowToast.getTextOfLatestToast());
        venda.findViewById(R.id.venda_ins_btn_forma_pagamento).performClick();
        pedido = shadowOf(venda).getNextStartedActivityForResult();
        // The payment picker is told the request is a sale, so it offers the sale's payment
        // methods.
        assertEquals(Constantes.Tipos.SOLICITACAO_VENDA, pedido.intent.getIntExtra(FormaPagamentoActivity.EXTRA_TIPO_SOLICITACAO, 0));
        FormaPagamentoActivity formas = Robolectric.buildActivity(FormaPagamentoActivity.class, pedido.intent).setup().get();
        clicarItem(formas.findViewById(R.id.forma_pagamento_recyclerView), "Dinheiro");
        shadowOf(venda).receiveResult(pedido.intent, shadowOf(formas).getResultCode(), shadowOf(formas).getResultIntent());
        ((EditText) venda.findViewById(R.id.venda_ins_edit_observacao)).setText("Interfone 12");
        venda.findViewById(R.id.venda_ins_btn_ok).performClick();
        String ok = app.getString(R.string.msg_venda_ins_ok);
        // The success dialog appears only after the server stores the sale, so its message is
        // polled.
        aguardar("o pedido", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ok.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // vendas lists newest first, so index 0 is the sale just made. Its total, product, cash
        // payment, latitude and observation must match what the screen sent.
        JsonObject sc = vendas().get(0).getAsJsonObject(), destino = sc.getAsJsonArray("lstDestino").get(0).getAsJsonObject();
        assertEquals(Constantes.Tipos.SOLICITACAO_VENDA, sc.getAsJsonObject("objSolicitacao").get("TipoSolicitacaoID").getAsInt());
        assertEquals(115.35, sc.get("ValorTotal").getAsDouble(), 0);
        assertEquals("Botijão de gás P13", sc.get("ServicoNome").getAsString());
        assertEquals("Dinheiro", sc.getAsJsonObject("objFormaPagamento").get("TipoPagamentoDesc").getAsString());
        assertEquals("-23.5513", destino.get("Lat").getAsString());
        assertEquals("Interfone 12", destino.get("Observacao").getAsString());
        // Confirming the success dialog finishes the screen with RESULT_OK.
        confirmar();
        aguardar("o fim", venda::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(venda).getResultCode());
    }

    @Test
    public void pedidosListaAsVendasDoClienteDaMaisRecenteEAbreODetalhe() {
        // A ride is created first so the orders list must leave out anything that isn't a sale.
        // The two sales, 21 then 22, must show with the later one on top.
        novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO);
        nova(21);
        long agua = nova(22);
        VendaTabActivity tab = Robolectric.buildActivity(VendaTabActivity.class).setup().get();
        ((BottomNavigationView) tab.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_venda_historico);
        aguardar("os pedidos", () -> tab.findViewById(R.id.venda_historico_recyclerView) != null);
        RecyclerView lista = tab.findViewById(R.id.venda_historico_recyclerView);
        clicarItem(lista, "Galão de água mineral 20 L");
        assertEquals(2, lista.getAdapter().getItemCount());
        // Row 0 holds the newest sale, with its number and the not-yet-accepted status.
        assertEquals(String.valueOf(agua), texto(lista.getChildAt(0).findViewById(R.id.item_pedido_numero)));
        assertEquals("Aguardando o vendedor", texto(lista.getChildAt(0).findViewById(R.id.item_pedido_status)));

        // The click opens VendaDetalheActivity for result, carrying the clicked sale.
        IntentForResult detalhe = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(VendaDetalheActivity.class.getName(), detalhe.intent.getComponent().getClassName());
        SolicitacaoCliente venda = (SolicitacaoCliente) detalhe.intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        assertEquals(agua, venda.getObjSolicitacao().getSolicitacaoID());
    }

    @Test
    public void detalheMostraAVendaEAsMensagensDoVendedorEEnviaUma() {
        long id = nova(22);
        // Acceptance by prestador 2 and one provider message are set up before the detail opens,
        // so the first load shows exactly one message.
        SalesEndpoints.aceitar(server.state(), id, 2);
        AfterRideEndpoints.mensagemDoPrestador(server.state(), id, "Saio para a entrega em 10 minutos.");
        VendaDetalheActivity detalhe = detalhe(id);
        RecyclerView mensagens = detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        aguardar("as mensagens", () -> mensagens.getAdapter() != null && mensagens.getChildCount() == 1);
        assertEquals("Pedido aceito", texto(detalhe.findViewById(R.id.venda_detalhe_text_status)));
        assertEquals("Ana Lima", texto(detalhe.findViewById(R.id.venda_detalhe_prestador_nome)));
        assertEquals(SE, texto(detalhe.findViewById(R.id.venda_detalhe_text_endereco_destino)));
        // The message row is labelled with the provider's type.
        assertEquals(app.getString(R.string.follow_up_tipo_motorista), texto(mensagens.getChildAt(0).findViewById(R.id.item_follow_up_tipo)));
        EditText texto = detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs);
        assertEquals(app.getString(R.string.follow_up_observacao_resposta_hint), texto.getHint().toString());

        texto.setText("Pode deixar na portaria.");
        detalhe.findViewById(R.id.venda_detalhe_btn_follow_up_enviar).performClick();
        // Sending adds a second row, clears the field and stores the message on the server under
        // the client's entity type.
        aguardar("a mensagem enviada", () -> mensagens.getAdapter().getItemCount() == 2);
        assertEquals("", texto.getText().toString());
        JsonArray guardadas = server.state().root().getAsJsonArray("MensagemChat");
        JsonObject enviada = guardadas.get(guardadas.size() - 1).getAsJsonObject();
        assertEquals("Pode deixar na portaria.", enviada.get("Mensagem").getAsString());
        assertEquals(id, enviada.get("SolicitacaoID").getAsLong());
        assertEquals(Constantes.Tipos.ENTIDADE_CLIENTE, enviada.get("TipoEntidadeID").getAsInt());
    }

    @Test
    public void mensagemPorPushEntraNoDetalheAbertoEFechadoViraNotificacao() {
        long id = nova(22);
        SalesEndpoints.aceitar(server.state(), id, 2);
        VendaDetalheActivity detalhe = detalhe(id);
        RecyclerView mensagens = detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        aguardar("as mensagens", () -> mensagens.getAdapter() != null);
        // The messaging service is created directly. The push payload wraps the server's new
        // message with the MCV identifier and this client's ID.
        MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String push = "{\"Identificador\":\"MCV\",\"UsuarioID\":" + clienteID + ",\"Objeto\":"
                + AfterRideEndpoints.mensagemDoPrestador(server.state(), id, "Chego em 5 minutos.") + "}";
        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", push)).build());
        // While the detail is resumed, the push adds the message to the list and posts no
        // notification.
        aguardar("a mensagem do vendedor", () -> mensagens.getChildCount() == 1);
        // who wrote it and when, as the list shows them once reloaded
        JsonArray guardadas = server.state().root().getAsJsonArray("MensagemChat");
        String enviou = guardadas.get(guardadas.size() - 1).getAsJsonObject().get("DataHoraEnviou").getAsString();
        assertEquals(app.getString(R.string.follow_up_tipo_motorista), texto(mensagens.getChildAt(0).findViewById(R.id.item_follow_up_tipo)));
        // The row shows the server's DataHoraEnviou formatted as dd/MM/yy HH:mm.
        assertEquals(java.time.LocalDateTime.parse(enviou).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy HH:mm")),
                texto(mensagens.getChildAt(0).findViewById(R.id.item_follow_up_datahora)));
        NotificationManager notificacoes = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notificacoes).getAllNotifications().isEmpty());

        // After onPause the same push becomes a notification. Its content intent opens the detail
        // for this sale ID.
        detalhe.onPause();
        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(Collections.singletonMap("message", push)).build());
        Notification aviso = shadowOf(notificacoes).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.msg_notification_venda_mensagem_chat_titulo), aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(VendaDetalheActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals(id, abre.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
    }

    @Test
    public void vendaSemVendedorCanceladaNoDetalheVoltaAosPedidos() {
        // Sale 21 has no accepting prestador, so the provider name is empty and the cancel button
        // is available.
        long id = nova(21);
        VendaDetalheActivity detalhe = detalhe(id);
        aguardar("as mensagens", () -> ((RecyclerView) detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up)).getAdapter() != null);
        assertEquals("", texto(detalhe.findViewById(R.id.venda_detalhe_prestador_nome)));
        detalhe.findViewById(R.id.venda_andamento_detalhe_btn_cancelar).performClick();
        confirmar();
        // After confirmation the detail finishes with the default cancel toast and RESULT_OK, and
        // the server marks the sale cancelled by the client.
        aguardar("o cancelamento", detalhe::isFinishing);
        assertEquals(app.getString(R.string.msg_venda_detalhe_cancelar_ok_default), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detalhe).getResultCode());
        assertEquals(Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE, RideEndpoints.solicitacao(server.state(), id).getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsInt());
    }

    @Test
    public void vendaEntregueLevaANotaEAoRelatoDeProblema() {
        long id = nova(21);
        // Prestador 3 accepts the sale and it is marked delivered, so the message box and the
        // cancel button are hidden.
        SalesEndpoints.aceitar(server.state(), id, 3);
        SalesEndpoints.entregar(server.state(), id);
        VendaDetalheActivity detalhe = detalhe(id);
        aguardar("o vendedor", () -> texto(detalhe.findViewById(R.id.venda_detalhe_prestador_nome)).equals("Marcos Dias"));
        assertEquals(View.GONE, detalhe.findViewById(R.id.venda_detalhe_layout_follow_up_obs).getVisibility());
        assertEquals(View.GONE, detalhe.findViewById(R.id.venda_andamento_detalhe_btn_cancelar).getVisibility());

        View estrelas = detalhe.findViewById(R.id.venda_detalhe_prestador_avaliacao);
        // A single ACTION_UP at (10, 10) on the rating view is enough to open AvaliacaoActivity
        // with the sale and prestador 3.
        estrelas.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        IntentForResult avaliacao = shadowOf(detalhe).getNextStartedActivityForResult();
        assertEquals(AvaliacaoActivity.class.getName(), avaliacao.intent.getComponent().getClassName());
        assertEquals(id, ((SolicitacaoCliente) avaliacao.intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        assertEquals(3, ((PrestadorVeiculo) avaliacao.intent.getSerializableExtra(PrestadorVeiculo.EXTRA_KEY)).getPrestadorID());

        // The problem button starts OcorrenciaActivity as a plain activity, not for result,
        // carrying the sale.
        detalhe.findViewById(R.id.venda_detalhe_btn_ocorrencia).performClick();
        Intent ocorrencia = shadowOf(detalhe).getNextStartedActivity();
        assertEquals(OcorrenciaActivity.class.getName(), ocorrencia.getComponent().getClassName());
        assertEquals(id, ((SolicitacaoCliente) ocorrencia.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
    }

    @Test
    public void enderecoSemLojaQueEntregueNaoTemProdutos() {
        // For this Rio de Janeiro destination the server returns no products, so the picker shows
        // its error view with the empty-list message.
        Geocode rio = new Geocode("1", "Praça Mauá", "Centro", "Rio de Janeiro", "RJ", "BR", "20081240", -22.8967, -43.1807, "Praça Mauá, 1", "Praça Mauá, 1", "", 1);
        Intent intent = new Intent(app, VendaServicoActivity.class).putExtra(Destino.EXTRA_KEY, Destino.fromGeocode(rio, 1));
        VendaServicoActivity produtos = Robolectric.buildActivity(VendaServicoActivity.class, intent).setup().get();
        View erro = produtos.findViewById(R.id.error_view);
        aguardar("a lista vazia", () -> erro.getVisibility() == View.VISIBLE);
        // textos gathers every text in the error view's tree, because the message sits in a nested
        // TextView.
        assertTrue(textos(erro).contains(app.getString(R.string.msg_venda_servico_listar_vazio)));
    }

    /** A sale of this client at Praça da Sé, paid in cash, created on the server as VendaInsActivity does it. */
    private long nova(long servicoItemID) {
        // The body is built by hand with string values in the shape the app sends. It pays in cash
        // with type 5 and lets servicoItemID choose the product. The new ID is read from
        // SolicitacaoCliente.objSolicitacao in the reply.
        String venda = "{\"ClienteID\":\"" + clienteID + "\",\"Ambiente\":\"A\",\"TipoPagamentoID\":\"5\",\"CartaoID\":\"0\",\"Valor\":\"0\","
                + "\"objCalculoServicoItem\":{\"ServicoItemID\":" + servicoItemID + "},\"Observacao\":\"\",\"lstDestino\":[{\"DestinoEndereco\":\""
                + SE + "\",\"CidadeDesc\":\"São Paulo\",\"EstadoSigla\":\"SP\",\"Lat\":\"-23.5513\",\"Lon\":\"-46.6343\",\"Sequencia\":1}]}";
        return api("Solicitacao/CriarSolicitacao", venda).getAsJsonObject("SolicitacaoCliente").getAsJsonObject("objSolicitacao").get("SolicitacaoID").getAsLong();
    }

    /** This client's sales on the server, newest first. */
    private JsonArray vendas() {
        JsonArray lista = new JsonArray();
        JsonArray todas = server.state().root().getAsJsonArray("Solicitacoes");
        // Walking the stored array backwards gives newest first. Only this client's sale-type
        // requests are kept.
        for (int i = todas.size() - 1; i >= 0; i--) {
            JsonObject s = todas.get(i).getAsJsonObject().getAsJsonObject("objSolicitacao");
            if (s.get("ClienteID").getAsLong() == clienteID && s.get("TipoSolicitacaoID").getAsLong() == Constantes.Tipos.SOLICITACAO_VENDA) lista.add(todas.get(i));
        }
        return lista;
    }

    /** The detail as the orders list opens it, with the sale as Cliente/Solicitacoes gave it. */
    private VendaDetalheActivity detalhe(long id) {
        // The server record goes through decodeJson, so the detail receives the same object shape
        // the orders list passes.
        SolicitacaoCliente venda = SolicitacaoCliente.decodeJson(RideEndpoints.solicitacao(server.state(), id).toString());
        return Robolectric.buildActivity(VendaDetalheActivity.class,
                new Intent(app, VendaDetalheActivity.class).putExtra(SolicitacaoCliente.EXTRA_KEY, venda)).setup().get();
    }

    private static String texto(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String textos(View view) {
        // Depth first: each TextView adds its text and a newline, and only ViewGroups are
        // descended into.
        StringBuilder textos = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) textos.append(textos(((ViewGroup) view).getChildAt(i)));
        return textos.toString();
    }
}
