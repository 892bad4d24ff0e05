/*
 * Represents one ad and draws it into views the caller supplies. show records a display through
 * AnuncioService in MODE_SHOW while the app is visible, then shows either the text or the image
 * depending on whether an image URL is present. click records a click in MODE_CLICK and opens the
 * hyperlink when there is one.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.service.AnuncioService;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Anuncio implements Serializable {
    public static String EXTRA_KEY = Anuncio.class.getCanonicalName(),
            EXTRA_ANUNCIO_ID = "EXTRA_ANUNCIO_ID",
            EXTRA_TELA = "EXTRA_TELA";

    private long AnuncioID;
    private String Imagem, Texto, Hyperlink;
    private int TempoExibicao;

    public long getAnuncioID() {
        return AnuncioID;
    }

    public String getImagem() {
        return Imagem;
    }

    public String getTexto() {
        return Texto;
    }

    public String getHyperlink() {
        return Hyperlink;
    }

    public int getTempoExibicao() {
        // A stored time of zero or less falls back to the constant, so a missing value of 0 yields
        // Constantes.ANUNCIO_TEMPO_EXIBICAO.
        return TempoExibicao > 0 ? TempoExibicao : Constantes.ANUNCIO_TEMPO_EXIBICAO;
    }

    public void show(Context context, View llAd, ImageView imageView, TextView textView) {
        // An IllegalStateException from enqueueing is only printed, so the ad is still drawn when
        // the service call fails.
        try {
            if (MyLifecycleHandler.isApplicationVisible()) AnuncioService.enqueueWorkMode(
                    context, AnuncioService.MODE_SHOW, AnuncioID);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        llAd.setVisibility(View.VISIBLE);
        // A null or empty image URL gives a text-only ad; otherwise the image replaces the text.
        if (TextUtils.isEmpty(Imagem)) {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(Texto);
        } else {
            imageView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            // The thumbnail loads at half size first, and RESOURCE disk caching keeps the decoded
            // result for later shows.
            Glide.with(context).load(Imagem).thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageView);
        }
    }

    public void click(Context context) {
        // Unlike show, this call is neither gated on app visibility nor wrapped in a try block.
        AnuncioService.enqueueWorkMode(context, AnuncioService.MODE_CLICK, AnuncioID);
        if (!TextUtils.isEmpty(Hyperlink)) AppUtil.openWebPage(context, Hyperlink);
    }
}
