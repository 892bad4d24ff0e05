/*
 * Exercises the waiting-for-driver screen. It shows the ride's service and payment method, closes
 * once the server records a driver accepting, and can be cancelled with the result flagged for the
 * map. A local broadcast receiver collects ACTION_ATUALIZAR_SOLICITACAO updates, so the test can
 * inspect the ride the screen hands on after the acceptance.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.fragment.MapsFragment;
import br.com.wellaren.cluberlibrary.util.Constantes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.RideEndpoints;

@RunWith(RobolectricTestRunner.class)
public class SolicitandoActivityTest extends RideTestBase {

    @Test
    public void motoristaAceitaAcabaABusca() {
        SolicitacaoCliente corrida = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO);
        // Holds each broadcast ride in arrival order, and only the first is checked.
        List<SolicitacaoCliente> avisos = new ArrayList<>();
        // Registered before the screen opens so that no update sent while it runs is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                avisos.add((SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY));
            }
        }, new IntentFilter("ACTION_ATUALIZAR_SOLICITACAO"));
        SolicitandoActivity tela = abrir(corrida);
        assertEquals("Pop", ((TextView) tela.findViewById(R.id.solicitando_text_servico)).getText().toString());
        assertEquals("Dinheiro", ((TextView) tela.findViewById(R.id.solicitando_text_forma_pagamento)).getText().toString());

        // The acceptance by prestador 2 happens only in server state. The screen has to notice it
        // by itself, so the test waits for the screen to finish.
        RideEndpoints.aceitar(server.state(), corrida.getObjSolicitacao().getSolicitacaoID(), 2);
        aguardar("o motorista", tela::isFinishing);
        // The broadcast ride must carry the awaiting-driver status and the accepting prestador ID
        // 2.
        assertEquals(Constantes.Status.SOLICITACAO_AGUARDANDO_MOTORISTA, avisos.get(0).getObjSolicitacao().getStatusSolicitacaoID());
        assertEquals(2, avisos.get(0).getObjSolicitacao().getPrestadorID());
    }

    @Test
    public void cancelarABusca() {
        SolicitacaoCliente corrida = novaCorrida(Constantes.Tipos.PAGAMENTO_DINHEIRO);
        SolicitandoActivity tela = abrir(corrida);
        tela.findViewById(R.id.solicitando_btn_cancelar).performClick();
        aguardar("o cancelamento", tela::isFinishing);
        // The extra defaults to false, so a result without EXTRA_CANCELADO fails this check.
        assertTrue(shadowOf(tela).getResultIntent().getBooleanExtra(MapsFragment.EXTRA_CANCELADO, false));
        assertEquals(Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE, RideEndpoints.solicitacao(server.state(), corrida.getObjSolicitacao().getSolicitacaoID())
                .getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsInt());
    }

    /**
     * Opens the screen through the full setup lifecycle, with the ride serialized under
     * SolicitacaoCliente.EXTRA_KEY as its caller passes it.
     */
    private SolicitandoActivity abrir(SolicitacaoCliente corrida) {
        return Robolectric.buildActivity(SolicitandoActivity.class, new Intent(app, SolicitandoActivity.class)
                .putExtra(SolicitacaoCliente.EXTRA_KEY, corrida)).setup().get();
    }
}
