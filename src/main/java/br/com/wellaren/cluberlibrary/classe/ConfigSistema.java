/*
 * Carries system-wide feature flags and settings decoded from JSON by decodeJson and persisted to
 * the app's SharedPreferences by saveConfig. Alongside the decoded values, saveConfig stores the
 * app's build version code and, on request, the offset in seconds between the device clock and the
 * server time carried in DataHoraServidor. Two of the stored flags are not raw fields but the
 * logical AND of a Libera and a Utiliza pair.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.gson.Gson;

import java.util.Date;

public class ConfigSistema {

    /**
     * Names match JSON keys exactly, as Gson maps them by reflection; absent keys leave 0, false
     * or null.
     */
    private int TS_GPS;
    private boolean ExigeAvaliacao;
    private boolean TipoServicoHorizontal;
    private boolean ExibeChat;
    private boolean FotoClienteObrigatorio;
    private boolean ExibeAnuncio;
    private boolean PermiteInformarDestinoDepois;
    private boolean UtilizaConfiguracaoParcerias;
    private boolean UtilizaServicoVenda;
    private boolean ExigeSelfie;
    private boolean GravarClienteOnLine;
    private boolean UtilizaLoginFacebook;
    private boolean UtilizaLoginGoogle;
    private String TelefoneContato;
    private boolean ExibeChatAdmin;
    private boolean JanelaConfirmaTabelaDinamica;
    private boolean LiberaMobilidade;
    private boolean LiberaEntrega;
    private boolean UtilizaMobilidade;
    private boolean UtilizaEntrega;
    private boolean UtilizaItensPerdidos;
    private boolean ExibeChatEntrega;
    private boolean ExibeChatAdminEntrega;
    private boolean UtilizaBlackList;
    private int ModoAntifraude;
    private boolean UtilizaIndicacao;
    private double CancelamentoDistMaximaAtePassageiro;
    /**
     * Parsed with the pattern yyyy-MM-dd'T'HH:mm:ss set in decodeJson; the pattern carries no
     * zone, so the text is read in the device's default time zone.
     */
    private Date DataHoraServidor;

    public int getTS_GPS() {
        return TS_GPS;
    }

    public boolean isExigeAvaliacao() {
        return ExigeAvaliacao;
    }

    public boolean isTipoServicoHorizontal() {
        return TipoServicoHorizontal;
    }

    public boolean isExibeChat() {
        return ExibeChat;
    }

    public boolean isFotoClienteObrigatorio() {
        return FotoClienteObrigatorio;
    }

    public boolean isExibeAnuncio() {
        return ExibeAnuncio;
    }

    public boolean isPermiteInformarDestinoDepois() {
        return PermiteInformarDestinoDepois;
    }

    public boolean isUtilizaConfiguracaoParcerias() {
        return UtilizaConfiguracaoParcerias;
    }

    public boolean isUtilizaServicoVenda() {
        return UtilizaServicoVenda;
    }

    public boolean isExigeSelfie() {
        return ExigeSelfie;
    }

    public boolean isGravarClienteOnLine() {
        return GravarClienteOnLine;
    }

    public boolean isUtilizaLoginFacebook() {
        return UtilizaLoginFacebook;
    }

    public boolean isUtilizaLoginGoogle() {
        return UtilizaLoginGoogle;
    }

    public String getTelefoneContato() {
        return TelefoneContato;
    }

    public boolean isExibeChatAdmin() {
        return ExibeChatAdmin;
    }

    public boolean isJanelaConfirmaTabelaDinamica() {
        return JanelaConfirmaTabelaDinamica;
    }

    public boolean isUtilizaItensPerdidos() {
        return UtilizaItensPerdidos;
    }

    public boolean isExibeChatEntrega() {
        return ExibeChatEntrega;
    }

    public boolean isExibeChatAdminEntrega() {
        return ExibeChatAdminEntrega;
    }

    public boolean isUtilizaBlackList() {
        return UtilizaBlackList;
    }

    public int getModoAntifraude() {
        return ModoAntifraude;
    }

    public boolean isUtilizaIndicacao() {
        return UtilizaIndicacao;
    }

    public double getCancelamentoDistMaximaAtePassageiro() {
        return CancelamentoDistMaximaAtePassageiro;
    }

    /**
     * Pass false to keep the SEGUNDOS_DIFERENCA_SERVIDOR value already stored; pass true to
     * recompute it from DataHoraServidor at this moment. Every other key is overwritten on each
     * call.
     */
    public void saveConfig(Context context, boolean atualizarSegundosDiferenca) {
        SharedPreferences.Editor editor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();

        // Records the build that wrote these preferences, taken from ClUber.AppBuild rather than
        // from the decoded JSON.
        editor.putInt("APP_BUILD_VERSION_CODE", ClUber.AppBuild.VERSION_CODE);
        editor.putInt("TS_GPS", getTS_GPS());
        editor.putBoolean("EXIGE_AVALIACAO", isExigeAvaliacao());
        editor.putBoolean("TIPO_SERVICO_HORIZONTAL", isTipoServicoHorizontal());
        editor.putBoolean("EXIBE_CHAT", isExibeChat());
        editor.putBoolean("FOTO_CLIENTE_OBRIGATORIO", isFotoClienteObrigatorio());
        editor.putBoolean("EXIBE_ANUNCIO", isExibeAnuncio());
        editor.putBoolean("PERMITE_INFORMAR_DESTINO_DEPOIS", isPermiteInformarDestinoDepois());
        editor.putBoolean("UTILIZA_CONFIGURACAO_PARCERIAS", isUtilizaConfiguracaoParcerias());
        editor.putBoolean("UTILIZA_SERVICO_VENDA", isUtilizaServicoVenda());
        editor.putBoolean("EXIGE_SELFIE", isExigeSelfie());
        editor.putBoolean("GRAVAR_CLIENTE_ONLINE", isGravarClienteOnLine());
        editor.putBoolean("UTILIZA_LOGIN_FACEBOOK", isUtilizaLoginFacebook());
        editor.putBoolean("UTILIZA_LOGIN_GOOGLE", isUtilizaLoginGoogle());
        editor.putString("TELEFONE_CONTATO", getTelefoneContato());
        editor.putBoolean("EXIBE_CHAT_ADMIN", isExibeChatAdmin());
        editor.putBoolean("JANELA_CONFIRMA_TABELA_DINAMICA", isJanelaConfirmaTabelaDinamica());
        // Stored as combined flags; the raw LiberaMobilidade, UtilizaMobilidade, LiberaEntrega and
        // UtilizaEntrega values are not saved on their own.
        editor.putBoolean("LIBERA_UTILIZA_MOBILIDADE", isLiberaUtilizaMobilidade());
        editor.putBoolean("LIBERA_UTILIZA_ENTREGA", isLiberaUtilizaEntrega());
        editor.putBoolean("UTILIZA_ITENS_PERDIDOS", isUtilizaItensPerdidos());
        editor.putBoolean("EXIBE_CHAT_ENTREGA", isExibeChatEntrega());
        editor.putBoolean("EXIBE_CHAT_ADMIN_ENTREGA", isExibeChatAdminEntrega());
        editor.putBoolean("UTILIZA_BLACKLIST", isUtilizaBlackList());
        editor.putInt("MODO_ANTIFRAUDE", getModoAntifraude());
        editor.putBoolean("UTILIZA_INDICACAO", isUtilizaIndicacao());
        // Preferences have no double type, so the distance is narrowed to float and keeps only
        // about seven significant digits.
        editor.putFloat("CANCELAMENTO_DIST_MAXIMA_ATE_PASSAGEIRO", ((float) getCancelamentoDistMaximaAtePassageiro()));

        if (atualizarSegundosDiferenca) {
            editor.putLong("SEGUNDOS_DIFERENCA_SERVIDOR", getSegundosDiferencaServidor());
        }
        editor.commit();
    }

    /**
     * Subtracts the server timestamp from the device's current time in milliseconds and divides by
     * Constantes.MILISEGUNDOS_POR_SEGUNDO with integer division, which truncates toward zero. A
     * positive result means the device clock is ahead; the clock is read when saveConfig runs, so
     * time spent between receiving the payload and saving adds to the result.
     */
    private long getSegundosDiferencaServidor() {
        try {
            return ((new Date().getTime() - DataHoraServidor.getTime()) / Constantes.MILISEGUNDOS_POR_SEGUNDO);
        } catch (Exception ignore) {
            ignore.printStackTrace();
            return 0;
        }
    }

    /**
     * Both flags must be true; for example LiberaMobilidade true with UtilizaMobilidade false
     * gives false. isLiberaUtilizaEntrega applies the same rule to the delivery pair.
     */
    public boolean isLiberaUtilizaMobilidade() {
        return (LiberaMobilidade && UtilizaMobilidade);
    }

    public boolean isLiberaUtilizaEntrega() {
        return (LiberaEntrega && UtilizaEntrega);
    }

    // -- ConfigSistema
    public static ConfigSistema decodeJson(String jsonString) {
        Gson gson = new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        return gson.fromJson(jsonString, ConfigSistema.class);
    }

}
