/*
 * Drives the client's post-ride screens under Robolectric against StandInServer, with USUARIO_ID
 * set to 4 before each test. Each test builds an activity, waits through await for the views the
 * network fills, acts through clicks, touch or key events, and then checks view text, the intents
 * the screen started, and the server's JSON state. The helpers do the shared work: configSistema
 * forces a fresh ConfigSistemaService run, detalhe and ocorrencia open screens and wait for them
 * to load, escolher picks a reason from its dialog, estrelas sets a rating by d-pad, and mapa
 * reads the map URL held by Glide.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.Motivo;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.service.ConfigMapsApiService;
import br.com.wellaren.cluberlibrary.service.ConfigSistemaService;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.RideEndpoints;
import standin.StandInServer;

/**
 * After a ride, as seed client 4 (its rides: 503 and 505 finished unrated, 501 rated, 502 cancelled, 504 under way):
 * history, ride detail, rating, problem reports (real bitmaps for the cropped photo).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AposViagemTest {

    private Context context;
    private StandInServer server;

    @Before
    public void setUp() {
        AppHost.semRespostasAnteriores();
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
        // Each test acts as client 4. The ride IDs used below are that client's rides.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putLong("USUARIO_ID", 4).commit();
    }

    @Test
    public void historicoListaAsViagensEncerradasDaMaisRecenteEAbreODetalhe() throws Exception {
        HistoricoActivity activity = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        RecyclerView lista = activity.findViewById(R.id.historico_recyclerView);
        await(() -> lista.getAdapter() != null && lista.getChildCount() > 0);

        // Four of the client's five rides are listed. The class comment counts 504 as still under
        // way.
        assertEquals(4, lista.getAdapter().getItemCount());
        View primeira = lista.getChildAt(0);
        assertEquals("Executivo", texto(primeira, R.id.item_historico_servico));
        assertEquals("Finalizada", texto(primeira, R.id.item_historico_status));
        // The expected text is built from the same R.string.valor format that the screen uses,
        // with "R$" and 41.7, so the check does not depend on locale formatting.
        assertEquals(context.getString(R.string.valor, "R$", 41.7), texto(primeira, R.id.item_historico_valor));

        primeira.performClick();
        // The row click opens the detail for result, so it is read from the for-result queue and
        // must carry ride 503, the first row.
        ShadowActivity.IntentForResult detalhe = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SolicitacaoDetalheActivity.class.getName(), detalhe.intent.getComponent().getClassName());
        assertEquals(503, detalhe.intent.getLongExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 0));
    }

    @Test
    public void detalheMostraParadasMapaValorPagamentoMotoristaEAbreADiscriminacao() throws Exception {
        // Runs the Maps config service synchronously so the Google key is in preferences. The map
        // URL checked below ends with that key.
        Robolectric.buildIntentService(ConfigMapsApiService.class).create().handleIntent();
        await(() -> SharedPreferencesUtil.getAppSharedPreferences(context).contains("GOOGLE_WEBSERVICES_API_KEY"));

        SolicitacaoDetalheActivity activity = detalhe(503);

        assertEquals("Praça da Luz, 1 - Luz, São Paulo - SP", texto(activity, R.id.solicitacao_detalhe_text_endereco));
        // Ride 503 has two entries in the stops list.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.solicitacao_detalhe_recyclerView)).getAdapter().getItemCount());
        assertEquals(context.getString(R.string.valor, "R$", 41.7), texto(activity, R.id.solicitacao_detalhe_text_valor));
        assertEquals("Dinheiro", texto(activity, R.id.solicitacao_detalhe_text_forma_pagamento));
        assertEquals("Fiat Argo - Prata", texto(activity, R.id.solicitacao_detalhe_prestador_carro));
        // Only the start and the end of the static-map URL are compared, as a prefix and a suffix.
        assertTrue(mapa(activity).startsWith("http://127.0.0.1:8089/staticmap/google?markers=icon:"));
        assertTrue(mapa(activity).endsWith("%7C-23.5566,-46.6582&style=feature:poi%7Cvisibility:off&size=640x320&key=standin-google-key"));

        // Tapping the value opens the fare breakdown, which is then built from the captured
        // intent.
        activity.findViewById(R.id.solicitacao_detalhe_text_valor).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SolicitacaoOkDetalheActivity discriminacao = Robolectric.buildActivity(SolicitacaoOkDetalheActivity.class, intent).setup().get();
        ViewGroup valores = discriminacao.findViewById(R.id.solicitacao_ok_detalhe_layout_valores);
        // Child 1 of the values layout is the distance line (10.8), and the last child holds the
        // total (41.7).
        assertEquals(context.getString(R.string.servico_item_detalhe_distancia), texto(valores.getChildAt(1), R.id.item_valor_detalhe_desc));
        assertEquals(context.getString(R.string.valor, "R$", 10.8), texto(valores.getChildAt(1), R.id.item_valor_detalhe_valor));
        assertEquals(context.getString(R.string.valor, "R$", 41.7),
                texto(valores.getChildAt(valores.getChildCount() - 1), R.id.item_valor_detalhe_valor));
    }

    @Test
    public void notaDadaNoDetalheFicaNoServidorEVoltaAoDetalhe() throws Exception {
        SolicitacaoDetalheActivity detalhe = detalhe(503);
        RatingBar estrelas = detalhe.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        // A down/up touch at (10, 10) on the detail's rating bar opens AvaliacaoActivity for
        // result. The bar still reads 4 only after the result comes back below.
        estrelas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        estrelas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowActivity.IntentForResult aberta = shadowOf(detalhe).getNextStartedActivityForResult();
        assertEquals(SolicitacaoDetalheActivity.REQUEST_AVALIACAO, aberta.requestCode);
        // The started intent carries the driver as a PrestadorVeiculo, and this ride's driver is
        // ID 1.
        assertEquals(1, ((PrestadorVeiculo) aberta.intent.getSerializableExtra(PrestadorVeiculo.EXTRA_KEY)).getPrestadorID());

        AvaliacaoActivity avaliacao = Robolectric.buildActivity(AvaliacaoActivity.class, aberta.intent).setup().get();
        assertEquals("Carlos Souza", texto(avaliacao, R.id.avaliacao_text_prestador_nome));
        estrelas(avaliacao, 4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText("Ar-condicionado desligado.");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        // The screen finishes only after the save, so waiting for finish also waits for the
        // request.
        await(avaliacao::isFinishing);

        // The rating is stored under objAvaliacao in ride 503's record on the server.
        JsonObject guardada = RideEndpoints.solicitacao(server.state(), 503).getAsJsonObject("objAvaliacao");
        assertEquals(4, guardada.get("Nota").getAsInt());
        assertEquals("Ar-condicionado desligado.", guardada.get("Comentario").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(avaliacao).getResultCode());
        Intent resultado = shadowOf(avaliacao).getResultIntent();
        // Feeds the rating screen's result back into the detail. The detail then shows 4 stars and
        // sets its own RESULT_OK with the server's AvaliacaoID.
        shadowOf(detalhe).receiveResult(aberta.intent, Activity.RESULT_OK, resultado);
        assertEquals(4f, estrelas.getRating(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(detalhe).getResultCode());
        assertEquals(guardada.get("AvaliacaoID").getAsLong(),
                ((Avaliacao) shadowOf(detalhe).getResultIntent().getSerializableExtra(Avaliacao.EXTRA_KEY)).getAvaliacaoID());
    }

    @Test
    public void avaliacaoPendenteAbertaPeloIdRecusaSemEstrelasEGuardaUmaEstrelaNaListaNegra() throws Exception {
        JsonObject config = server.state().root().getAsJsonObject("ConfigSistema");
        // The blacklist option is on only while configSistema copies it into the app. The finally
        // block resets the server flag, while the value the app already fetched is kept.
        config.addProperty("UtilizaBlackList", true);
        try {
            configSistema();
        } finally {
            config.addProperty("UtilizaBlackList", false);
        }
        // This screen is opened with only the ride ID (505), so it loads the ride itself. The
        // button is awaited because it becomes visible only after that load.
        Intent intent = new Intent(context, AvaliacaoActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, 505L);
        AvaliacaoActivity activity = Robolectric.buildActivity(AvaliacaoActivity.class, intent).setup().get();
        Button avaliar = activity.findViewById(R.id.avaliacao_btn);
        await(() -> avaliar.getVisibility() == View.VISIBLE);
        assertEquals("Marcos Dias", texto(activity, R.id.avaliacao_text_prestador_nome));
        assertEquals("Rua Augusta, 1500 - Consolação, São Paulo - SP", texto(activity, R.id.avaliacao_text_solicitacao_origem));

        // With no stars, tapping the button only shows the empty-rating toast and the screen stays
        // open.
        avaliar.performClick();
        assertEquals(context.getString(R.string.msg_avaliacao_nota_vazio), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        CheckBox listaNegra = activity.findViewById(R.id.avaliacao_check_blacklist);
        estrelas(activity, 1);
        // One star makes the blacklist checkbox appear.
        assertEquals(View.VISIBLE, listaNegra.getVisibility());
        listaNegra.performClick();
        ((EditText) activity.findViewById(R.id.avaliacao_edit_comentario)).setText("Dirigiu acima da velocidade.");
        avaliar.performClick();
        await(activity::isFinishing);

        assertEquals(1, RideEndpoints.solicitacao(server.state(), 505).getAsJsonObject("objAvaliacao").get("Nota").getAsInt());
        JsonObject bloqueio = new JsonObject();
        bloqueio.addProperty("ClienteID", 4);
        bloqueio.addProperty("PrestadorID", 3);
        // JsonArray.contains compares with equals, so the stored entry must have exactly these two
        // members, client 4 and driver 3.
        assertTrue(server.state().root().getAsJsonArray("BlackList").contains(bloqueio));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void problemaRelatadoComMotivoTextoEFotoRecortadaFicaNoServidor() throws Exception {
        // The system config is fetched before the report screen opens.
        configSistema();
        OcorrenciaActivity activity = ocorrencia(501);
        escolher(activity, "Cobrança incorreta");
        // This reason shows the photo section.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ocorrencia_layout_foto).getVisibility());

        // Image read permission is granted before the photo is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.ocorrencia_img_foto).performClick();
        // Tapping the photo starts the cropper for result with the cropper library's own request
        // code.
        ShadowActivity.IntentForResult corte = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, corte.requestCode);
        CropImageActivity recorte = Robolectric.buildActivity(CropImageActivity.class, corte.intent).setup().get();
        File foto = new File(context.getCacheDir(), "recibo.png");
        // Writes a real 1200×900 solid-blue PNG to the cache directory to serve as the picked
        // image.
        try (OutputStream out = new FileOutputStream(foto)) {
            Bitmap imagem = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            imagem.eraseColor(Color.BLUE);
            imagem.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker that the crop screen started with the file's URI.
        shadowOf(recorte).receiveResult(shadowOf(recorte).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        ((ViewGroup) ((ViewGroup) recorte.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Before this call, a click on the second child of the crop screen's first content view
        // finishes cropping. Its result code and intent are then handed to the report screen as
        // the crop result.
        shadowOf(activity).receiveResult(corte.intent, shadowOf(recorte).getResultCode(), shadowOf(recorte).getResultIntent());

        ((EditText) activity.findViewById(R.id.ocorrencia_edit_observacao)).setText("Cobraram um pedágio que não houve.");
        // The comment text is set before sending.
        activity.findViewById(R.id.ocorrencia_btn).performClick();
        String ok = context.getString(R.string.msg_ocorrencia_enviar_ok);
        // Success is detected by the latest alert dialog's message matching
        // msg_ocorrencia_enviar_ok.
        await(() -> ok.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        JsonArray ocorrencias = server.state().root().getAsJsonArray("Ocorrencia");
        // The newest report is the last element of the Ocorrencia array.
        JsonObject guardada = ocorrencias.get(ocorrencias.size() - 1).getAsJsonObject();
        assertEquals(501, guardada.get("SolicitacaoID").getAsLong());
        // MotivoID 2 is the ID of the reason chosen above.
        assertEquals(2, guardada.get("MotivoID").getAsLong());
        assertEquals("Cobraram um pedágio que não houve.", guardada.get("Observacao").getAsString());
        // Arquivo holds the image as Base64. inJustDecodeBounds reads only its header, giving the
        // MIME type and width without decoding pixels.
        byte[] jpeg = Base64.getDecoder().decode(guardada.get("Arquivo").getAsString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // The 1200 px wide PNG arrives as a JPEG whose width is IMAGE_MAX_WIDTH.
        assertEquals(Constantes.IMAGE_MAX_WIDTH, options.outWidth);

        // Confirming the success dialog closes the report screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void objetoEsquecidoLevaADevolucaoAte5DiasDepoisDoFimDaViagem() throws Exception {
        configSistema();
        OcorrenciaActivity activity = ocorrencia(503);
        escolher(activity, "Esqueci um objeto no veículo");
        // The lost-item reason hides the photo section and uses the object field instead.
        assertEquals(View.GONE, activity.findViewById(R.id.ocorrencia_layout_foto).getVisibility());
        ((EditText) activity.findViewById(R.id.ocorrencia_edit_objeto)).setText("Mochila preta");
        ((EditText) activity.findViewById(R.id.ocorrencia_edit_observacao)).setText("Ficou no banco de trás.");
        // For this reason, sending opens DevolucaoInsActivity and carries the typed fields,
        // instead of posting a report.
        activity.findViewById(R.id.ocorrencia_btn).performClick();

        ShadowActivity.IntentForResult devolucao = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevolucaoInsActivity.class.getName(), devolucao.intent.getComponent().getClassName());
        assertEquals(503, ((SolicitacaoCliente) devolucao.intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        assertEquals("Mochila preta", devolucao.intent.getStringExtra("DevolucaoObjeto"));
        assertEquals("Ficou no banco de trás.", devolucao.intent.getStringExtra("Observacao"));
        // Searches the serialized array as a string. If the Ocorrencia key is missing,
        // String.valueOf gives "null" and the check still passes.
        assertFalse(String.valueOf(server.state().root().get("Ocorrencia")).contains("\"SolicitacaoID\":503"));

        // ride 501 ended more than 5 days ago: too late to ask for a lost item back
        ClickToSelectEditText<Motivo> motivos = ocorrencia(501).findViewById(R.id.ocorrencia_edit_motivo);
        // For ride 501, three reasons are offered and none has ID 1, which is the reason removed
        // from the list.
        assertEquals(3, motivos.getItems().size());
        for (Motivo motivo : motivos.getItems()) assertTrue(motivo.getMotivoID() != 1);
    }

    private void configSistema() throws InterruptedException {
        // The key is removed first, so the wait below ends only when this run has written it
        // again.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().remove("LIBERA_UTILIZA_MOBILIDADE").commit();
        Robolectric.buildIntentService(ConfigSistemaService.class).create().handleIntent();
        await(() -> SharedPreferencesUtil.getAppSharedPreferences(context).contains("LIBERA_UTILIZA_MOBILIDADE"));
    }

    /** The screen as the ride detail opens it, with the request that the detail read from Cliente/Solicitacoes. */
    private OcorrenciaActivity ocorrencia(long solicitacaoID) throws InterruptedException {
        // The ride record is turned into a SolicitacaoCliente through its JSON and passed as the
        // serializable extra.
        SolicitacaoCliente solicitacao = SolicitacaoCliente.decodeJson(RideEndpoints.solicitacao(server.state(), solicitacaoID).toString());
        Intent intent = new Intent(context, OcorrenciaActivity.class).putExtra(SolicitacaoCliente.EXTRA_KEY, solicitacao);
        OcorrenciaActivity activity = Robolectric.buildActivity(OcorrenciaActivity.class, intent).setup().get();
        ClickToSelectEditText<Motivo> motivos = activity.findViewById(R.id.ocorrencia_edit_motivo);
        // Waits until the reason list has loaded, so callers can pick a reason straight away.
        await(() -> !motivos.getItems().isEmpty());
        return activity;
    }

    /** Taps the reason field and picks the option with that text in its list. */
    private static void escolher(Activity activity, String motivo) {
        ClickToSelectEditText<Motivo> campo = activity.findViewById(R.id.ocorrencia_edit_motivo);
        campo.performClick();
        // Tapping the field shows an androidx AlertDialog. Its list is read from the latest
        // dialog.
        ListView lista = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            // Only an item equal to the given String is clicked. If nothing matches, the field
            // text stays unchanged and the assertion below fails.
            if (motivo.equals(lista.getItemAtPosition(i))) lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
        }
        assertEquals(motivo, campo.getText().toString());
    }

    private SolicitacaoDetalheActivity detalhe(long solicitacaoID) throws InterruptedException {
        Intent intent = new Intent(context, SolicitacaoDetalheActivity.class).putExtra(Solicitacao.EXTRA_SOLICITACAO_ID, solicitacaoID);
        SolicitacaoDetalheActivity activity = Robolectric.buildActivity(SolicitacaoDetalheActivity.class, intent).setup().get();
        // A non-empty driver name is used as the sign that the ride has loaded.
        await(() -> texto(activity, R.id.solicitacao_detalhe_prestador_nome).length() > 0);
        return activity;
    }

    /** The user moves the stars with the d-pad, one star a key. */
    private static void estrelas(Activity activity, int quantas) {
        RatingBar estrelas = activity.findViewById(R.id.avaliacao_rating_nota);
        for (int i = 0; i < quantas; i++) {
            // Each DPAD_RIGHT press adds one step. The assertion holds only if the bar starts at 0
            // and moves one star per key.
            estrelas.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(quantas, estrelas.getRating(), 0);
    }

    /** The model of the image request that Glide holds for the map's ImageView. */
    private static String mapa(Activity activity) {
        // Glide keeps its request in this view tag.
        Object request = activity.findViewById(R.id.solicitacao_detalhe_map_foto).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Reads the private "full" request and its "model" by reflection, so this depends on those
        // field names inside Glide.
        Object full = org.robolectric.util.ReflectionHelpers.getField(request, "full");
        // The Object cast makes the call use String.valueOf(Object) and not the char[] overload
        // that the generic getField return could otherwise select.
        return String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(full, "model"));
    }

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier condition) {
        // esperar returns false when the condition never becomes true, and the test then fails
        // with "timed out".
        assertTrue("timed out", AppHost.esperar(condition));
    }
}
