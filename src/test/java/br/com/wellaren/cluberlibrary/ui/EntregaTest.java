/*
 * Runs the app's delivery flow against a StandInServer: choosing an origin, refusing an unserved
 * city, adding destinations and volumes, enforcing the weight limit, showing the summary with
 * prices and a coupon, paying on delivery, splitting open and finished deliveries, rating, and
 * opening the chat. Screens are built with Robolectric and chained by hand: a child opened for a
 * result is built from the parent's recorded intent, and AppHost.devolver hands its result back.
 * Waits poll through aguardar until asynchronous responses land. Preconditions come from the app's
 * own Volley requests (api) or from DeliveryEndpoints acting on server state, and assertions read
 * both the screens and the stored JSON.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.AppHost.devolver;
import static br.com.wellaren.cluberlibrary.AppHost.proximaParaResultado;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.DestinoMercadoria;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeliveryEndpoints;
import standin.StandInServer;

/**
 * Deliveries as seed client 1 (client 2 for the lists), from the main screen's EntregaInsFragment or from the screen each
 * step opens. Deliveries the test needs beforehand are made with the app's own requests; the courier moves them on.
 */
@RunWith(RobolectricTestRunner.class)
public class EntregaTest {

    /**
     * Application context from AppHost; used for intents, string resources and the shared
     * preferences that sessao writes.
     */
    private Context context;
    /**
     * Started anew in setUp; its state() is what DeliveryEndpoints, guardada and emCriacao read
     * and change.
     */
    private StandInServer server;

    /**
     * The order matters: AppHost is reset before anything else, then the server starts, client 1
     * is signed in and the device is placed. Tests that need another client or place override
     * these afterwards.
     */
    @Before
    public void setUp() {
        AppHost.semRespostasAnteriores();
        context = AppHost.app();
        server = StandInServer.start();
        sessao(1);
        // These are the same coordinates entrega() sends as the origin, so the location-based
        // address on an origin screen is the Sé.
        AppHost.dispositivo(-23.5513, -46.6343);
    }

    @Test
    public void origemEscolhidaNaTelaPrincipalCriaAEntrega() {
        // Client 3 is signed in here, and the delivery is later found on the server by that client
        // ID through emCriacao(3).
        sessao(3);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RadioGroup grupos = nav.findViewById(R.id.entrega_ins_radio_agrupamento);
        // The vehicle groups arrive asynchronously as radio buttons; index 1 is the group stored
        // below as AgrupamentoVeiculoID 2 and shown as Mercadorias.
        aguardar(() -> grupos.getChildCount() == 2);
        ((RadioButton) grupos.getChildAt(1)).performClick();
        tocar(nav, R.id.entrega_ins_text_origem);
        // The origin tap starts the address screen for a result; its intent is taken from the main
        // screen's shadow and used to build that screen.
        ShadowActivity.IntentForResult pedido = shadowOf(nav).getNextStartedActivityForResult();
        EntregaEnderecoActivity endereco = abrir(EntregaEnderecoActivity.class, pedido.intent);
        aguardar(() -> texto(endereco, R.id.endereco_edit_pesquisa_readonly).length() > 0);
        tocar(endereco, R.id.endereco_btn);

        // Confirming the address starts the complement screen for a result; contact, phone and
        // note are filled in there.
        ShadowActivity.IntentForResult pedidoComplemento = proximaParaResultado(endereco, EntregaEnderecoComplementoActivity.class);
        EntregaEnderecoComplementoActivity complemento = abrir(EntregaEnderecoComplementoActivity.class, pedidoComplemento.intent);
        escrever(complemento, R.id.endereco_complemento_edit_obs, "Portaria");
        ((CheckBox) complemento.findViewById(R.id.endereco_complemento_check_contato)).setChecked(true);
        escrever(complemento, R.id.endereco_complemento_edit_contato, "Zé");
        escrever(complemento, R.id.endereco_complemento_edit_celular, "11912345678");
        tocar(complemento, R.id.endereco_complemento_btn_proximo);
        aguardar(complemento::isFinishing);
        // Results are handed back innermost first, complement to address and then address to the
        // main screen, following the order in which the screens were stacked.
        devolver(endereco, pedidoComplemento, complemento);
        devolver(nav, pedido, endereco);

        JsonObject s = emCriacao(3).getAsJsonObject("objSolicitacao");
        // The stored origin carries city and state ("- São Paulo - SP") beyond the street part,
        // and the main screen shows that same full text.
        assertEquals("Praça da Sé, 1 - Sé - São Paulo - SP", s.get("OrigemEndereco").getAsString());
        assertEquals("Zé", s.get("NomeContato").getAsString());
        assertEquals("11912345678", s.get("CelularContato").getAsString());
        assertEquals(2, s.get("AgrupamentoVeiculoID").getAsLong());
        assertEquals("Praça da Sé, 1 - Sé - São Paulo - SP", texto(nav, R.id.entrega_ins_text_origem));
        assertEquals("Mercadorias", texto(nav, R.id.entrega_ins_text_agrupamento));
        // The destinations block is expected to become visible once an origin exists.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.entrega_ins_layout_destinos).getVisibility());
    }

