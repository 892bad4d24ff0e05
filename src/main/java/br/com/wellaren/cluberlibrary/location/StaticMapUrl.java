/*
 * Builds image URLs for static map services: Google, Mapbox or HERE. A trip image shows an origin
 * marker plus one marker per destination, and a partner image shows a single point. The
 * getStaticMap overloads pick the provider id, from the STATIC_MAPS_MAPS_API preference or the
 * caller. getStaticMapInner then reads that provider's credentials from preferences and calls the
 * matching builder. An unknown id yields null. Every builder passes stored key strings through
 * CryptoSecurity.decrypt before appending them. The builders also differ in coordinate order:
 * Google and HERE use lat,lng, while Mapbox uses lng,lat.
 */
package br.com.wellaren.cluberlibrary.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.DestinoLista;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StaticMapUrl {

    //Constants
    private static final String TAG = "StaticMapUrl";



    /**
     * Provider taken from preferences, with the library default when the key was never stored.
     */
    public static String getStaticMap(Context context, SolicitacaoCliente solicitacaoCliente, int altura, int largura) {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        int mapsAPI = preferences.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        return StaticMapUrl.getStaticMapInner(context, preferences, solicitacaoCliente, altura, largura, mapsAPI);
    }

    /**
     * Explicit provider; a zero or negative value still falls back to the preference inside
     * getStaticMapInner.
     */
    public static String getStaticMap(Context context, SolicitacaoCliente solicitacaoCliente, int altura, int largura, int mapsAPI) {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        return StaticMapUrl.getStaticMapInner(context, preferences, solicitacaoCliente, altura, largura, mapsAPI);
    }

    /**
     * Partner variant of the preference-driven overload.
     */
    public static String getStaticMap(Context context, Parceiro parceiro, int altura, int largura) {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        int mapsAPI = preferences.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        return StaticMapUrl.getStaticMapInner(context, preferences, parceiro, altura, largura, mapsAPI);
    }

    /**
     * Partner variant with an explicit provider, handled the same way for values of zero or less.
     */
    public static String getStaticMap(Context context, Parceiro parceiro, int altura, int largura, int mapsAPI) {
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        return StaticMapUrl.getStaticMapInner(context, preferences, parceiro, altura, largura, mapsAPI);
    }

    // mapsAPI: 1 = Google, 2 = Mapbox, 3 = HERE
    private static String getStaticMapInner(Context context, SharedPreferences preferences, SolicitacaoCliente solicitacaoCliente, int altura, int largura, int mapsAPI) {
        // Repeats the preference lookup so explicit callers passing 0 or less get the configured
        // provider.
        if (mapsAPI <= 0) {
            mapsAPI = preferences.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        }

        if (mapsAPI == Constantes.Tipos.MAPS_API_GOOGLE) {
            // Only the chosen provider's credentials are read; a key that was never stored arrives
            // as "".
            String apiKey = preferences.getString("GOOGLE_WEBSERVICES_API_KEY", "");
            return StaticMapUrl.getStaticMapGoogle(context, solicitacaoCliente, altura, largura, apiKey);
        } else if (mapsAPI == Constantes.Tipos.MAPS_API_MAPBOX) {
            String apiKey = preferences.getString("MAPBOX_WEBSERVICES_API_KEY", "");
            return StaticMapUrl.getStaticMapMapbox(context, solicitacaoCliente, altura, largura, apiKey);
        } else if (mapsAPI == Constantes.Tipos.MAPS_API_HERE) {
            // HERE reads all three values; the builder uses apiKey when it is non-empty and the
            // app id/code pair otherwise.
            String apiKey = preferences.getString("HERE_WEBSERVICES_API_KEY", "");
            String appId = preferences.getString("HERE_APP_ID", "");
            String appCode = preferences.getString("HERE_APP_CODE", "");
            return StaticMapUrl.getStaticMapHere(context, solicitacaoCliente, altura, largura, apiKey, appId, appCode);
        }

        // No builder matches this id, so the caller receives null instead of a URL.
        return null;
    }

    /**
     * Same dispatch as the trip version, with the partner builders.
     */
    private static String getStaticMapInner(Context context, SharedPreferences preferences, Parceiro parceiro, int altura, int largura, int mapsAPI) {
        if (mapsAPI <= 0) {
            mapsAPI = preferences.getInt("STATIC_MAPS_MAPS_API", ClUber.Defaults.STATIC_MAPS_MAPS_API);
        }

        if (mapsAPI == Constantes.Tipos.MAPS_API_GOOGLE) {
            String apiKey = preferences.getString("GOOGLE_WEBSERVICES_API_KEY", "");
            return StaticMapUrl.getStaticMapGoogle(context, parceiro, altura, largura, apiKey);
        } else if (mapsAPI == Constantes.Tipos.MAPS_API_MAPBOX) {
            String apiKey = preferences.getString("MAPBOX_WEBSERVICES_API_KEY", "");
            return StaticMapUrl.getStaticMapMapbox(context, parceiro, altura, largura, apiKey);
        } else if (mapsAPI == Constantes.Tipos.MAPS_API_HERE) {
            String apiKey = preferences.getString("HERE_WEBSERVICES_API_KEY", "");
            String appId = preferences.getString("HERE_APP_ID", "");
            String appCode = preferences.getString("HERE_APP_CODE", "");
            return StaticMapUrl.getStaticMapHere(context, parceiro, altura, largura, apiKey, appId, appCode);
        }

        return null;
    }



    /**
     * The first marker opens the query with "?", and each destination adds "&markers=". %7C is the
     * encoded "|" that separates the icon URL from the coordinate. For example, origin (-23.5,
     * -46.6) gives "?markers=icon:<images>PinOrigem.png%7C-23.5,-46.6".
     */
    public static String getStaticMapGoogle(Context context, SolicitacaoCliente solicitacaoCliente, int altura, int largura, String apiKey) {
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
        String imagesUrl = context.getString(R.string.sa_blob_url_images);

        StringBuilder urlStringBuilder = new StringBuilder(context.getString(R.string.google_api_static_maps_url));
        urlStringBuilder.append("?markers=icon:");
        urlStringBuilder.append(imagesUrl);
        urlStringBuilder.append("PinOrigem.png");
        urlStringBuilder.append("%7C");
        urlStringBuilder.append(solicitacao.getOrigemLat());
        urlStringBuilder.append(",");
        urlStringBuilder.append(solicitacao.getOrigemLon());

        // The destination list is iterated directly, so it must be non-null; an empty list leaves
        // only the origin marker.
        for (Destino destinoAux : solicitacaoCliente.getLstDestino()) {
            urlStringBuilder.append("&markers=icon:");
            urlStringBuilder.append(imagesUrl);
            urlStringBuilder.append("PinDestino.png");
            urlStringBuilder.append("%7C");
            urlStringBuilder.append(destinoAux.getLat());
            urlStringBuilder.append(",");
            urlStringBuilder.append(destinoAux.getLon());
        }

        // Hides points of interest so only the pins stand out.
        urlStringBuilder.append("&style=feature:poi%7Cvisibility:off");
        // altura is written first and largura second; for example, 300 and 600 give
        // "&size=300x600".
        urlStringBuilder.append("&size=").append(altura).append("x").append(largura);

        urlStringBuilder.append("&key=").append(CryptoSecurity.decrypt(apiKey));

        return urlStringBuilder.toString();
    }

    /**
     * Same URL layout as the trip version, but origin and destinations are read straight from the
     * list item. getStaticMapInner does not dispatch here, so callers supply apiKey themselves.
     */
    public static String getStaticMapGoogle(Context context, SolicitacaoLista solicitacaoLista, int altura, int largura, String apiKey) {
        String imagesUrl = context.getString(R.string.sa_blob_url_images);

        StringBuilder urlStringBuilder = new StringBuilder(context.getString(R.string.google_api_static_maps_url));
        urlStringBuilder.append("?markers=icon:");
        urlStringBuilder.append(imagesUrl);
        urlStringBuilder.append("PinOrigem.png");
        urlStringBuilder.append("%7C");
        urlStringBuilder.append(solicitacaoLista.getOrigemLat());
        urlStringBuilder.append(",");
        urlStringBuilder.append(solicitacaoLista.getOrigemLon());

        for (DestinoLista destinoListaAux : solicitacaoLista.getLstDestino()) {
            urlStringBuilder.append("&markers=icon:");
            urlStringBuilder.append(imagesUrl);
            urlStringBuilder.append("PinDestino.png");
            urlStringBuilder.append("%7C");
            urlStringBuilder.append(destinoListaAux.getLat());
            urlStringBuilder.append(",");
            urlStringBuilder.append(destinoListaAux.getLon());
        }

        urlStringBuilder.append("&style=feature:poi%7Cvisibility:off");
        urlStringBuilder.append("&size=").append(altura).append("x").append(largura);

        urlStringBuilder.append("&key=").append(CryptoSecurity.decrypt(apiKey));

        return urlStringBuilder.toString();
    }

    /**
     * A single marker with the service's default icon at the partner's lat,lng.
     */
    public static String getStaticMapGoogle(Context context, Parceiro parceiro, int altura, int largura, String apiKey) {
        String staticURL = context.getString(R.string.google_api_static_maps_url);

        staticURL += "?markers=" + parceiro.getLatitude() + "," + parceiro.getLongitude();
        staticURL += "&style=feature:poi%7Cvisibility:off";
        staticURL += "&size=" + altura + "x" + largura;

        staticURL += "&key=" + CryptoSecurity.decrypt(apiKey);

        return staticURL;
    }



    /**
     * Mapbox puts overlays in the URL path as "url-<icon>(lng,lat)", joined by commas, so the icon
     * base URL is percent-encoded. For example, origin lat -23.5, lon -46.6 gives
     * "url-<encoded>PinOrigem.png(-46.6,-23.5)".
     */
    public static String getStaticMapMapbox(Context context, SolicitacaoCliente solicitacaoCliente, int altura, int largura, String apiKey) {
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();
        String imagesUrl = context.getString(R.string.sa_blob_url_images);

        try {
            // UTF-8 is a charset every Java platform must support, so the catch should not run; if
            // it did, the URL would stay unencoded.
            imagesUrl = URLEncoder.encode(imagesUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder urlStringBuilder = new StringBuilder(context.getString(R.string.mapbox_api_static_maps_url));
        urlStringBuilder.append("url-");
        urlStringBuilder.append(imagesUrl);
        urlStringBuilder.append("PinOrigem.png");
        urlStringBuilder.append("(");
        urlStringBuilder.append(solicitacao.getOrigemLon());
        urlStringBuilder.append(",");
        urlStringBuilder.append(solicitacao.getOrigemLat());
        urlStringBuilder.append(")");

        // Each destination adds another comma-separated overlay after the origin.
        for (Destino destinoAux : solicitacaoCliente.getLstDestino()) {
            urlStringBuilder.append(",url-");
            urlStringBuilder.append(imagesUrl);
            urlStringBuilder.append("PinDestino.png");
            urlStringBuilder.append("(");
            urlStringBuilder.append(destinoAux.getLon());
            urlStringBuilder.append(",");
            urlStringBuilder.append(destinoAux.getLat());
            urlStringBuilder.append(")");
        }

        // "auto" lets the service choose the view that fits all overlays; then altura x largura
        // follows.
        urlStringBuilder.append("/auto/").append(altura).append("x").append(largura);

        urlStringBuilder.append("?access_token=").append(CryptoSecurity.decrypt(apiKey));

        return urlStringBuilder.toString();
    }

    /**
     * List-item variant of the Mapbox trip URL, built the same way from the list's own
     * coordinates.
     */
    public static String getStaticMapMapbox(Context context, SolicitacaoLista solicitacaoLista, int altura, int largura, String apiKey) {
        String imagesUrl = context.getString(R.string.sa_blob_url_images);

        try {
            imagesUrl = URLEncoder.encode(imagesUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder urlStringBuilder = new StringBuilder(context.getString(R.string.mapbox_api_static_maps_url));
        urlStringBuilder.append("url-");
        urlStringBuilder.append(imagesUrl);
        urlStringBuilder.append("PinOrigem.png");
        urlStringBuilder.append("(");
        urlStringBuilder.append(solicitacaoLista.getOrigemLon());
        urlStringBuilder.append(",");
        urlStringBuilder.append(solicitacaoLista.getOrigemLat());
        urlStringBuilder.append(")");

        for (DestinoLista destinoListaAux : solicitacaoLista.getLstDestino()) {
            urlStringBuilder.append(",url-");
            urlStringBuilder.append(imagesUrl);
            urlStringBuilder.append("PinDestino.png");
            urlStringBuilder.append("(");
            urlStringBuilder.append(destinoListaAux.getLon());
            urlStringBuilder.append(",");
            urlStringBuilder.append(destinoListaAux.getLat());
            urlStringBuilder.append(")");
        }

        urlStringBuilder.append("/auto/").append(altura).append("x").append(largura);

        urlStringBuilder.append("?access_token=").append(CryptoSecurity.decrypt(apiKey));

        return urlStringBuilder.toString();
    }

    public static String getStaticMapMapbox(Context context, Parceiro parceiro, int altura, int largura, String apiKey) {
        String staticURL = context.getString(R.string.mapbox_api_static_maps_url);

        // Uses Mapbox's built-in small pin instead of a custom icon URL, again in lng,lat order.
        staticURL += "pin-s(" + parceiro.getLongitude() + "," + parceiro.getLatitude() + ")";

        staticURL += "/auto/" + altura + "x" + largura;

        staticURL += "?access_token=" + CryptoSecurity.decrypt(apiKey);

        return staticURL;
    }



    /**
     * One isEmpty(apiKey) test picks both the base URL resource and, at the end, which credentials
     * are appended, so the two always match.
     */
    public static String getStaticMapHere(Context context, SolicitacaoCliente solicitacaoCliente, int altura, int largura, String apiKey, String appId, String appCode) {
        Solicitacao solicitacao = solicitacaoCliente.getObjSolicitacao();

        StringBuilder urlStringBuilder;

        if (TextUtils.isEmpty(apiKey)) {
            urlStringBuilder = new StringBuilder(context.getString(R.string.here_api_static_maps_url_code));
        } else {
            urlStringBuilder = new StringBuilder(context.getString(R.string.here_api_static_maps_url));
        }

        // HERE takes one flat list of lat,lng values separated by encoded commas. For example,
        // origin (-23.5, -46.6) plus destination (-23.6, -46.7) gives
        // "?poi=-23.5%2C-46.6%2C-23.6%2C-46.7".
        urlStringBuilder.append("?poi=");
        urlStringBuilder.append(solicitacao.getOrigemLat()).append("%2C");
        urlStringBuilder.append(solicitacao.getOrigemLon());

        for (Destino destinoAux : solicitacaoCliente.getLstDestino()) {
            urlStringBuilder.append("%2C").append(destinoAux.getLat());
            urlStringBuilder.append("%2C").append(destinoAux.getLon());
        }

        // Fixed marker label styling shared by every HERE builder here.
        urlStringBuilder.append("&poitxs=20");
        urlStringBuilder.append("&poitxc=white");
        urlStringBuilder.append("&poifc=black");

        // w gets altura and h gets largura, the same order used for the other providers.
        urlStringBuilder.append("&w=").append(altura);
        urlStringBuilder.append("&h=").append(largura);

        // Map language fixed to "por".
        urlStringBuilder.append("&ml=por");

        // An empty apiKey switches to the app_id/app_code pair, each passed through decrypt
        // separately.
        if (TextUtils.isEmpty(apiKey)) {
            urlStringBuilder.append("&app_id=").append(CryptoSecurity.decrypt(appId));
            urlStringBuilder.append("&app_code=").append(CryptoSecurity.decrypt(appCode));
        } else {
            urlStringBuilder.append("&apikey=").append(CryptoSecurity.decrypt(apiKey));
        }

        return urlStringBuilder.toString();
    }

    /**
     * List-item variant of the HERE trip URL, with the same credential selection and styling.
     */
    public static String getStaticMapHere(Context context, SolicitacaoLista solicitacaoLista, int altura, int largura, String apiKey, String appId, String appCode) {
        StringBuilder urlStringBuilder;

        if (TextUtils.isEmpty(apiKey)) {
            urlStringBuilder = new StringBuilder(context.getString(R.string.here_api_static_maps_url_code));
        } else {
            urlStringBuilder = new StringBuilder(context.getString(R.string.here_api_static_maps_url));
        }

        urlStringBuilder.append("?poi=");
        urlStringBuilder.append(solicitacaoLista.getOrigemLat()).append("%2C");
        urlStringBuilder.append(solicitacaoLista.getOrigemLon());

        for (DestinoLista destinoListaAux : solicitacaoLista.getLstDestino()) {
            urlStringBuilder.append("%2C").append(destinoListaAux.getLat());
            urlStringBuilder.append("%2C").append(destinoListaAux.getLon());
        }

        urlStringBuilder.append("&poitxs=20");
        urlStringBuilder.append("&poitxc=white");
        urlStringBuilder.append("&poifc=black");

        urlStringBuilder.append("&w=").append(altura);
        urlStringBuilder.append("&h=").append(largura);

        urlStringBuilder.append("&ml=por");

        if (TextUtils.isEmpty(apiKey)) {
            urlStringBuilder.append("&app_id=").append(CryptoSecurity.decrypt(appId));
            urlStringBuilder.append("&app_code=").append(CryptoSecurity.decrypt(appCode));
        } else {
            urlStringBuilder.append("&apikey=").append(CryptoSecurity.decrypt(apiKey));
        }

        return urlStringBuilder.toString();
    }

    /**
     * Single-point HERE URL for a partner, using the same base URL and credential rule as the trip
     * builders.
     */
    public static String getStaticMapHere(Context context, Parceiro parceiro, int altura, int largura, String apiKey, String appId, String appCode) {
        String staticURL;

        if (TextUtils.isEmpty(apiKey)) {
            staticURL = context.getString(R.string.here_api_static_maps_url_code);
        } else {
            staticURL = context.getString(R.string.here_api_static_maps_url);
        }

        staticURL += "?poi=" + parceiro.getLatitude() + "%2C" + parceiro.getLongitude();

        staticURL += "&poitxs=20";
        staticURL += "&poitxc=white";
        staticURL += "&poifc=black";

        staticURL += "&w=" + altura;
        staticURL += "&h=" + largura;

        staticURL += "&ml=por";

        if (TextUtils.isEmpty(apiKey)) {
            staticURL += "&app_id=" + CryptoSecurity.decrypt(appId);
            staticURL += "&app_code=" + CryptoSecurity.decrypt(appCode);
        } else {
            staticURL += "&apikey=" + CryptoSecurity.decrypt(apiKey);
        }

        return staticURL;
    }

}
