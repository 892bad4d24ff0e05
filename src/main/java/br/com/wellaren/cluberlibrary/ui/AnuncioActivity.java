package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Anuncio;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Full-screen ad ("Toda Tela" list of a screen's ListaAnuncios). It counts a view when shown, a
 * click when tapped (opening its link), and closes by its button or after TempoExibicao seconds.
 */
public class AnuncioActivity extends BaseActivity {

    private static final String TAG = AnuncioActivity.class.getSimpleName();

    /**
     * "tela:anuncioID" of the ads already shown full-screen in this run of the app, so each ad
     * takes a screen over only once.
     */
    private static final Set<String> exibidos = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable fecharRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Opens the first ad of the list not yet shown on this screen (tela). Returns whether one was
     * opened.
     */
    public static boolean shouldAndOpenActivity(Activity activity, List<Anuncio> lista, String tela) {
        if (activity == null || lista == null) return false;
        for (Anuncio anuncio : lista) {
            if (anuncio != null && exibidos.add(tela + ":" + anuncio.getAnuncioID())) {
                Intent intent = new Intent(activity, AnuncioActivity.class);
                intent.putExtra(Anuncio.EXTRA_KEY, anuncio);
                intent.putExtra(Anuncio.EXTRA_TELA, tela);
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Anuncio anuncio = (Anuncio) getIntent().getSerializableExtra(Anuncio.EXTRA_KEY);
        if (anuncio == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_anuncio);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        LogUtil.d(TAG, "anuncio " + anuncio.getAnuncioID() + " em " + getIntent().getStringExtra(Anuncio.EXTRA_TELA));

        View layoutAnuncio = findViewById(R.id.anuncio_layout);
        anuncio.show(this, layoutAnuncio, (ImageView) findViewById(R.id.anuncio_img), (TextView) findViewById(R.id.anuncio_texto));
        layoutAnuncio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anuncio.click(AnuncioActivity.this);
                finish();
            }
        });
        findViewById(R.id.anuncio_btn_fechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        handler.postDelayed(fecharRunnable, anuncio.getTempoExibicao() * 1000L);
    }

    @Override
    protected void onPause_onDestroy() {
        handler.removeCallbacks(fecharRunnable);
    }
}