    @Test
    public void enderecoForaDaRegiaoAtendidaERecusado() {
        // Overrides the setUp location with one whose address is expected to contain Campinas, a
        // city outside the region served.
        AppHost.dispositivo(-22.8996, -47.0555);
        Intent intent = new Intent(context, EntregaEnderecoActivity.class)
                .putExtra(EntregaEnderecoActivity.EXTRA_TIPO, Constantes.Tipos.ENTREGA_ORIGEM).putExtra(EnderecoActivity.EXTRA_MSG, "Origem");
        EntregaEnderecoActivity endereco = abrir(EntregaEnderecoActivity.class, intent);
        aguardar(() -> texto(endereco, R.id.endereco_edit_pesquisa_readonly).contains("Campinas"));
        tocar(endereco, R.id.endereco_btn);
        // The refusal arrives as a toast after a response, so the test waits for one before
        // reading its text.
        aguardar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Ainda não fazemos coletas em Campinas - SP.", ShadowToast.getTextOfLatestToast());
        // No next screen was started, which shows the refusal stopped the flow at the address
        // step.
        assertNull(shadowOf(endereco).getNextStartedActivity());
    }

    @Test
    public void entregaEmCriacaoERetomadaNaTelaPrincipal() throws Exception {
        // The delivery is created on the server before the main screen opens, so the screen
        // resumes it: the origin text is exactly what entrega() sent, group 1 shows as Documentos
        // e envelopes, and there is one MASP row.
        entrega(1, 1, "masp");
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView destinos = nav.findViewById(R.id.entrega_ins_recyclerView_destino);
        aguardar(() -> destinos.getAdapter() != null && destinos.getChildCount() == 1);
        assertEquals("Praça da Sé, 1 - Sé", texto(nav, R.id.entrega_ins_text_origem));
        assertEquals("Documentos e envelopes", texto(nav, R.id.entrega_ins_text_agrupamento));
        assertEquals("Avenida Paulista, 1578 - Bela Vista", texto(destinos.getChildAt(0), R.id.item_destino_endereco));
    }

