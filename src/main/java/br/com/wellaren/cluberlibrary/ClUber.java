/*
 * Holds app-wide configuration as mutable static fields: Defaults carries feature flags, map and
 * geocoding options and credential values, and AppBuild carries build metadata. The credential and
 * crypto values come from native methods in the "util" library. Reading any Defaults field
 * initializes Defaults, whose first initializer calls a ClUber static method; that triggers
 * ClUber's static block, so the library is loaded before any native method runs.
 */
package br.com.wellaren.cluberlibrary;

public class ClUber {

    /**
     * No field here is final, so code can overwrite these defaults at runtime, and every reader
     * sees the change because the values are shared statics.
     */
    public static class Defaults {
        /**
         * Evaluated once, when Defaults is first used; if the native library or method cannot be
         * found, the error surfaces from class initialization.
         */
        public static String SERVER_USERNAME = getServerUsername();
        public static String SERVER_PASSWORD = getServerPassword();
        public static String SERVER_CRYPTO = ClUber.getServerCrypto();
        public static byte[] SERVER_CRYPTO_IV = ClUber.getServerCryptoIV();
        public static String CRYPTO_KEY = ClUber.getCryptoKey();
        public static byte[] CRYPTO_IV = ClUber.getCryptoIV();
        public static String NOTIFICATION_CHANNEL_ID = "_channel_id";
        public static String NOTIFICATION_CHANNEL_NAME = "General";
        public static String NOTIFICATION_CHANNEL_DESC = "";

        public static int TS_GPS = 7;

        public static boolean TIPO_SERVICO_HORIZONTAL = false;
        public static boolean EXIBE_CHAT = false;
        public static boolean FOTO_CLIENTE_OBRIGATORIO = false;
        public static boolean EXIBE_ANUNCIO = false;

        public static boolean PERMITE_INFORMAR_DESTINO_DEPOIS = false;
        public static boolean UTILIZA_CONFIGURACAO_PARCERIAS = false;
        public static boolean EXIGE_SELFIE = false;
        public static boolean UTILIZA_SERVICO_VENDA = false;

        public static int ENDERECO_HISTORICO_QTDE_MAPA = 2;
        public static int ENDERECO_HISTORICO_QTDE_LISTA = 5;

        public static int STATIC_MAPS_MAPS_API = 1;
        public static int MAPA_WEB_MAPS_API = 1;

        public static float TS_PLACES = 1.0F;
        public static String MODO_PREVISAO_VIAGEM = "F";
        public static boolean CONSULTA_DIRECTIONS_VIAGEM_MEIO = false;
        public static boolean CONSULTA_DIRECTIONS_VIAGEM_FINAL = false;
        public static boolean GEOCODE_GOOGLE_CONTINGENCIA = false;
        public static boolean DIRECTIONS_GOOGLE_CONTINGENCIA = false;
        public static boolean GEOCODE_MAPA_NATIVO = true;
        public static int MODO_DIRECTIONS_ROTA = 3;
        public static boolean PLACES_DEVBASE = false;

        public static boolean GRAVAR_CLIENTE_ONLINE = false;

        public static double LATITUDE = -23.5489;
        public static double LONGITUDE = -46.6388;

        public static long GENERO_ID_FIXO = 0L;

        public static int SPLASH_MINIMUM_DISPLAY_LENGTH = 0;
        public static int SPLASH_GIF_RES = 0;
        public static int SPLASH_GIF_LOOP_COUNT = 0;

        public static float GOOGLE_SESSION_TOKEN_REFRESH_MINUTES = 2.0F;

        public static String PARCERIA_LINK = null;

        public static boolean LOGIN_BTN_CADASTRO_CARD = false;

        public static int PAIS = 0;
    }

    public static class AppBuild {
        /**
         * DEBUG and VERSION_CODE have no initializer, so they read false and 0 until something
         * assigns them.
         */
        public static boolean DEBUG;
        public static int VERSION_CODE;
        public static String VERSION_NAME = "";
        public static String APPLICATION_ID = "br.com.wellaren.cluberlibrary";
        public static String BUILD_TYPE = "release";
    }

    public static native String getServerUsername();
    public static native String getServerPassword();
    public static native String getServerCrypto();
    public static native byte[] getServerCryptoIV();
    public static native String getCryptoKey();
    public static native byte[] getCryptoIV();

    static {
        // On Android this loads libutil.so; it must succeed before any native getter is called,
        // otherwise those calls throw UnsatisfiedLinkError.
        System.loadLibrary("util");
    }
}
