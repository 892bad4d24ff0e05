package br.com.wellaren.cluberlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Anuncio;

import java.util.List;

/**
 * Footer ad banner: shows the ads of the list one after the other, each for its TempoExibicao
 * seconds, and a tap opens the ad shown. Without ads it is hidden.
 */
public class AnuncioView extends LinearLayout {

    private final ImageView mImage;
    private final TextView mTexto;
    private List<Anuncio> mAnuncios;
    private int mIndex;

    private final Runnable mProximo = new Runnable() {
        @Override
        public void run() {
            mIndex = (mIndex + 1) % mAnuncios.size();
            mostrar();
        }
    };

    public AnuncioView(Context context) {
        this(context, null);
    }

    public AnuncioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_anuncio, this, true);
        mImage = findViewById(R.id.anuncio_view_img);
        mTexto = findViewById(R.id.anuncio_view_texto);
        setOnClickListener(v -> {
            if (mAnuncios != null && !mAnuncios.isEmpty()) mAnuncios.get(mIndex).click(getContext());
        });
    }

    /** Replaces the ads shown; null or an empty list hides the banner. */
    public void setAnuncios(List<Anuncio> anuncios) {
        removeCallbacks(mProximo);
        mAnuncios = anuncios;
        mIndex = 0;
        if (anuncios == null || anuncios.isEmpty()) {
            setVisibility(GONE);
        } else {
            mostrar();
        }
    }

    private void mostrar() {
        Anuncio anuncio = mAnuncios.get(mIndex);
        anuncio.show(getContext(), this, mImage, mTexto);
        if (mAnuncios.size() > 1) postDelayed(mProximo, anuncio.getTempoExibicao() * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mProximo);
        super.onDetachedFromWindow();
    }
}