    @Test
    public void destinoPesquisadoPassaPeloComplementoEEntraNaEntrega() throws Exception {
        // No places are passed, so the destination created through this screen becomes index 0 of
        // lstDestino.
        long id = entrega(1, 1);
        // retomada(1) fetches the delivery the way the app resumes it, so the screen receives the
        // IDs the server knows.
        Intent intent = new Intent(context, EntregaEnderecoActivity.class).putExtra(SolicitacaoEntrega.EXTRA_KEY, retomada(1))
                .putExtra(EntregaEnderecoActivity.EXTRA_TIPO, Constantes.Tipos.ENTREGA_DESTINO).putExtra(EnderecoActivity.EXTRA_GEOCODE_LOCAL, false);
        EntregaEnderecoActivity endereco = abrir(EntregaEnderecoActivity.class, intent);
        tocar(endereco, R.id.endereco_edit_pesquisa_readonly);
        escrever(endereco, R.id.endereco_edit_pesquisa, "MASP");
        RecyclerView sugestoes = endereco.findViewById(R.id.endereco_recyclerView);
        // Suggestions load asynchronously; the first row is taken and the read-only field must
        // then show the Paulista address.
        aguardar(() -> sugestoes.getChildCount() > 0);
        sugestoes.getChildAt(0).performClick();
        aguardar(() -> texto(endereco, R.id.endereco_edit_pesquisa_readonly).contains("Paulista"));
        tocar(endereco, R.id.endereco_btn);

        ShadowActivity.IntentForResult pedido = proximaParaResultado(endereco, EntregaEnderecoComplementoActivity.class);
        EntregaEnderecoComplementoActivity complemento = abrir(EntregaEnderecoComplementoActivity.class, pedido.intent);
        escrever(complemento, R.id.endereco_complemento_edit_obs, "Deixar na recepção");
        tocar(complemento, R.id.endereco_complemento_btn_proximo);
        aguardar(complemento::isFinishing);
        devolver(endereco, pedido, complemento);

        // The address screen's result carries the new destination, whose ID must match the one the
        // server stored at index 0.
        DestinoMercadoria devolvido = (DestinoMercadoria) shadowOf(endereco).getResultIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY);
        JsonObject guardado = destino(id, 0);
        assertEquals(guardado.get("DestinoID").getAsLong(), devolvido.getObjDestino().getDestinoID());
        assertEquals("Deixar na recepção", guardado.get("Observacao").getAsString());
        // The stored address joins the suggestion's name and its address: "MASP - Avenida
        // Paulista, 1578 - Bela Vista, São Paulo".
        assertEquals("MASP - Avenida Paulista, 1578 - Bela Vista, São Paulo", guardado.get("DestinoEndereco").getAsString());
    }

    @Test
    public void volumeIncluidoEEditadoNoDestino() throws Exception {
        entrega(1, 2, "masp");
        EntregaDestinoActivity destino = abrirDestino();
        // No tap comes before this: the destination has no volumes yet, and the item screen is
        // expected to be opened for a result by the destination screen itself. The weight test
        // below, whose destination already has a volume, taps the add button instead.
        ShadowActivity.IntentForResult pedido = proximaParaResultado(destino, MercadoriaItemActivity.class);
        MercadoriaItemActivity item = abrir(MercadoriaItemActivity.class, pedido.intent);
        tocar(item, R.id.mercadoria_item_btn);
        // Submitting the empty form shows the mercadoria_item_vazio toast and is not expected to
        // close the screen.
        assertEquals(context.getString(R.string.mercadoria_item_vazio), ShadowToast.getTextOfLatestToast());

        // Fills height 30, length 40 and width 20 cm, quantity 2, weight 3 and value 50, with
        // category list position 4.
        preencher(item, "Livros", 4, "30", "40", "20", "2", "3", "50");
        tocar(item, R.id.mercadoria_item_btn);
        aguardar(item::isFinishing);
        devolver(destino, pedido, item);
        assertEquals("2", texto(destino, R.id.entrega_destino_text_qtde_total));
        // The expected 14.4 kg exceeds the 6 kg of two 3 kg units. As arithmetic, it equals the
        // volume 2 × 30 × 40 × 20 cm³ = 0.048 m³ multiplied by 300.
        assertEquals(context.getString(R.string.peso, 14.4), texto(destino, R.id.entrega_destino_text_peso_taxado));

        RecyclerView volumes = destino.findViewById(R.id.entrega_destino_recyclerView);
        aguardar(() -> volumes.getChildCount() == 1);
        // The edit button of the single volume row starts the item screen again for a result; the
        // test waits until the screen is prefilled with Livros.
        volumes.getChildAt(0).findViewById(R.id.item_mercadoria_btn_editar).performClick();
        pedido = proximaParaResultado(destino, MercadoriaItemActivity.class);
        MercadoriaItemActivity edicao = abrir(MercadoriaItemActivity.class, pedido.intent);
        aguardar(() -> texto(edicao, R.id.mercadoria_item_edit_desc).equals("Livros"));
        escrever(edicao, R.id.mercadoria_item_edit_qtde, "1");
        tocar(edicao, R.id.mercadoria_item_btn);
        aguardar(edicao::isFinishing);
        devolver(destino, pedido, edicao);

        assertEquals("1", texto(destino, R.id.entrega_destino_text_qtde_total));
        // Volumes are read straight from server state by the destination ID the destination screen
        // was opened with.
        JsonArray guardados = DeliveryEndpoints.mercadorias(server.state(), destinoId(destino));
        assertEquals(1, guardados.size());
        assertEquals(1, guardados.get(0).getAsJsonObject().get("Quantidade").getAsInt());
        // Only the quantity changed, so the category chosen at list position 4 is still stored, as
        // Outros.
        assertEquals("Outros", guardados.get(0).getAsJsonObject().get("CategoriaMercadoriaDesc").getAsString());
    }

    @Test
    public void linhaDoDestinoMostraOsVolumesIncluidosAoVoltar() throws Exception {
        entrega(1, 2, "masp");
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        RecyclerView destinos = nav.findViewById(R.id.entrega_ins_recyclerView_destino);
        aguardar(() -> destinos.getAdapter() != null && destinos.getChildCount() == 1);
        // Tapping the destination row starts the destination screen for a result, and that screen
        // then starts the item screen for its own result.
        destinos.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pedido = proximaParaResultado(nav, EntregaDestinoActivity.class);
        EntregaDestinoActivity destino = abrir(EntregaDestinoActivity.class, pedido.intent);
        ShadowActivity.IntentForResult pedidoItem = proximaParaResultado(destino, MercadoriaItemActivity.class);
        MercadoriaItemActivity item = abrir(MercadoriaItemActivity.class, pedidoItem.intent);
        preencher(item, "Livros", 4, "30", "40", "20", "2", "3", "50");
        tocar(item, R.id.mercadoria_item_btn);
        aguardar(item::isFinishing);
        devolver(destino, pedidoItem, item);
        // The back press sets the destination screen's result, which is then handed to the main
        // screen; the row's info must update to two volumes.
        destino.onBackPressed();
        devolver(nav, pedido, destino);
        aguardar(() -> texto(destinos.getChildAt(0), R.id.item_destino_info).equals(context.getString(R.string.destino_volumes, 2)));
    }

    @Test
    public void volumeEDestinoExcluidos() throws Exception {
        long id = entrega(1, 2, "masp");
        long destinoID = destino(id, 0).get("DestinoID").getAsLong();
        // One 2 kg volume is added through the API before the screen opens, so the list starts
        // with one row.
        volume(destinoID, 1, 2);
        EntregaDestinoActivity destino = abrirDestino();
        RecyclerView volumes = destino.findViewById(R.id.entrega_destino_recyclerView);
        aguardar(() -> volumes.getChildCount() == 1);
        volumes.getChildAt(0).findViewById(R.id.item_mercadoria_btn_excluir).performClick();
        // The test waits on the adapter count, because the removed row's view may persist until
        // the next layout pass.
        aguardar(() -> volumes.getAdapter().getItemCount() == 0);
        assertEquals("0", texto(destino, R.id.entrega_destino_text_qtde_total));
        assertEquals(0, DeliveryEndpoints.mercadorias(server.state(), destinoID).size());

        // Deleting the destination needs the menu item and then the positive button of the
        // confirmation dialog.
        shadowOf(destino).clickMenuItem(R.id.menu_entrega_destino_excluir);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        aguardar(destino::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(destino).getResultCode());
        // A RESULT_OK result without a DestinoMercadoria extra is what the destination screen
        // returns after deleting it; the server list is then empty.
        assertFalse(shadowOf(destino).getResultIntent().hasExtra(DestinoMercadoria.EXTRA_KEY));
        assertEquals(0, guardada(id).getAsJsonArray("lstDestino").size());
    }

    @Test
    public void pesoAcimaDoLimiteERecusadoEAMotoFicaIndisponivel() throws Exception {
        long id = entrega(1, 2, "masp");
        // One 25 kg unit puts the delivery at 25 kg before the refrigerator is added.
        volume(destino(id, 0).get("DestinoID").getAsLong(), 1, 25);
        // The price calculation is called directly: Moto is first and unavailable for this weight,
        // and the third option stays available.
        org.json.JSONArray valores = api(Request.Method.POST, "ServicoItem/CalcularValoresEntrega?solicitacaoID=" + id + "&clienteID=1",
                new HashMap<>()).getJSONArray("CalculoServicoItem");
        assertEquals("Moto", valores.getJSONObject(0).getString("ServicoNome"));
        assertFalse(valores.getJSONObject(0).getBoolean("Disponivel"));
        assertTrue(valores.getJSONObject(2).getBoolean("Disponivel"));

        EntregaDestinoActivity destino = abrirDestino();
        tocar(destino, R.id.entrega_destino_btn_adicionar_item);
        ShadowActivity.IntentForResult pedido = proximaParaResultado(destino, MercadoriaItemActivity.class);
        MercadoriaItemActivity item = abrir(MercadoriaItemActivity.class, pedido.intent);
        preencher(item, "Geladeira", 4, "180", "70", "70", "1", "590", "3000");
        tocar(item, R.id.mercadoria_item_btn);
        // A progress dialog is shown while the check runs, so the test waits until the latest
        // dialog is something else before reading it.
        aguardar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        // 25 kg already stored plus one 590 kg unit gives 615 kg, above the 600 kg limit, so the
        // item screen stays open.
        assertEquals("A entrega passaria a pesar 615.0 kg: o limite dos nossos veículos é de 600 kg.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(item.isFinishing());
    }

    @Test
    public void resumoMostraOsPrecosPorVeiculoEConfirmaComCupom() throws Exception {
        // Two places give the summary two stops; the prices asserted below depend on that route.
        long id = entrega(1, 1, "masp", "ibirapuera");
        EntregaResumoActivity resumo = abrir(EntregaResumoActivity.class,
                new Intent(context, EntregaResumoActivity.class).putExtra(SolicitacaoEntrega.EXTRA_KEY, retomada(1)));
        RecyclerView veiculos = resumo.findViewById(R.id.entrega_resumo_recyclerView);
        // Both the vehicle rows and the default cash payment load asynchronously, so the test
        // waits for both together.
        aguardar(() -> veiculos.getChildCount() == 2 && texto(resumo, R.id.entrega_resumo_btn_forma_pagamento).equals("Dinheiro"));
        assertEquals("Moto", texto(veiculos.getChildAt(0), R.id.item_tipo_servico_desc));
        assertEquals(context.getString(R.string.valor, "R$", 18.04), texto(veiculos.getChildAt(0), R.id.item_tipo_servico_valor));
        assertEquals(context.getString(R.string.valor, "R$", 26.91), texto(veiculos.getChildAt(1), R.id.item_tipo_servico_valor));
        // The coupon count badge appears only after the coupons load; the coupon step waits for it
        // first.
        aguardar(() -> resumo.findViewById(R.id.entrega_resumo_text_btn_cupom_count).getVisibility() == View.VISIBLE);
        veiculos.getChildAt(0).performClick();
        // A vehicle row opens its detail with a plain start, not for a result, and
        // getNextStartedActivity consumes that intent here.
        assertEquals(ServicoItemDetalheActivity.class.getName(), shadowOf(resumo).getNextStartedActivity().getComponent().getClassName());

        tocar(resumo, R.id.entrega_resumo_layout_btn_cupom);
        ShadowActivity.IntentForResult pedido = proximaParaResultado(resumo, PromocaoActivity.class);
        PromocaoActivity cupons = abrir(PromocaoActivity.class, pedido.intent);
        escrever(cupons, R.id.promocao_edit_cupom, "bemvindo10");
        tocar(cupons, R.id.promocao_btn_ok);
        aguardar(cupons::isFinishing);
        devolver(resumo, pedido, cupons);
        // After the bemvindo10 coupon is returned, the updated-value text becomes visible.
        assertEquals(View.VISIBLE, resumo.findViewById(R.id.entrega_resumo_text_valor_atualizado).getVisibility());

        tocar(resumo, R.id.entrega_resumo_btn_tipo_servico_proximo);
        // iniciada waits for the summary to finish and skips any other started intents until it
        // finds the confirmation screen.
        EntregaOkActivity ok = abrir(EntregaOkActivity.class, iniciada(resumo, EntregaOkActivity.class));
        assertEquals(String.valueOf(id), texto(ok, R.id.entrega_ok_text_solicitacao_id));
        // 16.24 equals the Moto price 18.04 less ten percent (18.04 × 0.9 = 16.236), rounded to
        // cents.
        assertEquals(context.getString(R.string.valor, "R$", 16.24), texto(ok, R.id.entrega_ok_text_valor));
        JsonObject guardada = guardada(id);
        assertEquals(Constantes.Status.ENTREGA_SOLICITACAO_CRIADA, guardada.getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsInt());
        // The stored delivery is in the created status and records promotion 1 from the coupon.
        assertEquals(1, guardada.getAsJsonObject("objSolicitacao").get("PromocaoID").getAsInt());
    }

    @Test
    public void pagamentoNaEntregaPerguntaQualDestinoPaga() throws Exception {
        long id = entrega(1, 1, "masp", "ibirapuera");
        EntregaResumoActivity resumo = abrir(EntregaResumoActivity.class,
                new Intent(context, EntregaResumoActivity.class).putExtra(SolicitacaoEntrega.EXTRA_KEY, retomada(1)));
        aguardar(() -> texto(resumo, R.id.entrega_resumo_btn_forma_pagamento).equals("Dinheiro"));
        tocar(resumo, R.id.entrega_resumo_btn_forma_pagamento);
        ShadowActivity.IntentForResult pedido = proximaParaResultado(resumo, FormaPagamentoActivity.class);
        FormaPagamentoActivity formas = abrir(FormaPagamentoActivity.class, pedido.intent);
        RecyclerView lista = formas.findViewById(R.id.forma_pagamento_recyclerView);
        aguardar(() -> lista.getChildCount() > 0);
        View naEntrega = null;
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Rows are found by their description; the loop keeps the last row with that text.
            if (texto(lista.getChildAt(i), R.id.item_forma_pagamento_desc).equals("Pagamento na entrega")) naEntrega = lista.getChildAt(i);
        }
        naEntrega.performClick();
        // Picking the row sets the payment screen's result, which is handed back before the
        // confirm tap.
        devolver(resumo, pedido, formas);

        tocar(resumo, R.id.entrega_resumo_btn_tipo_servico_proximo);
        // With payment on delivery, confirming first starts a screen that asks which destination
        // pays.
        pedido = proximaParaResultado(resumo, EntregaDestinosCobrarActivity.class);
        EntregaDestinosCobrarActivity cobrar = abrir(EntregaDestinosCobrarActivity.class, pedido.intent);
        tocar(cobrar, R.id.entrega_destinos_cobrar_edit_destino);
        // Option 1 of the dialog is the second destination, Ibirapuera, which is then stored with
        // CobrarEntrega true while the MASP stays false.
        escolher(1);
        assertEquals(View.GONE, cobrar.findViewById(R.id.entrega_destinos_cobrar_label_textview_nenhum).getVisibility());
        tocar(cobrar, R.id.entrega_destinos_cobrar_btn_ok);
        aguardar(cobrar::isFinishing);
        devolver(resumo, pedido, cobrar);
        iniciada(resumo, EntregaOkActivity.class);
        JsonObject guardada = guardada(id);
        // The stored payment type for paying on delivery is 6.
        assertEquals(6, guardada.getAsJsonObject("objFormaPagamento").get("TipoPagamentoID").getAsInt());
        assertFalse(destino(id, 0).get("CobrarEntrega").getAsBoolean());
        assertTrue(destino(id, 1).get("CobrarEntrega").getAsBoolean());
    }

    @Test
    public void minhasEntregasSeparamAsAbertasDasFinalizadas() throws Exception {
        // Client 2 is used so that its open and finished deliveries are the only ones in the two
        // lists.
        sessao(2);
        long aberta = confirmada(2, "masp");
        long finalizada = finalizada(2);
        ActivityController<EntregaPedidosTabActivity> controle = Robolectric.buildActivity(EntregaPedidosTabActivity.class).setup();
        EntregaPedidosTabActivity tela = controle.get();
        RecyclerView acompanhar = tela.findViewById(R.id.entrega_acompanhar_recyclerView);
        aguardar(() -> acompanhar.getChildCount() > 0);
        // Only the confirmed delivery appears under follow-up, with status Aguardando entregador
        // because no courier has taken it.
        assertEquals(1, acompanhar.getAdapter().getItemCount());
        assertEquals(String.valueOf(aberta), texto(acompanhar.getChildAt(0), R.id.item_solicitacao_numero_pedido));
        assertEquals("Aguardando entregador", texto(acompanhar.getChildAt(0), R.id.item_solicitacao_status));

        ((BottomNavigationView) tela.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_entrega_pedidos_historico);
        // The history tab's list is created when the tab is selected, so the test waits for the
        // view to exist before looking it up.
        aguardar(() -> tela.findViewById(R.id.entrega_historico_recyclerView) != null);
        RecyclerView historico = tela.findViewById(R.id.entrega_historico_recyclerView);
        aguardar(() -> historico.getChildCount() > 0);
        assertEquals(1, historico.getAdapter().getItemCount());
        assertEquals("Finalizada", texto(historico.getChildAt(0), R.id.item_solicitacao_status));
        historico.getChildAt(0).performClick();
        // Tapping a finished delivery opens its detail with the delivery's ID as an extra.
        Intent detalhe = shadowOf(tela).getNextStartedActivity();
        assertEquals(EntregaSolicitacaoDetalheActivity.class.getName(), detalhe.getComponent().getClassName());
        assertEquals(finalizada, detalhe.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));

        // the screen turned keeps the history tab
        EntregaPedidosTabActivity virada = controle.recreate().get();
        assertEquals(context.getString(R.string.tab_item_entrega_pedidos_historico), virada.getSupportActionBar().getTitle().toString());
        assertNotNull(virada.findViewById(R.id.entrega_historico_recyclerView));
    }

    @Test
    public void detalheDaEntregaFinalizadaMostraDestinosEAceitaANota() throws Exception {
        long id = finalizada(1);
        // detalhe() returns only once the order number on screen shows this ID, meaning the
        // delivery has loaded.
        EntregaSolicitacaoDetalheActivity detalhe = detalhe(id);
        assertEquals("Finalizada", texto(detalhe, R.id.entrega_detalhe_text_status));
        // Courier 1 took this delivery in finalizada(), and that courier's name is expected under
        // origin.
        assertEquals("Carlos Souza", texto(detalhe, R.id.entrega_detalhe_text_origem_prestador));
        RecyclerView destinos = detalhe.findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        aguardar(() -> destinos.getChildCount() == 1);
        // A destination row starts the per-destination detail screen, which is built from that
        // intent to check its address.
        destinos.getChildAt(0).performClick();
        Intent intent = shadowOf(detalhe).getNextStartedActivity();
        EntregaDetalheActivity destino = abrir(EntregaDetalheActivity.class, intent);
        assertEquals("Avenida Paulista, 1578 - Bela Vista", texto(destino, R.id.entrega_detalhe_text_destino_endereco));

        ((RatingBar) detalhe.findViewById(R.id.entrega_detalhe_rating_nota)).setRating(4);
        escrever(detalhe, R.id.entrega_detalhe_edit_comentario, "Rápido");
        tocar(detalhe, R.id.entrega_detalhe_btn_nota);
        // Sending the rating hides the button; the test then checks the comment on screen and the
        // score stored on the server.
        aguardar(() -> detalhe.findViewById(R.id.entrega_detalhe_btn_nota).getVisibility() == View.GONE);
        assertEquals("Rápido", texto(detalhe, R.id.entrega_detalhe_text_comentario));
        JsonObject avaliacao = guardada(id).getAsJsonObject("objAvaliacao");
        assertEquals(4, avaliacao.get("Nota").getAsInt());
    }

    @Test
    public void entregaACaminhoDaColetaAbreOChat() throws Exception {
        // The chat button depends on this preference, so it is written and committed before the
        // screen is built.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putBoolean("EXIBE_CHAT_ENTREGA", true).commit();
        long id = confirmada(1, "masp");
        // Courier 3 accepts directly in server state, moving the delivery to the stage where the
        // courier is on the way to collect it.
        DeliveryEndpoints.aceitar(server.state(), id, 3);
        EntregaSolicitacaoDetalheActivity detalhe = detalhe(id);
        assertEquals("Entregador a caminho da coleta", texto(detalhe, R.id.entrega_detalhe_text_status));
        tocar(detalhe, R.id.entrega_detalhe_btn_chat);
        Intent chat = shadowOf(detalhe).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
        assertEquals(Constantes.Tipos.SOLICITACAO_ENTREGA, chat.getIntExtra(Solicitacao.EXTRA_TIPO_SOLICITACAO, 0));
        // The chat receives the delivery ID, the delivery type and the delivery object, whose
        // vehicle's provider is courier 3.
        assertEquals(3, ((SolicitacaoClienteEntrega) chat.getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY)).getObjPrestadorVeiculo().getPrestadorID());
    }

    @Test
    public void entregadorACaminhoDoDestinoAbreOChatDoDestino() throws Exception {
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putBoolean("EXIBE_CHAT_ENTREGA", true).commit();
        long id = confirmada(1, "masp");
        long destinoID = destino(id, 0).get("DestinoID").getAsLong();
        DeliveryEndpoints.aceitar(server.state(), id, 3);
        DeliveryEndpoints.coletar(server.state(), id);
        // Accept, collect and start delivery at the destination must run in this order, to reach
        // the stage where the destination row reads Entrega iniciada.
        DeliveryEndpoints.iniciarEntrega(server.state(), id, destinoID);
        EntregaSolicitacaoDetalheActivity detalhe = detalhe(id);
        RecyclerView destinos = detalhe.findViewById(R.id.entrega_solicitacao_detalhe_recyclerView_destino);
        aguardar(() -> destinos.getChildCount() == 1);
        assertEquals("Entrega iniciada", texto(destinos.getChildAt(0), R.id.item_destino_observacao));
        destinos.getChildAt(0).performClick();
        EntregaDetalheActivity destino = abrir(EntregaDetalheActivity.class, shadowOf(detalhe).getNextStartedActivity());
        tocar(destino, R.id.entrega_detalhe_btn_chat);
        Intent chat = shadowOf(destino).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // This chat is keyed by the destination ID and gets a DestinoMercadoria that allows the
        // client–courier chat.
        assertEquals(destinoID, chat.getLongExtra("EXTRA_DESTINO_ID", 0));
        assertTrue(((DestinoMercadoria) chat.getSerializableExtra(DestinoMercadoria.EXTRA_KEY)).showChatEntregaClientePrestador());
    }

    // ---------------------------------------------------------------- screens

    private EntregaDestinoActivity abrirDestino() throws Exception {
        // Resumes client 1's delivery and opens the screen for its first destination at index 0,
        // the destination the tests add volumes to.
        SolicitacaoEntrega entrega = retomada(1);
        return abrir(EntregaDestinoActivity.class, new Intent(context, EntregaDestinoActivity.class).putExtra(SolicitacaoEntrega.EXTRA_KEY, entrega)
                .putExtra(DestinoMercadoria.EXTRA_KEY, entrega.getListDestinoMercadorias().get(0)).putExtra(EntregaDestinoActivity.EXTRA_INDEX_DESTINO, 0));
    }

    private static long destinoId(EntregaDestinoActivity destino) {
        // Reads the ID from the extra the screen was opened with, not from the server.
        return ((DestinoMercadoria) destino.getIntent().getSerializableExtra(DestinoMercadoria.EXTRA_KEY)).getObjDestino().getDestinoID();
    }

    private EntregaSolicitacaoDetalheActivity detalhe(long id) {
        EntregaSolicitacaoDetalheActivity detalhe = abrir(EntregaSolicitacaoDetalheActivity.class,
                new Intent(context, EntregaSolicitacaoDetalheActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, id));
        // Waits until the order number matches, because the detail loads asynchronously after the
        // screen is built.
        aguardar(() -> texto(detalhe, R.id.entrega_detalhe_text_numero_pedido).equals(String.valueOf(id)));
        return detalhe;
    }

    /**
     * The values fill, in order, height, length, width, quantity, weight and value, so at least
     * six are needed; categoria is a position in the category dialog.
     */
    private static void preencher(MercadoriaItemActivity item, String descricao, int categoria, String... valores) {
        // The categories load asynchronously, and tapping the field before any exist would not
        // show a list to pick from.
        aguardar(() -> ((br.com.wellaren.cluberlibrary.view.ClickToSelectEditText<?>) item.findViewById(R.id.mercadoria_item_edit_categoria)).getItems().size() > 0);
        escrever(item, R.id.mercadoria_item_edit_desc, descricao);
        tocar(item, R.id.mercadoria_item_edit_categoria);
        escolher(categoria);
        int[] campos = {R.id.mercadoria_item_edit_altura, R.id.mercadoria_item_edit_comprimento, R.id.mercadoria_item_edit_largura,
                R.id.mercadoria_item_edit_qtde, R.id.mercadoria_item_edit_peso, R.id.mercadoria_item_edit_valor};
        for (int i = 0; i < campos.length; i++) escrever(item, campos[i], valores[i]);
    }

    /** Taps an option of the list dialog shown last. */
    private static void escolher(int posicao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, posicao, posicao);
    }

    private static void tocar(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void escrever(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    private JsonObject destino(long id, int indice) {
        return guardada(id).getAsJsonArray("lstDestino").get(indice).getAsJsonObject();
    }

    private JsonObject guardada(long id) {
        return DeliveryEndpoints.entrega(server.state(), id);
    }

    private static <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** The screen of that class that the activity opened, once it has closed (the list also holds those opened for a result). */
    private static Intent iniciada(Activity activity, Class<?> tela) {
        // The started intents are read only after the activity is finishing, and each one skipped
        // here is consumed and gone.
        aguardar(activity::isFinishing);
        for (Intent it; (it = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (it.getComponent().getClassName().equals(tela.getName())) return it;
        }
        // Reached when none of the remaining started intents names that class.
        throw new AssertionError(tela.getSimpleName() + " não foi aberta");
    }



    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void aguardar(java.util.function.BooleanSupplier condicao) {
        // Fails the test when AppHost.esperar returns false for the condition.
        assertTrue(AppHost.esperar(condicao));
    }

    // ---------------------------------------------------------------- deliveries made beforehand, with the app's requests

    private void sessao(long clienteID) {
        // commit() writes synchronously, so screens built right after this read the new client and
        // the delivery-only flags.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putLong("USUARIO_ID", clienteID).putBoolean("TELEFONE_VALIDO", true)
                .putBoolean("EMAIL_VALIDO", true).putBoolean("LIBERA_UTILIZA_MOBILIDADE", false).putBoolean("LIBERA_UTILIZA_ENTREGA", true).commit();
    }

    private JSONObject api(int metodo, String caminho, Map<String, String> params) {
        // One-element arrays hold the outcome, because the anonymous callback can only assign to
        // effectively final variables.
        JSONObject[] resposta = {null};
        String[] erro = {null};
        // Sends through the app's own VolleyController, under the same server URL the screens use
        // and with its own tag.
        VolleyController.getInstance(context).makeRequest(metodo, context.getString(R.string.server_url_webservices) + caminho, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                resposta[0] = json;
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                erro[0] = errorMessage.getMessage();
            }
        }, "TESTE_ENTREGA");
        // Polls until either callback has fired; an error message becomes an AssertionError, so a
        // failed setup request stops the test at that point.
        aguardar(() -> resposta[0] != null || erro[0] != null);
        if (erro[0] != null) throw new AssertionError(erro[0]);
        return resposta[0];
    }

    private static Map<String, String> params(Object... chavesValores) {
        // Takes alternating keys and values, turning each value into a string with String.valueOf.
        // For example, ("DestinoID", 7, "Peso", 25.0) gives DestinoID "7" and Peso "25.0". A
        // repeated key keeps its last value, and an odd count throws on the missing value.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < chavesValores.length; i += 2) params.put((String) chavesValores[i], String.valueOf(chavesValores[i + 1]));
        return params;
    }

    /**
     * Each place holds the street address, latitude and longitude as strings; the names given to
     * entrega() must be keys of this map.
     */
    private static final Map<String, String[]> LUGARES = Map.of(
            "masp", new String[]{"Avenida Paulista, 1578 - Bela Vista", "-23.5614", "-46.6559"},
            "ibirapuera", new String[]{"Avenida Pedro Álvares Cabral - Vila Mariana", "-23.5874", "-46.6576"});

    /** A delivery being put together from the Sé, with a stop at each place named. */
    private long entrega(long clienteID, int agrupamento, String... lugares) throws JSONException {
        // The new ID is read from SolicitacaoClienteEntrega.objSolicitacao in the response; the
        // origin fields match the Sé location set in setUp.
        long id = api(Request.Method.POST, "Solicitacao/CriarSolicitacaoEntrega", params("ClienteID", clienteID, "Ambiente", "A",
                "AgrupamentoVeiculoID", agrupamento, "OrigemEndereco", "Praça da Sé, 1 - Sé", "OrigemLat", "-23.5513", "OrigemLon", "-46.6343",
                "OrigemCEP", "01001000", "MapsApiID", Constantes.Tipos.MAPS_API_GOOGLE, "CidadeDesc", "São Paulo", "EstadoSigla", "SP"))
                .getJSONObject("SolicitacaoClienteEntrega").getJSONObject("objSolicitacao").getLong("SolicitacaoID");
        // Places are posted one request at a time in argument order, and the tests read them back
        // by that index, MASP first.
        for (String lugar : lugares) {
            String[] l = LUGARES.get(lugar);
            api(Request.Method.POST, "Destino/IncluirDestinoMercadoria", params("objDestino", String.format("{\"SolicitacaoID\": %d, "
                    + "\"DestinoEndereco\": \"%s\", \"Lat\": \"%s\", \"Lon\": \"%s\", \"CidadeDesc\": \"São Paulo\", \"EstadoSigla\": \"SP\"}",
                    id, l[0], l[1], l[2])));
        }
        return id;
    }

    private void volume(long destinoID, int quantidade, double peso) {
        // Always a 10 × 10 × 10 box of category 5 worth 20; only quantity and unit weight vary.
        api(Request.Method.POST, "Mercadoria/", params("DestinoID", destinoID, "CategoriaMercadoriaID", 5, "Descricao", "Caixa",
                "Altura", 10, "Comprimento", 10, "Largura", 10, "Quantidade", quantidade, "Peso", peso, "Valor", 20));
    }

    private SolicitacaoEntrega retomada(long clienteID) throws JSONException {
        // The delivery comes back as a JSON string inside the response, so it is decoded and then
        // turned into the SolicitacaoEntrega the screens take as an extra.
        return SolicitacaoEntrega.fromSolicitacaoCliente(SolicitacaoClienteEntrega.decodeJson(api(Request.Method.GET,
                "Solicitacao/RetomarSolicitacaoEntrega", params("clienteID", clienteID)).getString("SolicitacaoClienteEntrega")));
    }

    /** Confirmed by car, paid in cash. */
    private long confirmada(long clienteID, String... lugares) throws JSONException {
        // Group 1, then confirmed with service item 12, cash, and neither card nor promotion.
        long id = entrega(clienteID, 1, lugares);
        api(Request.Method.POST, "Solicitacao/ConfirmarSolicitacaoEntrega", params("SolicitacaoID", id, "ServicoItemID", 12,
                "TipoPagamentoID", Constantes.Tipos.PAGAMENTO_DINHEIRO, "CartaoID", 0, "PromocaoID", 0));
        return id;
    }

    /** Confirmed, then taken, collected and delivered to the MASP by courier 1. */
    private long finalizada(long clienteID) throws JSONException {
        long id = confirmada(clienteID, "masp");
        // Courier 1 accepts, collects and delivers to the first destination, in the order the
        // delivery's stages require.
        DeliveryEndpoints.aceitar(server.state(), id, 1);
        DeliveryEndpoints.coletar(server.state(), id);
        DeliveryEndpoints.entregar(server.state(), id, destino(id, 0).get("DestinoID").getAsLong());
        return id;
    }

    private JsonObject emCriacao(long clienteID) {
        // Scans the server's deliveries in creation for the first one belonging to the client;
        // null when there is none.
        for (JsonElement e : server.state().root().getAsJsonArray("EntregasEmCriacao")) {
            if (e.getAsJsonObject().getAsJsonObject("objSolicitacao").get("ClienteID").getAsLong() == clienteID) return e.getAsJsonObject();
        }
        return null;
    }
}
