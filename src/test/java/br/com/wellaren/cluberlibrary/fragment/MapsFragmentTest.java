/*
 * Runs the ride flows end to end through NavigationActivity and its map fragment under
 * Robolectric, against the server from RideTestBase. The flows are ordering a ride, following it
 * from acceptance to a changed destination, redrawing after a route-change push, and a finished
 * ride leading to rating. Each child screen is built separately from the intent the previous
 * screen started and driven through its views. Its result intent is handed back with
 * receiveResult, because separately built activities do not return results to each other.
 * Server-side events such as acceptance, driver movement, trip start and finish go through
 * RideEndpoints, and aguardar waits for the screen to reflect them.
 */
package br.com.wellaren.cluberlibrary.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.classe.PrestadorMarker;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.ui.AvaliacaoActivity;
import br.com.wellaren.cluberlibrary.ui.CartaoTokenActivity;
import br.com.wellaren.cluberlibrary.ui.DestinoActivity;
import br.com.wellaren.cluberlibrary.ui.FormaPagamentoActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.PromocaoActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoAndamentoDetalheActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitacaoOkActivity;
import br.com.wellaren.cluberlibrary.ui.SolicitandoActivity;
import br.com.wellaren.cluberlibrary.ui.TarifaDinamicaConfirmaActivity;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.RideEndpoints;

@RunWith(RobolectricTestRunner.class)
public class MapsFragmentTest extends RideTestBase {

