/*
 * Drives the Pix payment screen end to end against the test server. A ride created with Pix
 * payment makes the navigation screen start the charge screen, which shows the QR code, copies it
 * and polls the payment status until it is paid. Cancelling the charge cancels the ride as well.
 * Both tests take novaCorrida, proximaTela, aguardar, confirmar, app and server from RideTestBase.
 * The charge intent taken from the navigation screen is used to build PixActivity and later to
 * deliver its result back.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.Constantes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.RideEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PixActivityTest extends RideTestBase {

    @Test
    public void pagarACorridaComPix() {
        // With PAGAMENTO_PIX the new ride carries an objPix whose ID and QR code the screens are
        // expected to show.
        SolicitacaoCliente corrida = novaCorrida(Constantes.Tipos.PAGAMENTO_PIX);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        Intent cobranca = proximaTela(nav);
        // The Pix is read from the intent the navigation screen started, so its ID must match the
        // charge the server created.
        Pix pix = (Pix) cobranca.getSerializableExtra(Pix.EXTRA_KEY);
        assertEquals(corrida.getObjPix().getPixID(), pix.getPixID());

        PixActivity tela = Robolectric.buildActivity(PixActivity.class, cobranca).setup().get();
        TextView codigo = tela.findViewById(R.id.pix_text_qrcode);
        assertEquals(corrida.getObjPix().getQRCode(), codigo.getText().toString());
        // The copy button puts the shown code on the system clipboard, and the check reads item 0
        // of the primary clip.
        tela.findViewById(R.id.pix_btn_copiar).performClick();
        assertEquals(codigo.getText().toString(), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // The first query runs before any payment, so the answer is the not-confirmed toast. Only
        // after RideEndpoints.pagarPix marks the charge paid does the second query show the ok
        // status and set RESULT_OK.
        tela.findViewById(R.id.pix_btn_status_pix).performClick();
        aguardar("a consulta", () -> app.getString(R.string.msg_pix_status_pix_ok_nao_confirmado).equals(ShadowToast.getTextOfLatestToast()));
        RideEndpoints.pagarPix(server.state(), pix.getPixID());
        tela.findViewById(R.id.pix_btn_status_pix).performClick();
        aguardar("o pagamento", () -> tela.findViewById(R.id.pix_text_status_ok).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());

        // Feeding RESULT_OK back under the same charge intent makes the navigation screen go on to
        // SolicitandoActivity.
        shadowOf(nav).receiveResult(cobranca, Activity.RESULT_OK, null);
        assertEquals(SolicitandoActivity.class.getName(), proximaTela(nav).getComponent().getClassName());
    }

    @Test
    public void cancelarACobrancaCancelaACorrida() {
        SolicitacaoCliente corrida = novaCorrida(Constantes.Tipos.PAGAMENTO_PIX);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        PixActivity tela = Robolectric.buildActivity(PixActivity.class, proximaTela(nav)).setup().get();
        tela.findViewById(R.id.pix_btn_cancelar).performClick();
        // Cancelling asks for confirmation first, and the screen only finishes after confirmar
        // accepts that dialog.
        confirmar();
        aguardar("o cancelamento", tela::isFinishing);
        assertEquals(app.getString(R.string.msg_pix_cancelar_ok_default), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(tela).getResultCode());
        // The server record is checked on both sides: the ride must be cancelled by the client and
        // its Pix must be cancelled.
        com.google.gson.JsonObject guardada = RideEndpoints.solicitacao(server.state(), corrida.getObjSolicitacao().getSolicitacaoID());
        assertEquals(Constantes.Status.SOLICITACAO_CANCELADO_CLIENTE, guardada.getAsJsonObject("objSolicitacao").get("StatusSolicitacaoID").getAsInt());
        assertEquals(Constantes.Status.PIX_CANCELADO, guardada.getAsJsonObject("objPix").get("StatusPix").getAsInt());
    }
}
