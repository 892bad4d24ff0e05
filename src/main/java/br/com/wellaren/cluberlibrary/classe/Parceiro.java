/*
 * Holds one partner as read from the server and derives two values from its fields.
 * getDescontoText builds the discount label from TipoDesconto and Desconto with string resources,
 * and getCampoURLAlterada fills CampoURL's placeholders from the app's shared preferences.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.Serializable;

/**
 * A partner business offering clients a discount (GET Parceiro/ListaParceiro). Coordinates are
 * text; "0" or empty means none.
 */
public class Parceiro implements Serializable {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Parceiro";

    private long ParceiroID;
    private String ParceiroNome;
    private String TipoParceiroDesc;
    private String Foto;
    private String FotoCapa;
    private String Descricao;
    private String DescricaoPromocao;
    private String DescricaoFuncionamento;
    private String DescricaoRegra;
    /**
     * Only compared with Constantes.Tipos.DESCONTO_VALOR_FIXO; every other value, 0 included,
     * formats Desconto as a percentage.
     */
    private long TipoDesconto;
    private double Desconto;
    private String EnderecoCompleto;
    private String Celular;
    private String Latitude;
    private String Longitude;
    private String CampoURL;

    public long getParceiroID() {
        return ParceiroID;
    }

    public String getParceiroNome() {
        return ParceiroNome;
    }

    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }

    public String getFoto() {
        return Foto;
    }

    public String getFotoCapa() {
        return FotoCapa;
    }

    public String getDescricao() {
        return Descricao;
    }

    public String getDescricaoPromocao() {
        return DescricaoPromocao;
    }

    public String getDescricaoFuncionamento() {
        return DescricaoFuncionamento;
    }

    public String getDescricaoRegra() {
        return DescricaoRegra;
    }

    public String getEnderecoCompleto() {
        return EnderecoCompleto;
    }

    public String getCelular() {
        return Celular;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public String getCampoURL() {
        return CampoURL;
    }

    /**
     * As in Promocao: TipoDesconto 2 is a fixed amount, any other a percentage. Null without a
     * discount.
     */
    public String getDescontoText(Resources resources) {
        // Zero and negative amounts both count as no discount, so callers must handle null.
        if (Desconto <= 0) return null;
        // Example: Desconto 10 with the fixed type goes into R.string.valor together with the
        // moeda string; with type 1 it goes through AppUtil.formatDecimal into porcentagem_str.
        // Either text is then wrapped in promocao_desconto.
        return resources.getString(R.string.promocao_desconto, TipoDesconto == Constantes.Tipos.DESCONTO_VALOR_FIXO ? resources.getString(R.string.valor, resources.getString(R.string.moeda), Desconto) : resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(Desconto, 0, 2)));
    }

    /**
     * CampoURL with the signed-in client's data in place of {USUARIO_ID}, {NOME}, {EMAIL} and
     * {TELEFONE}, so the partner's page knows who comes.
     */
    public String getCampoURLAlterada(Context context) {
        // A missing key yields 0 for the id and an empty string for the texts, so the placeholders
        // are still removed.
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(context);
        // String.replace swaps every occurrence of each placeholder. Name, e-mail and phone go
        // through Uri.encode, so "a b" becomes "a%20b" and cannot break the URL; the numeric id
        // needs no encoding. CampoURL must not be null.
        return CampoURL.replace("{USUARIO_ID}", String.valueOf(pref.getLong("USUARIO_ID", 0)))
                .replace("{NOME}", Uri.encode(pref.getString("NOME", "")))
                .replace("{EMAIL}", Uri.encode(pref.getString("EMAIL", "")))
                .replace("{TELEFONE}", Uri.encode(pref.getString("TELEFONE", "")));
    }
}