    @Test
    public void pedirCorrida() {
        // Turns on the dynamic fare confirmation, which the flow later expects as a separate
        // screen.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putBoolean("JANELA_CONFIRMA_TABELA_DINAMICA", true).commit();
        // The first card is deep-copied so the original record stays as it is; the copy is given
        // to this client and added to the server's cards.
        JsonObject cartao = server.state().root().getAsJsonArray("Cartao").get(0).getAsJsonObject().deepCopy();
        cartao.addProperty("ClienteID", clienteID);
        cartao.addProperty("CartaoID", clienteID);
        server.state().root().getAsJsonArray("Cartao").add(cartao);

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        GoogleMap mapa = ((MapView) nav.findViewById(R.id.mapView)).getMap();
        TextView busca = nav.findViewById(R.id.maps_text_busca);
        // Waits until the search field is enabled and nearby drivers appear on the map as markers.
        aguardar("os motoristas próximos", () -> busca.isEnabled() && !mapa.getMarkers().isEmpty());

        busca.performClick();
        Intent escolha = proximaTela(nav);
        DestinoActivity destino = Robolectric.buildActivity(DestinoActivity.class, escolha).setup().get();
        EditText origem = destino.findViewById(R.id.destino_text_origem);
        // The origin is filled from the device location before any destination is typed.
        aguardar("a origem pelo GPS", () -> origem.getText().toString().startsWith("Praça da Sé"));
        ((EditText) destino.findViewById(R.id.destino_text_destino1)).setText("masp");
        // Typing masp brings address suggestions, and the row showing MASP is tapped.
        clicarItem(destino.findViewById(R.id.endereco_recyclerView), "MASP");
        View pronto = destino.findViewById(R.id.destino_btn_pronto);
        aguardar("o destino escolhido", () -> pronto.getVisibility() == View.VISIBLE);
        pronto.performClick();
        aguardar("a volta ao mapa", destino::isFinishing);
        // Hands DestinoActivity's result back to the map as if the activity had returned on its
        // own.
        shadowOf(nav).receiveResult(escolha, Activity.RESULT_OK, shadowOf(destino).getResultIntent());

        RecyclerView servicos = nav.findViewById(R.id.maps_recyclerView);
        Button pagamento = nav.findViewById(R.id.maps_btn_forma_pagamento);
        // The route is drawn, three services are priced and the default payment is cash.
        aguardar("a rota e os preços", () -> !mapa.getPolylines().isEmpty() && servicos.getAdapter() != null
                && servicos.getAdapter().getItemCount() == 3 && "Dinheiro".contentEquals(pagamento.getText()));
        clicarItem(servicos, "Executivo");
        // Choosing Executivo keeps cash as its payment form.
        aguardar("a forma de pagamento do serviço", () -> "Dinheiro".contentEquals(pagamento.getText()));

        pagamento.performClick();
        Intent formas = proximaTela(nav);
        FormaPagamentoActivity picker = Robolectric.buildActivity(FormaPagamentoActivity.class, formas).setup().get();
        clicarItem(picker.findViewById(R.id.forma_pagamento_recyclerView), "1111");
        shadowOf(nav).receiveResult(formas, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The card chosen in the picker shows as its masked number.
        assertEquals("**** **** **** 1111", pagamento.getText().toString());

        nav.findViewById(R.id.maps_layout_btn_cupom).performClick();
        Intent cupons = proximaTela(nav);
        PromocaoActivity promocao = Robolectric.buildActivity(PromocaoActivity.class, cupons).setup().get();
        ((EditText) promocao.findViewById(R.id.promocao_edit_cupom)).setText("bemvindo10");
        promocao.findViewById(R.id.promocao_btn_ok).performClick();
        aguardar("o cupom aceito", promocao::isFinishing);
        shadowOf(nav).receiveResult(cupons, Activity.RESULT_OK, shadowOf(promocao).getResultIntent());
        // An accepted coupon makes the updated value visible.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.maps_text_valor_atualizado).getVisibility());

        nav.findViewById(R.id.maps_btn_tipo_servico_proximo).performClick();
        // With the confirmation on, moving past the service step opens
        // TarifaDinamicaConfirmaActivity, which must be confirmed and its result forwarded.
        Intent dinamica = shadowOf(nav).getNextStartedActivity();
        assertEquals(TarifaDinamicaConfirmaActivity.class.getName(), dinamica.getComponent().getClassName());
        TarifaDinamicaConfirmaActivity confirma = Robolectric.buildActivity(TarifaDinamicaConfirmaActivity.class, dinamica).setup().get();
        confirma.findViewById(R.id.tarifa_dinamica_confirma_btn_confirmar).performClick();
        shadowOf(nav).receiveResult(dinamica, Activity.RESULT_OK, shadowOf(confirma).getResultIntent());

        // the origin is where the device is: no question about a far-off origin
        nav.findViewById(R.id.maps_btn_origem_proximo).performClick();
        // The card has no token yet, so CartaoTokenActivity is opened first.
        Intent token = proximaTela(nav);
        assertEquals(CartaoTokenActivity.class.getName(), token.getComponent().getClassName());
        // cartao is the same object that was added to the server's array, so setting Token here
        // updates the server's card before the result comes back.
        cartao.addProperty("Token", true);
        shadowOf(nav).receiveResult(token, Activity.RESULT_OK, new Intent());

        // Once the card has a token, the request is sent and SolicitandoActivity opens with it as
        // an extra.
        Intent solicitando = proximaTela(nav);
        assertEquals(SolicitandoActivity.class.getName(), solicitando.getComponent().getClassName());
        JsonObject corrida = RideEndpoints.solicitacao(server.state(), ((SolicitacaoCliente) solicitando
                .getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        assertEquals(clienteID, corrida.getAsJsonObject("objSolicitacao").get("ClienteID").getAsLong());
        assertEquals("Executivo", corrida.get("ServicoNome").getAsString());
        // The total charged is below the request's Valor, which shows the coupon was applied.
        assertTrue(corrida.get("ValorTotal").getAsDouble() < corrida.getAsJsonObject("objSolicitacao").get("Valor").getAsDouble());
    }

    @Test
    public void acompanharCorrida() throws Exception {
        // Starts from a cash ride that driver 1 then accepts.
        SolicitacaoCliente corrida = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO);
        long id = corrida.getObjSolicitacao().getSolicitacaoID();
        RideEndpoints.aceitar(server.state(), id, 1);

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        GoogleMap mapa = ((MapView) nav.findViewById(R.id.mapView)).getMap();
        TextView motorista = nav.findViewById(R.id.maps_text_viagem_prestador);
        TextView previsao = nav.findViewById(R.id.maps_text_viagem_previsao);
        // For an accepted ride, the driver name, a route and an ETA in minutes must all appear.
        aguardar("o motorista a caminho", () -> "Carlos Souza".contentEquals(motorista.getText())
                && !mapa.getPolylines().isEmpty() && previsao.getText().toString().contains("min"));
        RideEndpoints.moverPrestador(server.state(), 1, -23.5480, -46.6375);
        // Matches a marker at the new driver position within 1e-6 degrees.
        aguardar("a nova posição do motorista", () -> mapa.getMarkers().stream().anyMatch(m ->
                Math.abs(m.getPosition().latitude + 23.5480) < 1e-6 && Math.abs(m.getPosition().longitude + 46.6375) < 1e-6));

        nav.findViewById(R.id.maps_btn_share).performClick();
        // Sharing starts a chooser whose wrapped intent carries the text; the regex keeps only the
        // link from it.
        String link = proximaTela(nav).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).replaceAll(".*(http\\S+).*", "$1");
        // The shared link is fetched over HTTP, and its page must name the driver.
        try (java.io.InputStream pagina = new java.net.URL(link).openStream()) {
            assertTrue(new String(pagina.readAllBytes(), "UTF-8").contains("Motorista: Carlos Souza"));
        }

        RideEndpoints.iniciarViagem(server.state(), id);
        // Once the trip starts, the route ends at the destination latitude.
        aguardar("a rota até o destino", () -> chegaEm(mapa, -23.5614));
        nav.findViewById(R.id.maps_view_viagem).performClick();
        Intent detalhe = proximaTela(nav);
        SolicitacaoAndamentoDetalheActivity andamento = Robolectric.buildActivity(SolicitacaoAndamentoDetalheActivity.class, detalhe).setup().get();
        assertEquals("Carlos Souza", ((TextView) andamento.findViewById(R.id.solicitacao_andamento_detalhe_text_prestador)).getText().toString());
        andamento.findViewById(R.id.solicitacao_andamento_detalhe_btn_alterar_destino).performClick();
        Intent alterar = proximaTela(andamento);
        DestinoActivity destino = Robolectric.buildActivity(DestinoActivity.class, alterar).setup().get();
        ((EditText) destino.findViewById(R.id.destino_text_destino1)).setText("ibirapuera");
        clicarItem(destino.findViewById(R.id.endereco_recyclerView), "Parque Ibirapuera");
        View pronto = destino.findViewById(R.id.destino_btn_pronto);
        aguardar("o novo destino", () -> pronto.getVisibility() == View.VISIBLE);
        pronto.performClick();
        confirmar();
        aguardar("o trajeto alterado", destino::isFinishing);
        shadowOf(andamento).receiveResult(alterar, Activity.RESULT_OK, shadowOf(destino).getResultIntent());
        // The detail screen flags the changed address in its own result, which the map receives
        // next.
        assertTrue(shadowOf(andamento).getResultIntent().getBooleanExtra(MapsFragment.EXTRA_ENDERECO_ALTERADO, false));
        shadowOf(nav).receiveResult(detalhe, Activity.RESULT_OK, shadowOf(andamento).getResultIntent());

        JsonObject parada = RideEndpoints.solicitacao(server.state(), id).getAsJsonArray("lstDestino").get(0).getAsJsonObject();
        // The server's first stop now carries the Ibirapuera place id.
        assertEquals("standin-sp-ibirapuera", parada.get("PlaceID").getAsString());
        // The map redraws the route to end at the new destination.
        aguardar("a rota até o novo destino", () -> chegaEm(mapa, -23.5874));
    }

    @Test
    public void trajetoAlteradoPorPushNaViagemRedesenhaOMotoristaEARota() {
        long id = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO).getObjSolicitacao().getSolicitacaoID();
        // Driver 3 accepts and the trip starts before the map opens, so the route leads straight
        // to the destination.
        RideEndpoints.aceitar(server.state(), id, 3);
        RideEndpoints.iniciarViagem(server.state(), id);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        GoogleMap mapa = ((MapView) nav.findViewById(R.id.mapView)).getMap();
        aguardar("a rota até o destino", () -> chegaEm(mapa, -23.5614));
        // The map fragment in content_frame, read later for its driver marker.
        Object mapas = nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // as MyFirebaseMessagingService passes on the push of a changed route
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_ATUALIZAR_SOLICITACAO_TRAJETO_ALTERADO")
                .putExtra(SolicitacaoCliente.EXTRA_KEY, SolicitacaoCliente.decodeJson(RideEndpoints.solicitacao(server.state(), id).toString())));
        // Idling the main looper delivers the broadcast to the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // The route must still end at the destination, and the fragment's current driver marker,
        // read by reflection, must be among the map's markers.
        aguardar("o motorista e a rota redesenhados", () -> chegaEm(mapa, -23.5614)
                && mapa.getMarkers().contains(ReflectionHelpers.<PrestadorMarker>getField(mapas, "objPrestadorMarker").getMarker()));
    }

    /**
     * True when any non-empty polyline's last point lies within 1e-4 degrees of the given
     * latitude; longitude is not compared.
     */
    private static boolean chegaEm(GoogleMap mapa, double latitude) {
        return mapa.getPolylines().stream().anyMatch(l -> !l.getPoints().isEmpty()
                && Math.abs(l.getPoints().get(l.getPoints().size() - 1).latitude - latitude) < 1e-4);
    }

    @Test
    public void fimDaCorrida() {
        // Rating is required, so the map later shows the rating prompt.
        SharedPreferencesUtil.getAppSharedPreferences(app).edit().putBoolean("EXIGE_AVALIACAO", true).commit();
        long id = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO).getObjSolicitacao().getSolicitacaoID();
        RideEndpoints.aceitar(server.state(), id, 3);
        RideEndpoints.iniciarViagem(server.state(), id);

        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        TextView motorista = nav.findViewById(R.id.maps_text_viagem_prestador);
        aguardar("a viagem", () -> "Marcos Dias".contentEquals(motorista.getText()));
        RideEndpoints.finalizar(server.state(), id);
        // Finishing the ride on the server makes the open map start SolicitacaoOkActivity.
        assertEquals(SolicitacaoOkActivity.class.getName(), proximaTela(nav).getComponent().getClassName());

        // A fresh NavigationActivity has to show the pending rating notice card.
        NavigationActivity depois = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        View aviso = depois.findViewById(R.id.maps_aviso_card);
        aguardar("o pedido de avaliação", () -> aviso.getVisibility() == View.VISIBLE);
        depois.findViewById(R.id.maps_aviso_btn).performClick();
        Intent avaliacao = proximaTela(depois);
        assertEquals(AvaliacaoActivity.class.getName(), avaliacao.getComponent().getClassName());
        // The rating screen receives the finished ride's id.
        assertEquals(id, avaliacao.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
    }
}
