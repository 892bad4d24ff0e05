/*
 * Models a stored payment card with two helpers. getTipoCartaoText maps the type code to a
 * localized label. getIntentCartaoToken parses a JSON token holding a Cartao and a FilialID into
 * an Intent that opens CartaoTokenActivity. It uses org.json to find the wrapper fields and Gson
 * to build the card from the nested value.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.ui.CartaoTokenActivity;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantIfStatement"})
public class Cartao implements Serializable {
    public static String EXTRA_KEY = Cartao.class.getCanonicalName();

    private long CartaoID;
    private String
            NumeroCartao,
            NomeNoCartao,
            ValidadeMes,
            ValidadeAno,
            TipoCartao,
            StatusCartaoDesc,
            BandeiraCartaoImg;
    private boolean Aprovado;

    public long getCartaoID() {
        return CartaoID;
    }

    public String getNumeroCartao() {
        return NumeroCartao;
    }

    public String getNomeNoCartao() {
        return NomeNoCartao;
    }

    public String getValidadeMes() {
        return ValidadeMes;
    }

    public String getValidadeAno() {
        return ValidadeAno;
    }

    public String getTipoCartao() {
        return TipoCartao;
    }

    public String getStatusCartaoDesc() {
        return StatusCartaoDesc;
    }

    public String getBandeiraCartaoImg() {
        return BandeiraCartaoImg;
    }

    public boolean isAprovado() {
        return Aprovado;
    }

    @Override
    public String toString() {
        return "Cartao{" +
                "CartaoID=" + CartaoID +
                ", NumeroCartao='" + NumeroCartao + '\'' +
                ", NomeNoCartao='" + NomeNoCartao + '\'' +
                ", ValidadeMes='" + ValidadeMes + '\'' +
                ", ValidadeAno='" + ValidadeAno + '\'' +
                ", TipoCartao='" + TipoCartao + '\'' +
                ", StatusCartaoDesc='" + StatusCartaoDesc + '\'' +
                ", BandeiraCartaoImg='" + BandeiraCartaoImg + '\'' +
                ", Aprovado=" + Aprovado +
                '}';
    }

    public String getTipoCartaoText(Resources res) {
        // Empty or null type gives an empty string; "C" in any case gives the credit label, and
        // any other non-empty code gives the debit label.
        return TextUtils.isEmpty(TipoCartao) ? "" :
                res.getString(TipoCartao.equalsIgnoreCase("C") ?
                        R.string.cartao_tipo_credito : R.string.cartao_tipo_debito);
    }

    // Returns null for an empty token, malformed JSON or a missing "Cartao" key, so callers must
    // check the result before starting an activity.
    public static Intent getIntentCartaoToken(Activity activity, String tokenCartao) {
        if (!TextUtils.isEmpty(tokenCartao)) {
            Cartao cartao = null;
            long filialID = 0;
            try {
                JSONObject jsonObject = new JSONObject(tokenCartao);
                // getString coerces the nested value to text, so the card may arrive as an
                // embedded object or as an escaped string before Gson reads it.
                if (jsonObject.has("Cartao")) {
                    cartao = new Gson().fromJson(jsonObject.getString("Cartao"), Cartao.class);
                    // optLong yields 0 when FilialID is absent or not numeric.
                    filialID = jsonObject.optLong("FilialID");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (cartao != null) {
                return new Intent(activity, CartaoTokenActivity.class)
                        .putExtra(Cartao.EXTRA_KEY, cartao)
                        .putExtra("EXTRA_FILIAL_ID", filialID);
            }
        }
        return null;
    }
}
