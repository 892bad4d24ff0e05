/*
 * Robolectric tests of the account screens. Each test logs a client in, either seeded client 1 or,
 * through Conta.entrar(id), a copy of it with its own id. It then opens a screen with abrir and
 * acts on its views. Because screen requests to the StandInServer are answered asynchronously, the
 * test waits with aguardar or AppHost.esperar before checking the views, the stored preferences or
 * the server's JSON state. rodarIndicador drives the unread-count job, and alerta looks up an
 * alert record by its id.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.ui.Conta.aguardar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.AlertaNotificacaoAdapter;
import br.com.wellaren.cluberlibrary.service.AlertaNotificacaoIndicadorService;
import br.com.wellaren.cluberlibrary.service.GpsServiceBind;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.StartEndpoints;

/** Settings, contact, my ratings, referral campaign and history, alerts and the bell's count. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file holds the app's session, so tests can seed values such as
     * TELEFONE_CONTATO or NOTA_MEDIA and read back what the screens stored.
     */
    private final SharedPreferences prefs = SharedPreferencesUtil.getAppSharedPreferences(context);
    /**
     * Tests read and change server.state().root() directly, both to seed records and to check what
     * the screens sent.
     */
    private final StandInServer server = StandInServer.start();

    @Before
    public void semRespostasAnteriores() {
        // Runs AppHost's reset before every test method.
        AppHost.semRespostasAnteriores();
    }

    @Test
    public void settingsShowVersionEmailAndContactPhoneAndLeadToContact() {
        Conta.entrar(StartEndpoints.cliente(server.state(), "1"));
        // The contact phone is written before the screen is opened, because abrir has already run
        // onCreate and onResume by the time it returns.
        prefs.edit().putString("TELEFONE_CONTATO", "11999990000").commit();
        ConfigActivity activity = abrir(ConfigActivity.class);
        assertEquals("5.1.0 (17)", texto(activity.findViewById(R.id.config_text_versao)));
        // The e-mail comes from seeded client 1, whose record Conta.entrar stores as the session.
        assertEquals("maria@sampa.test", texto(activity.findViewById(R.id.config_text_email)));
        assertEquals("11999990000", texto(activity.findViewById(R.id.config_text_telefone)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.config_layout_telefone).getVisibility());
        activity.findViewById(R.id.config_btn_fale_conosco).performClick();
        // getNextStartedActivity removes the queued intent. Checking its class proves the button
        // started the contact screen.
        assertEquals(FaleConoscoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactMessageReachesTheServerAndTheScreenClosesAfterTheDialog() throws Exception {
        Conta.entrar(301);
        FaleConoscoActivity activity = abrir(FaleConoscoActivity.class);
        assertEquals("cliente301@sampa.test", texto(activity.findViewById(R.id.fale_conosco_edit_email)));
        ((EditText) activity.findViewById(R.id.fale_conosco_edit_assunto)).setText("Objeto esquecido");
        ((EditText) activity.findViewById(R.id.fale_conosco_edit_mensagem)).setText("Esqueci meu guarda-chuva no carro.");
        activity.findViewById(R.id.fale_conosco_btn).performClick();
        // While the request is pending, the latest dialog is the progress dialog. Once the answer
        // arrives, the result AlertDialog replaces it.
        aguardar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.msg_fale_conosco_ok), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The screen only finishes from the dialog's positive button, which is why isFinishing is
        // false just before this click. Idling the main looper runs the posted handling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        JsonArray atendimentos = server.state().root().getAsJsonArray("Atendimento");
        // Records are appended, so the last one is the message just sent.
        JsonObject atendimento = atendimentos.get(atendimentos.size() - 1).getAsJsonObject();
        assertEquals("301", atendimento.get("UsuarioID").getAsString());
        // The phone number was never typed. It is the Celular that Conta.entrar copied from client
        // 1 into the session.
        assertEquals("11987654321", atendimento.get("Telefone").getAsString());
        assertEquals("Esqueci meu guarda-chuva no carro.", atendimento.get("Mensagem").getAsString());
    }

    @Test
    public void myRatingsShowCountsMeanAndCommentsAndRefreshTheStoredMean() throws Exception {
        Conta.entrar(StartEndpoints.cliente(server.state(), "1"));
        // Seeding 4.0 first means the final 4.8 check proves the screen overwrote the stored mean
        // with the server's value.
        prefs.edit().putFloat("NOTA_MEDIA", 4.0f).commit();
        AvaliacaoHistoricoActivity activity = abrir(AvaliacaoHistoricoActivity.class);
        RecyclerView comentarios = activity.findViewById(R.id.avaliacao_historico_recyclerView);
        // A non-null adapter shows that the server's answer has been applied to the list.
        aguardar(() -> comentarios.getAdapter() != null);

        // The counts checked below are consistent with four fives and one four: (4×5 + 4) / 5 = 24
        // / 5 = 4.8.
        assertEquals(activity.getString(R.string.nota, 4.8), texto(activity.findViewById(R.id.avaliacao_historico_text_nota_media)));
        assertEquals("4", texto(activity.findViewById(R.id.avaliacao_historico_text_qtde_5)));
        assertEquals("1", texto(activity.findViewById(R.id.avaliacao_historico_text_qtde_4)));
        assertEquals("0", texto(activity.findViewById(R.id.avaliacao_historico_text_qtde_1)));
        assertEquals(3, comentarios.getAdapter().getItemCount());
        assertEquals(4.8f, prefs.getFloat("NOTA_MEDIA", 0), 0.001);
    }

    @Test
    public void referralCodeIsGeneratedSharedAndKept() throws Exception {
        Conta.entrar(302);
        CampanhaIndicacaoActivity activity = abrir(CampanhaIndicacaoActivity.class);
        TextView codigo = activity.findViewById(R.id.campanha_indicacao_text_codigo);
        RecyclerView campanhas = activity.findViewById(R.id.campanha_indicacao_recyclerView);
        // Conta.entrar removed CodigoIndicacao from the copied client, so the screen starts with
        // the "no code" text.
        aguardar(() -> campanhas.getAdapter() != null);
        assertEquals(1, campanhas.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.campanha_indicacao_sem_codigo), texto(codigo));

        activity.findViewById(R.id.campanha_indicacao_btn_gerar).performClick();
        // Waits until the server's answer replaces the text. After that, the generate button must
        // be hidden.
        aguardar(() -> texto(codigo).equals("MARIA302"));
        assertEquals(View.GONE, activity.findViewById(R.id.campanha_indicacao_btn_gerar).getVisibility());
        activity.findViewById(R.id.campanha_indicacao_btn_compartilhar).performClick();
        Intent escolha = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        // Sharing goes through a chooser, and the send intent sits inside it as EXTRA_INTENT.
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).endsWith(": MARIA302"));

        // A second, freshly built activity must show the code without pressing generate, so the
        // code has to come back from where the first answer stored it.
        CampanhaIndicacaoActivity reaberta = abrir(CampanhaIndicacaoActivity.class);
        TextView guardado = reaberta.findViewById(R.id.campanha_indicacao_text_codigo);
        aguardar(() -> texto(guardado).equals("MARIA302"));
        assertEquals("MARIA302", texto(guardado));
        assertEquals(View.VISIBLE, reaberta.findViewById(R.id.campanha_indicacao_btn_compartilhar).getVisibility());
    }

    @Test
    public void referralHistoryListsTheChosenPeriod() throws Exception {
        Conta.entrar(StartEndpoints.cliente(server.state(), "1"));
        IndicacaoHistoricoActivity activity = abrir(IndicacaoHistoricoActivity.class);
        RecyclerView lista = activity.findViewById(R.id.indicacao_historico_recyclerView);
        aguardar(() -> lista.getAdapter() != null);
        // Seeded client 1 has two referrals in the default period. Moving the start 30 days back
        // brings the count to three.
        assertEquals(2, lista.getAdapter().getItemCount());

        activity.findViewById(R.id.indicacao_historico_edit_filtro_data_inicio).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inicio = Calendar.getInstance();
        inicio.add(Calendar.DAY_OF_MONTH, -30);
        // DatePickerDialog takes a 0-based month, the same as Calendar.MONTH, so the fields can be
        // passed straight through.
        dialog.updateDate(inicio.get(Calendar.YEAR), inicio.get(Calendar.MONTH), inicio.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the date listener, which starts the reload for the new period.
        shadowOf(Looper.getMainLooper()).idle();
        aguardar(() -> lista.getAdapter() != null);
        assertEquals(3, lista.getAdapter().getItemCount());
    }

    @Test
    public void referralHistoryLoadsTheNextPageAtTheBottom() throws Exception {
        Conta.entrar(303);
        JsonArray historico = server.state().root().getAsJsonArray("IndicacaoHistorico");
        // Sixty records an hour apart, the newest one hour ago, all belonging to client 303.
        for (int i = 1; i <= 60; i++) {
            JsonObject indicacao = new JsonObject();
            indicacao.addProperty("IndicacaoHistoricoID", 3000 + i);
            indicacao.addProperty("UsuarioID", 303);
            indicacao.addProperty("UsuarioNome", "Amigo " + i);
            // withNano(0) keeps the ISO text to whole seconds. Without it, LocalDateTime.toString
            // would add a fractional part.
            indicacao.addProperty("DataHora", LocalDateTime.now().minusHours(i).withNano(0).toString());
            indicacao.addProperty("Valor", 10.0);
            historico.add(indicacao);
        }
        IndicacaoHistoricoActivity activity = abrir(IndicacaoHistoricoActivity.class);
        RecyclerView lista = activity.findViewById(R.id.indicacao_historico_recyclerView);
        aguardar(() -> lista.getAdapter() != null);
        // The first page holds 50 rows. Scrolling to position 49, the last loaded row, asks for
        // the next page, which adds the remaining 10.
        assertEquals(50, lista.getAdapter().getItemCount());
        lista.scrollToPosition(49);
        aguardar(() -> lista.getAdapter().getItemCount() == 60);
        assertEquals(60, lista.getAdapter().getItemCount());
    }

    @Test
    public void readingAnAlertMarksItReadAndTheBellCountDrops() throws Exception {
        Conta.entrar(StartEndpoints.cliente(server.state(), "1"));
        // An intent with no extras runs the job in its plain mode. Seeded client 1 then counts two
        // unread alerts.
        rodarIndicador(new Intent());
        assertEquals(2, prefs.getInt("ALERTA_NOTIFICACAO_INDICADOR", -1));

        AlertaNotificacaoActivity activity = abrir(AlertaNotificacaoActivity.class);
        RecyclerView lista = activity.findViewById(R.id.alerta_notificacao_recyclerView);
        // Rows must also be laid out, because the next step clicks the first child.
        aguardar(() -> lista.getAdapter() != null && lista.getChildCount() > 0);
        assertEquals(3, lista.getAdapter().getItemCount());
        lista.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Manutenção programada", shadowOf(dialog).getTitle().toString());
        // the answer marks it read on screen and enqueues the count's job, which the JobScheduler runs
        assertTrue(AppHost.esperar(() -> prefs.getInt("ALERTA_NOTIFICACAO_INDICADOR", -1) == 1));
        assertTrue(((AlertaNotificacaoAdapter) lista.getAdapter()).getList().get(0).isLido());
        // The first row is alert 3, which the server now marks as read.
        assertTrue(alerta(3).get("Lido").getAsBoolean());
    }

    @Test
    public void theBellShowsTheUnreadCount() throws Exception {
        Conta.entrar(305);
        // The stored count starts at 0, so the bell begins hidden. A copy of alert 4 given id 50
        // and client 305 gives the server one unread alert for this client.
        prefs.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", 0).commit();
        JsonObject novo = alerta(4).deepCopy();
        novo.addProperty("AlertaNotificacaoID", 50);
        novo.addProperty("UsuarioID", 305);
        server.state().root().getAsJsonArray("AlertaNotificacao").add(novo);
        // the device: NavigationActivity binds the GPS service
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, GpsServiceBind.class),
                Robolectric.buildService(GpsServiceBind.class).create().get().onBind(null));
        NavigationActivity navegacao = abrir(NavigationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        TextView sino = navegacao.findViewById(R.id.menu_item_alerta_notificacao_indicador);
        // The bell stays invisible while the stored count is still 0.
        assertEquals(View.INVISIBLE, sino.getVisibility());

        // the screen enqueues the count's job, which the JobScheduler runs
        assertTrue(AppHost.esperar(() -> "1".equals(texto(sino))));
        // Only a non-zero count makes the bell visible.
        assertEquals(View.VISIBLE, sino.getVisibility());
    }

    @Test
    public void aRefreshNotifiesOnlyWhenTheUnreadCountRises() throws Exception {
        Conta.entrar(304);
        // A count of 0 followed by one new unread alert (id 40, client 304) makes the refresh see
        // a rise from 0 to 1, which posts one notification.
        prefs.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", 0).commit();
        JsonObject novo = alerta(4).deepCopy();
        novo.addProperty("AlertaNotificacaoID", 40);
        novo.addProperty("UsuarioID", 304);
        server.state().root().getAsJsonArray("AlertaNotificacao").add(novo);
        NotificationManager notificacoes = context.getSystemService(NotificationManager.class);

        Intent refresh = new Intent().putExtra(AlertaNotificacaoIndicadorService.EXTRA_REFRESH, true);
        rodarIndicador(refresh);
        assertEquals(1, prefs.getInt("ALERTA_NOTIFICACAO_INDICADOR", -1));
        List<Notification> postadas = shadowOf(notificacoes).getAllNotifications();
        assertEquals(1, postadas.size());
        // contentIntent is a PendingIntent, and getSavedIntent reads the intent it wraps, so the
        // check proves that tapping opens the alerts screen.
        Intent abre = shadowOf(postadas.get(0).contentIntent).getSavedIntent();
        assertEquals(AlertaNotificacaoActivity.class.getName(), abre.getComponent().getClassName());

        // Clearing first means any notification seen afterwards was posted by the second refresh.
        // With the count still at 1 there is no rise, so none may appear.
        notificacoes.cancelAll();
        rodarIndicador(refresh);
        assertTrue(shadowOf(notificacoes).getAllNotifications().isEmpty());
    }

    /** Enqueues the unread-count job and lets the JobScheduler run it, until it tells the bell (ACTION_ALERTA_NOTIFICACAO_INDICADOR). */
    private void rodarIndicador(Intent intent) throws InterruptedException {
        // A one-element array lets the anonymous receiver change the counter, since captured
        // locals must be effectively final.
        int[] avisos = {0};
        BroadcastReceiver sino = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                avisos[0]++;
            }
        };
        // The receiver is registered before the work is enqueued, so the job's broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(context).registerReceiver(sino, new IntentFilter("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
        AlertaNotificacaoIndicadorService.enqueueWork(context, intent);
        // The wait's result is not checked here. The assertion below fails both when no broadcast
        // came in time and when more than one came.
        AppHost.esperar(() -> avisos[0] > 0);
        // Unregistering keeps later calls from counting this call's receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sino);
        assertEquals(1, avisos[0]);
    }

    /**
     * Returns the live record from the server state, so callers that change it take a deepCopy
     * first, as the tests do with alert 4. A missing id fails the test with an AssertionError
     * naming that id.
     */
    private JsonObject alerta(long id) {
        for (JsonElement e : server.state().root().getAsJsonArray("AlertaNotificacao")) {
            if (e.getAsJsonObject().get("AlertaNotificacaoID").getAsLong() == id) return e.getAsJsonObject();
        }
        throw new AssertionError("alerta " + id);
    }

    private <T extends android.app.Activity> T abrir(Class<T> classe) {
        // setup() takes the activity through create, start, resume and visible. Passing an
        // explicit intent gives the screen a non-empty getIntent.
        return Robolectric.buildActivity(classe, new Intent(context, classe)).setup().get();
    }

    private static String texto(TextView view) {
        return view.getText().toString();
    }
}
