/*
 * Each test logs in a client by id with Conta.entrar. Some also add cards straight into the
 * server's Cartao array with novoCartao, then open screens with Robolectric.buildActivity or
 * AppHost.abrir. A screen that another screen started for result is opened from the intent that
 * screen started, and its result is handed back with receiveResult, so the chain wallet, top-up,
 * method picker, card token works without the real task stack. Server answers arrive
 * asynchronously, so checks poll with Conta.aguardar. lista and linha force a layout pass to reach
 * RecyclerView rows, and ultimo reads the last record of a server array to show what the app sent.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.ui.Conta.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.FormaPagamentoAcerto;
import br.com.wellaren.cluberlibrary.classe.Pix;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PaymentEndpoints;
import standin.StandInServer;

/**
 * Payment methods (wallet and picker), a new card with its billing address, the card token, the balance top-up by card
 * and by Pix, and the balance statement, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PagamentoTest {

    /**
     * The application context, used for string resources and the app's shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test instance, so records added by one test are gone in the next.
     */
    private final StandInServer server = StandInServer.start();

    @Before
    public void semRespostaDoTesteAnterior() {
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void walletShowsTheBalanceListsTheMethodsAndDeletesACard() throws Exception {
        Conta.entrar(201);
        // Card 2011 is already confirmed for the branch (Token true). It becomes row 2 of the
        // wallet.
        JsonObject cartao = novoCartao(201, 2011, true);
        FormaPagamentoActivity carteira = abrirCarteira();

        TextView saldo = carteira.findViewById(R.id.forma_pagamento_text_saldo);
        // Balance 25.5 is formatted with the same valor and moeda resources the screen uses, and
        // the same amount is also kept under SALDO.
        assertEquals(context.getString(R.string.valor, context.getString(R.string.moeda), 25.5), saldo.getText().toString());
        assertEquals(25.5f, SharedPreferencesUtil.getAppSharedPreferences(context).getFloat("SALDO", 0), 0.001);
        assertEquals(View.VISIBLE, carteira.findViewById(R.id.forma_pagamento_btn_saldo).getVisibility());
        // cash, Pix, the card, then the "new credit card" row (debit is off)
        assertEquals("**** **** **** 2011", textoLinha(lista(carteira), 2));
        assertEquals(context.getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito), textoLinha(lista(carteira), 3));

        // Deleting the card takes the list from 4 rows down to 3. Gson's JsonObject compares by
        // content, so contains checks that no record equal to this card is left on the server.
        linha(lista(carteira), 2).findViewById(R.id.item_forma_pagamento_btn_cartao_excluir).performClick();
        aguardar(() -> lista(carteira).getAdapter().getItemCount() == 3);
        assertFalse(server.state().root().getAsJsonArray("Cartao").contains(cartao));
        // The rows before the deleted card keep their places, so Pix stays at row 1.
        assertEquals("Pix", textoLinha(lista(carteira), 1));
    }

    @Test
    public void twoCardsDeletedAtOnceLeaveTheirOwnRows() throws Exception {
        Conta.entrar(201);
        JsonObject primeiro = novoCartao(201, 2011, true), segundo = novoCartao(201, 2012, true);
        FormaPagamentoActivity carteira = abrirCarteira();
        // With two cards the rows are cash, Pix, 2011, 2012 and then new card, five in all, so
        // 2012 is row 3.
        assertEquals("**** **** **** 2012", textoLinha(lista(carteira), 3));

        // Both delete buttons are tapped before either answer comes back, so the second tap hits
        // row 3 while row 2 is still waiting. Once both answers are in, the rows are cash, Pix and
        // new card, three in all, and neither card is left on the server.
        linha(lista(carteira), 2).findViewById(R.id.item_forma_pagamento_btn_cartao_excluir).performClick();
        linha(lista(carteira), 3).findViewById(R.id.item_forma_pagamento_btn_cartao_excluir).performClick();
        aguardar(() -> lista(carteira).getAdapter().getItemCount() == 3 && !server.state().root().getAsJsonArray("Cartao").contains(primeiro)
                && !server.state().root().getAsJsonArray("Cartao").contains(segundo));
        assertEquals(context.getString(R.string.forma_pagamento_listar_btn_ins_cartao_credito), textoLinha(lista(carteira), 2));
    }

    @Test
    public void pickerReturnsTheChosenMethod() throws Exception {
        Conta.entrar(202);
        // EXTRA_SOLICITACAO opens the screen as a picker for a mobility request. The extras are
        // the service item, the coordinates as strings, the value 18.9 and the Pix option.
        Intent intent = new Intent(context, FormaPagamentoActivity.class).putExtra("EXTRA_SOLICITACAO", true)
                .putExtra("EXTRA_SERVICO_ITEM_ID", 1L).putExtra("EXTRA_LATITUDE", "-23.5614").putExtra("EXTRA_LONGITUDE", "-46.6559")
                .putExtra("EXTRA_VALOR", 18.9).putExtra("EXTRA_TIPO_SOLICITACAO", Constantes.Tipos.SOLICITACAO_MOBILIDADE).putExtra("EXTRA_PIX", true);
        FormaPagamentoActivity picker = Robolectric.buildActivity(FormaPagamentoActivity.class, intent).setup().get();
        aguardar(() -> lista(picker).getAdapter() != null);
        // In picker mode the wallet layout with the balance is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.forma_pagamento_layout_carteira).getVisibility());

        // Row 1 is Pix, as in the wallet. Tapping it finishes at once with RESULT_OK and a
        // FormaPagamento of type PAGAMENTO_PIX.
        linha(lista(picker), 1).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        FormaPagamento escolhida = (FormaPagamento) shadowOf(picker).getResultIntent().getSerializableExtra(FormaPagamento.EXTRA_KEY);
        assertEquals(Constantes.Tipos.PAGAMENTO_PIX, escolhida.getTipoPagamentoID());
    }

    @Test
    public void aNewCardIsSentEncryptedWithTheAddressOfItsCepAndListed() throws Exception {
        Conta.entrar(203);
        FormaPagamentoActivity carteira = abrirCarteira();
        // With no cards, row 2 is the new-credit-card row. Tapping it starts
        // CartaoCadastroActivity for result with card type C.
        linha(lista(carteira), 2).performClick();
        ShadowActivity.IntentForResult aberta = shadowOf(carteira).getNextStartedActivityForResult();
        assertEquals("C", aberta.intent.getStringExtra(CartaoCadastroActivity.EXTRA_TIPO_CARTAO));
        CartaoCadastroActivity cadastro = abrirCadastro(aberta.intent);

        // the harmless mistake: nothing typed
        cadastro.findViewById(R.id.cartao_cadastro_btn).performClick();
        // Nothing was typed, so the empty-data toast appears. The anti-fraud card stays hidden
        // because MODO_ANTIFRAUDE was not set.
        assertEquals(context.getString(R.string.msg_cartao_cadastro_dados_vazio), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, cadastro.findViewById(R.id.antifraude_card).getVisibility());

        preencherCartao(cadastro);
        // Typing the CEP triggered the address lookup that filled the street and city fields.
        assertEquals("Avenida Paulista", texto(cadastro, R.id.cartao_cadastro_edit_logradouro));
        assertEquals("São Paulo", texto(cadastro, R.id.cartao_cadastro_edit_cidade));
        cadastro.findViewById(R.id.cartao_cadastro_btn).performClick();
        // The screen finishes only after the server accepts the card, so the test waits for that
        // instead of checking right after the tap.
        aguardar(cadastro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cadastro).getResultCode());

        // The Cartao record keeps only the masked number ending in 1111. Its month 12 is the first
        // half of the expiry typed as 1231.
        JsonObject guardado = ultimo("Cartao");
        assertEquals(203, guardado.get("ClienteID").getAsLong());
        assertEquals("**** **** **** 1111", guardado.get("NumeroCartao").getAsString());
        assertEquals("12", guardado.get("ValidadeMes").getAsString());
        JsonObject dados = ultimo("CartaoDados");
        // The full number, the birth date in dd/MM/yyyy from the date picker, and below the
        // mother's name, are stored in CartaoDados and compared against CryptoSecurity.encrypt of
        // the same text.
        assertEquals(CryptoSecurity.encrypt("4111111111111111"), dados.get("NumeroCartao").getAsString());
        assertEquals(CryptoSecurity.encrypt("20/05/1990"), dados.get("DataNascimento").getAsString());
        assertEquals("01310200", dados.getAsJsonObject("Endereco").get("CEP").getAsString());

        // Handing RESULT_OK back to the wallet makes it reload. It now has 4 rows, with the new
        // card at row 2.
        shadowOf(carteira).receiveResult(aberta.intent, Activity.RESULT_OK, null);
        aguardar(() -> lista(carteira).getAdapter() != null && lista(carteira).getAdapter().getItemCount() == 4);
        assertEquals("**** **** **** 1111", textoLinha(lista(carteira), 2));
    }

    @Test
    public void antiFraudModeAsksTheMothersNameAndSendsIt() throws Exception {
        JsonObject cliente = Conta.entrar(204);
        // The client is marked unverified and the server config gets the medium anti-fraud mode.
        // The finally block puts ModoAntifraude back to 0 even when an assertion fails.
        cliente.addProperty("ClienteVerificado", false);
        JsonObject config = server.state().root().getAsJsonObject("ConfigSistema");
        config.addProperty("ModoAntifraude", Constantes.Tipos.MODO_ANTIFRAUDE_MEDIO);
        try {
            // The screen reads MODO_ANTIFRAUDE from the preferences when it opens, and that is
            // what shows the anti-fraud card with the mother's-name field.
            SharedPreferencesUtil.getAppSharedPreferences(context).edit().putInt("MODO_ANTIFRAUDE", Constantes.Tipos.MODO_ANTIFRAUDE_MEDIO).commit();
            CartaoCadastroActivity cadastro = abrirCadastro(new Intent(context, CartaoCadastroActivity.class).putExtra("EXTRA_TIPO_CARTAO", "C"));
            assertEquals(View.VISIBLE, cadastro.findViewById(R.id.antifraude_card).getVisibility());

            preencherCartao(cadastro);
            cadastro.findViewById(R.id.cartao_cadastro_btn).performClick();
            aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
            // Without the mother's name the card is refused with this message, and the screen
            // stays open.
            assertEquals("Informe o nome da mãe do titular.", ShadowToast.getTextOfLatestToast());

            editar(cadastro, R.id.cartao_cadastro_edit_nome_da_mae, "Ana Silva");
            cadastro.findViewById(R.id.cartao_cadastro_btn).performClick();
            aguardar(cadastro::isFinishing);
            // After the name is filled in, the card is accepted and the name is stored encrypted
            // in the latest CartaoDados record.
            assertEquals(CryptoSecurity.encrypt("Ana Silva"), ultimo("CartaoDados").get("NomeDaMae").getAsString());
        } finally {
            config.addProperty("ModoAntifraude", 0);
        }
    }

    @Test
    public void aCardTopUpAsksTheCardAgainForTheBranchAndIsCreditedOncePaid() throws Exception {
        JsonObject cliente = Conta.entrar(205);
        // Token false means the card is not yet confirmed for the branch, which is what makes the
        // top-up ask for the card again.
        JsonObject cartao = novoCartao(205, 2051, false);
        SaldoAdicionarActivity recarga = abrirRecarga();
        // Row 1 of the method list is the card, and its masked number becomes the text of the
        // top-up's method button.
        escolherForma(recarga, 1);
        assertEquals("**** **** **** 2051", ((TextView) recarga.findViewById(R.id.saldo_adicionar_btn_forma_pagamento)).getText().toString());

        // a value offered only by Pix is refused for a card
        assertEquals("Este valor de recarga não vale para esta forma de pagamento.", mensagemApos(confirmarValor(recarga, 2)));

        // Value row 1 is valid for a card. Because the card has no token yet, the screen starts
        // CartaoTokenActivity for result. peekNextStartedActivityForResult waits without taking
        // the request off the queue.
        confirmarValor(recarga, 1);
        aguardar(() -> shadowOf(recarga).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult pedido = shadowOf(recarga).getNextStartedActivityForResult();
        CartaoTokenActivity token = (CartaoTokenActivity) AppHost.abrir(pedido.intent);
        assertEquals("**** **** **** 2051", texto(token, R.id.cartao_token_text_cartao_numero));

        // Clearing earlier toasts makes sure the wait below stops on the answer to this tap.
        ShadowToast.reset();
        // A number that does not end in the card's last four digits, 2051, is refused. The full
        // number ending in 2051 is accepted and sets Token on the very JsonObject novoCartao put
        // on the server.
        editar(token, R.id.cartao_token_edit_numero_cartao, "4111111111119999");
        editar(token, R.id.cartao_token_edit_cvv, "321");
        token.findViewById(R.id.cartao_token_btn_ok).performClick();
        aguardar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Os dados informados não conferem com o cartão.", ShadowToast.getTextOfLatestToast());
        editar(token, R.id.cartao_token_edit_numero_cartao, "4111111111112051");
        token.findViewById(R.id.cartao_token_btn_ok).performClick();
        aguardar(token::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(token).getResultCode());
        assertTrue(cartao.get("Token").getAsBoolean());

        // The current dialog is kept so mensagemApos waits for a dialog shown after the result,
        // not one already open.
        Dialog antes = ShadowDialog.getLatestDialog();
        shadowOf(recarga).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        assertEquals("Recarga solicitada. O crédito entra no seu saldo assim que o pagamento for aprovado.", mensagemApos(antes));
        assertEquals(Activity.RESULT_OK, shadowOf(recarga).getResultCode());
        // The charge is 47.5, but the balance stays 25.5 until pagarRecarga marks it paid. It then
        // rises to 75.5, so 50 is credited for 47.5 paid.
        JsonObject pagamento = ultimo("PagamentoAcerto");
        assertEquals(47.5, pagamento.get("ValorPagar").getAsDouble(), 0.001);
        assertEquals(25.5, cliente.get("Saldo").getAsDouble(), 0.001);
        PaymentEndpoints.pagarRecarga(server.state(), pagamento.get("PagamentoAcertoID").getAsLong());
        assertEquals(75.5, cliente.get("Saldo").getAsDouble(), 0.001);
    }

    @Test
    public void aPixTopUpOpensItsChargeWhichShowsPaidOnceCredited() throws Exception {
        JsonObject cliente = Conta.entrar(206);
        SaldoAdicionarActivity recarga = abrirRecarga();
        // Row 0 of the method list is Pix.
        escolherForma(recarga, 0);
        assertEquals("Pix", ((TextView) recarga.findViewById(R.id.saldo_adicionar_btn_forma_pagamento)).getText().toString());

        // Value row 2 is the one refused for a card. With Pix it finishes the top-up screen and
        // starts PixActivity with a valid Pix extra.
        confirmarValor(recarga, 2);
        aguardar(recarga::isFinishing);
        Intent aberta = shadowOf(recarga).getNextStartedActivity();
        Pix pix = (Pix) aberta.getSerializableExtra(Pix.EXTRA_KEY);
        assertTrue(pix.isValido());
        PixActivity tela = (PixActivity) AppHost.abrir(aberta);
        // The Pix screen shows the amount 90.0 charged for that value row.
        assertEquals(context.getString(R.string.valor, context.getString(R.string.moeda), 90.0), texto(tela, R.id.pix_text_valor));

        PaymentEndpoints.pagarRecarga(server.state(), ultimo("PagamentoAcerto").get("PagamentoAcertoID").getAsLong());
        // Paying on the server alone does not change the screen. The status button has to query
        // again before the paid view appears and the balance and SaldoHistorico entry can be
        // checked.
        tela.findViewById(R.id.pix_btn_status_pix).performClick();
        aguardar(() -> tela.findViewById(R.id.pix_text_status_ok).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.pix_text_status_ok).getVisibility());
        assertEquals(125.5, cliente.get("Saldo").getAsDouble(), 0.001);
        assertEquals("Recarga de saldo", ultimo("SaldoHistorico").get("Descricao").getAsString());
    }

    @Test
    public void statementShowsTheWeekPageByPageAndRefusesAPeriodBackwards() throws Exception {
        Conta.entrar(207);
        JsonArray historico = server.state().root().getAsJsonArray("SaldoHistorico");
        // The loop adds 56 entries of value -1 with ids 20700 to 20755. Entry 0 is dated 30 days
        // back and falls outside the week. Entries 1 to 55 are one day back, and each later entry
        // is a little newer.
        for (int i = 0; i <= 55; i++) {
            JsonObject h = new JsonObject();
            h.addProperty("SaldoHistoricoID", 20700 + i);
            h.addProperty("ClienteID", 207);
            h.addProperty("DataHora", LocalDateTime.now().minusDays(i == 0 ? 30 : 1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            h.addProperty("Descricao", "Movimento " + i);
            h.addProperty("Valor", -1.0);
            historico.add(h);
        }
        FormaPagamentoActivity carteira = abrirCarteira();
        carteira.findViewById(R.id.forma_pagamento_text_saldo).performClick();
        SaldoHistoricoActivity extrato = (SaldoHistoricoActivity) AppHost.proximaTela();
        RecyclerView lista = extrato.findViewById(R.id.saldo_historico_recyclerView);
        aguardar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > 0);
        // The first page holds 50 of the 55 entries in the week, newest first, so Movimento 55 is
        // row 0.
        assertEquals(50, lista.getAdapter().getItemCount());
        assertEquals("Movimento 55", textoLinha(lista, 0, R.id.item_historico_valor_desc));

        // Scrolling to the last loaded row and laying out again asks for the next page. That page
        // adds the remaining 5 entries, so 55 rows, with Movimento 1 last.
        lista.scrollToPosition(49);
        medir(lista);
        aguardar(() -> lista.getAdapter().getItemCount() == 55);
        assertEquals("Movimento 1", textoLinha(lista, 54, R.id.item_historico_valor_desc));

        extrato.findViewById(R.id.saldo_historico_edit_filtro_data_inicio).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A start date in the far future lies after the end of the period, so the screen removes
        // the adapter and shows msg_saldo_historico_periodo_invalido in the error view.
        data.updateDate(2100, Calendar.JANUARY, 1);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lista.getAdapter());
        ViewGroup erro = extrato.findViewById(R.id.error_view);
        assertEquals(View.VISIBLE, erro.getVisibility());
        assertEquals(context.getString(R.string.msg_saldo_historico_periodo_invalido), ((TextView) erro.getChildAt(0)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    private FormaPagamentoActivity abrirCarteira() throws InterruptedException {
        // EXTRA_PIX makes the Pix row appear. The wait for the adapter means the first load from
        // the server has finished.
        Intent intent = new Intent(context, FormaPagamentoActivity.class).putExtra("EXTRA_PIX", true);
        FormaPagamentoActivity carteira = Robolectric.buildActivity(FormaPagamentoActivity.class, intent).setup().get();
        aguardar(() -> lista(carteira).getAdapter() != null);
        return carteira;
    }

    /** The top-up screen, opened from the wallet's button, with its values loaded. */
    private SaldoAdicionarActivity abrirRecarga() throws InterruptedException {
        FormaPagamentoActivity carteira = abrirCarteira();
        carteira.findViewById(R.id.forma_pagamento_btn_saldo).performClick();
        // The balance button starts SaldoAdicionarActivity for result, and that same intent is
        // opened here.
        SaldoAdicionarActivity recarga = (SaldoAdicionarActivity) AppHost.abrir(shadowOf(carteira).getNextStartedActivityForResult().intent);
        aguardar(() -> lista(recarga).getAdapter() != null);
        return recarga;
    }

    /** Picks the top-up method of that row in FormaPagamentoAcertoActivity and hands it back. */
    private void escolherForma(SaldoAdicionarActivity recarga, int posicao) throws InterruptedException {
        recarga.findViewById(R.id.saldo_adicionar_btn_forma_pagamento).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(recarga).getNextStartedActivityForResult();
        FormaPagamentoAcertoActivity formas = (FormaPagamentoAcertoActivity) AppHost.abrir(pedido.intent);
        aguardar(() -> lista(formas).getAdapter() != null);
        linha(lista(formas), posicao).performClick();
        // Picking a row finishes the picker right away. Its result code and intent are passed to
        // the top-up screen, as a real return would do.
        assertTrue(formas.isFinishing());
        Intent escolha = shadowOf(formas).getResultIntent();
        assertTrue(escolha.getSerializableExtra(FormaPagamentoAcerto.EXTRA_KEY) instanceof FormaPagamentoAcerto);
        shadowOf(recarga).receiveResult(pedido.intent, shadowOf(formas).getResultCode(), escolha);
    }

    /** Taps the value's row and OK, and confirms; returns the confirmation. */
    private static Dialog confirmarValor(SaldoAdicionarActivity recarga, int posicao) {
        linha(lista(recarga), posicao).performClick();
        recarga.findViewById(R.id.saldo_adicionar_btn_ok).performClick();
        // The confirmation is an androidx AlertDialog. It is returned so mensagemApos can wait for
        // the next dialog after it.
        androidx.appcompat.app.AlertDialog confirmacao = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirmacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return confirmacao;
    }

    private CartaoCadastroActivity abrirCadastro(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The latest dialog right
        // after that is taken to be the loading dialog, and once it closes the screen's data has
        // loaded.
        CartaoCadastroActivity cadastro = Robolectric.buildActivity(CartaoCadastroActivity.class, intent).setup().get();
        Dialog carregando = ShadowDialog.getLatestDialog();
        aguardar(() -> !carregando.isShowing());
        return cadastro;
    }

    /** A Visa card, its holder and the billing address of CEP 01310-200 (looked up) with number 1578. */
    private void preencherCartao(CartaoCadastroActivity cadastro) throws InterruptedException {
        // Tapping the brand field opens a list dialog, and escolherItem(0) picks its first entry.
        cadastro.findViewById(R.id.cartao_cadastro_edit_bandeira).performClick();
        escolherItem(0);
        editar(cadastro, R.id.cartao_cadastro_edit_numero_cartao, "4111111111111111");
        editar(cadastro, R.id.cartao_cadastro_edit_nome, "Maria Silva");
        // The expiry is typed as four digits, month first, so 1231 gives month 12.
        editar(cadastro, R.id.cartao_cadastro_edit_validade, "1231");
        editar(cadastro, R.id.cartao_cadastro_edit_cvv, "123");
        editar(cadastro, R.id.cartao_cadastro_edit_documento, "52998224725");
        cadastro.findViewById(R.id.cartao_cadastro_edit_data_nascimento).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        data.updateDate(1990, Calendar.MAY, 20);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editar(cadastro, R.id.cartao_cadastro_edit_cep, "01310200");
        // Typing the CEP starts an address lookup, and the city field filling in shows it has
        // finished.
        aguardar(() -> texto(cadastro, R.id.cartao_cadastro_edit_cidade).length() > 0);
        editar(cadastro, R.id.cartao_cadastro_edit_numero, "1578");
        // Toasts shown while filling in are cleared, so later checks see only what the submit
        // produces.
        ShadowToast.reset();
    }

    private static void escolherItem(int posicao) {
        ListView opcoes = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row as the list would: the view the adapter builds for that position, with
        // the position used as both position and id.
        opcoes.performItemClick(opcoes.getAdapter().getView(posicao, null, opcoes), posicao, posicao);
    }

    /** A card of the client on the server (Token: confirmed for the branch). */
    private JsonObject novoCartao(long clienteID, long cartaoID, boolean token) {
        JsonObject cartao = new JsonObject();
        cartao.addProperty("ClienteID", clienteID);
        cartao.addProperty("CartaoID", cartaoID);
        // The masked number ends in the cartaoID, and that is the text the tests look for in the
        // wallet rows.
        cartao.addProperty("NumeroCartao", "**** **** **** " + cartaoID);
        cartao.addProperty("NomeNoCartao", "MARIA SILVA");
        cartao.addProperty("ValidadeMes", "12");
        cartao.addProperty("ValidadeAno", "2030");
        cartao.addProperty("TipoCartao", "C");
        cartao.addProperty("StatusCartaoDesc", "Aprovado");
        cartao.addProperty("BandeiraCartaoImg", "");
        cartao.addProperty("Aprovado", true);
        cartao.addProperty("Token", token);
        // The card goes straight into the server's array, and the same instance is returned, so
        // changes the server makes later, such as Token, show through to the caller.
        server.state().root().getAsJsonArray("Cartao").add(cartao);
        return cartao;
    }

    private JsonObject ultimo(String lista) {
        JsonArray array = server.state().root().getAsJsonArray(lista);
        // Returns the most recent record added to that server array. An empty array makes get(-1)
        // throw.
        return array.get(array.size() - 1).getAsJsonObject();
    }

    /** The message of the first dialog (not a progress one) shown after that one. */
    private static String mensagemApos(Dialog antes) throws InterruptedException {
        // Waits until the latest dialog is a new one and not a ProgressDialog, then reads its
        // platform message view.
        aguardar(() -> ShadowDialog.getLatestDialog() != antes && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static RecyclerView lista(Activity activity) {
        // Only the top-up screen has its own list id. Every other activity passed in,
        // FormaPagamentoAcertoActivity included, is searched for forma_pagamento_recyclerView.
        int id = activity instanceof SaldoAdicionarActivity ? R.id.saldo_adicionar_recyclerView : R.id.forma_pagamento_recyclerView;
        return activity.findViewById(id);
    }

    private static void medir(RecyclerView lista) {
        // An exact 1080 by 1920 measure and layout makes the RecyclerView bind view holders for
        // the rows that fit.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 1920);
    }

    private static View linha(RecyclerView lista, int posicao) {
        // scrollToPosition takes effect only on the next layout, so a second measure is needed to
        // bind the target row. A row that is still not laid out makes
        // findViewHolderForAdapterPosition return null and this line throw.
        medir(lista);
        lista.scrollToPosition(posicao);
        medir(lista);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private static String textoLinha(RecyclerView lista, int posicao) {
        // Payment method rows show their text in item_forma_pagamento_desc. Other lists pass their
        // own view id.
        return textoLinha(lista, posicao, R.id.item_forma_pagamento_desc);
    }

    private static String textoLinha(RecyclerView lista, int posicao, int id) {
        return ((TextView) linha(lista, posicao).findViewById(id)).getText().toString();
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void editar(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }
}
