/*
 * Models a discount promotion or coupon with its scope ids, discount kind and amount, validity
 * window, usage rules and an optional payment type. All pricing starts in the private
 * getValorComDesconto(double), which clamps the result at zero. The public price and text helpers
 * build on it and raise the result to the minimum fare unless IgnorarTarifaMinima is set. isValido
 * checks whether a payment type fits the promotion, and getMsgRegras assembles a localized rules
 * text. decodeJson and decodeJsonList build one instance or a list from JSON with Gson.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.Constantes;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Promocao implements Serializable  {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Promocao";

    private long PromocaoID;
    private long FilialID;
    private long ClienteID;
    private long RegiaoID;
    private long CidadeID;
    private String Cupom;
    private long TipoDesconto;
    private double Desconto;
    private Date DataInicio;
    private Date DataValidade;
    private int HoraInicio;
    private int HoraFim;
    private int HoraInicioVigencia;
    private int HoraFimVigencia;
    private int QuantidadeUso;
    private boolean ListarNoApp;
    private boolean ReutilizacaoPorPessoa;
    private boolean IgnorarTarifaMinima;
    private long IndicacaoDE_ID;
    private long IndicacaoPARA_ID;
    private long TipoPagamentoID;
    private String TipoPagamentoDesc;
    private String Campanha;
    private Date DataHoraCriacao;

    public long getPromocaoID() {
        return PromocaoID;
    }

    public String getCupom() {
        return Cupom;
    }

    public long getTipoDesconto() {
        return TipoDesconto;
    }

    public double getDesconto() {
        return Desconto;
    }

    public Date getDataValidade() {
        return DataValidade;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public long getFilialID() {
        return FilialID;
    }

    public long getRegiaoID() {
        return RegiaoID;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public Date getDataInicio() {
        return DataInicio;
    }

    public int getHoraInicio() {
        return HoraInicio;
    }

    public int getHoraFim() {
        return HoraFim;
    }

    public int getQuantidadeUso() {
        return QuantidadeUso;
    }

    public boolean isReutilizacaoPorPessoa() {
        return ReutilizacaoPorPessoa;
    }

    public boolean isIgnorarTarifaMinima() {
        return IgnorarTarifaMinima;
    }

    public long getCidadeID() {
        return CidadeID;
    }

    public int getHoraInicioVigencia() {
        return HoraInicioVigencia;
    }

    public int getHoraFimVigencia() {
        return HoraFimVigencia;
    }

    public String getCampanha() {
        return Campanha;
    }

    public long getIndicacaoDE_ID() {
        return IndicacaoDE_ID;
    }

    public long getIndicacaoPARA_ID() {
        return IndicacaoPARA_ID;
    }

    public boolean isListarNoApp() {
        return ListarNoApp;
    }

    /**
     * Subtracts either the fixed Desconto or Desconto percent of valor. For example, valor 50 with
     * a 10 percent discount gives 50 - 5 = 45, while a fixed discount of 60 gives -10, which is
     * clamped to 0.
     */
    private double getValorComDesconto(double valor) {
        double valorComDesconto = valor - (TipoDesconto == Constantes.Tipos.DESCONTO_VALOR_FIXO ? Desconto : (valor / 100.00 * Desconto));
        if (valorComDesconto < 0) {
            valorComDesconto = 0;
        }
        return valorComDesconto;
    }

    /**
     * Applies the discount to obj.getValorAux(), raises the result to obj.getValorMinimo() unless
     * IgnorarTarifaMinima is set, and then adds the pending balance if asked. The balance is added
     * after the floor, so the floor never absorbs it. For example, aux 20, minimum 15 and a fixed
     * discount of 10 give 10, which is raised to 15; with a pending balance of 3 the result is 18.
     */
    public double getValorComDesconto(CalculoServicoItem obj, boolean comSaldoPendente) {
        double valorComDesconto = getValorComDesconto(obj.getValorAux());
        if (!IgnorarTarifaMinima && valorComDesconto < obj.getValorMinimo()) {
            valorComDesconto = obj.getValorMinimo();
        }
        return comSaldoPendente ? valorComDesconto + obj.getSaldoPendente() : valorComDesconto;
    }

    /**
     * Formats the final price, including the pending balance, together with the currency string
     * into the updated-value text.
     */
    public String getTextDesconto(Resources resources, CalculoServicoItem obj) {
        return resources.getString(R.string.maps_valor_atualizado, resources.getString(R.string.moeda), getValorComDesconto(obj, true));
    }

    /**
     * Repeats the discount and minimum comparison from getValorComDesconto, so it returns the
     * minimum-fare notice exactly when the floor raised the price, and null otherwise.
     */
    public String getTextDescontoComplemento(Resources resources, CalculoServicoItem obj) {
        double valorComDesconto = getValorComDesconto(obj.getValorAux());
        return !IgnorarTarifaMinima && valorComDesconto < obj.getValorMinimo() ? resources.getString(R.string.msg_promocao_tarifa_minima) : null;
    }

    /**
     * A null payment is passed on as id 0, which always passes the wildcard check below.
     */
    public boolean isValido(FormaPagamento objFormaPagamento) {
        return isValido(objFormaPagamento == null ? 0 : objFormaPagamento.getTipoPagamentoID());
    }

    /**
     * Zero on either side acts as a wildcard: a promotion with TipoPagamentoID 0 fits any payment,
     * and payment id 0 fits any promotion. Otherwise the two ids must be equal.
     */
    public boolean isValido(long tipoPagamentoID) {
        return this.TipoPagamentoID == 0 || tipoPagamentoID == 0 || this.TipoPagamentoID == tipoPagamentoID;
    }

    /**
     * Fixed discounts are shown as a currency amount, and percentage discounts as a percent
     * formatted by AppUtil.formatDecimal(Desconto, 0, 2).
     */
    public String getTextDesconto(Resources resources) {
        return resources.getString(R.string.promocao_desconto, TipoDesconto == Constantes.Tipos.DESCONTO_VALOR_FIXO ? resources.getString(R.string.valor, resources.getString(R.string.moeda), Desconto) : resources.getString(R.string.porcentagem_str, AppUtil.formatDecimal(Desconto, 0, 2)));
    }

    /**
     * Adds one line per rule that applies, each starting with a newline, then trims the leading
     * newline; it returns an empty string when no rule applies.
     */
    public String getMsgRegras(Resources resources) {
        String msg = "";

        if (DataValidade != null) {
            String dataHora = AppUtil.formatDate(DataValidade);
            // Only an hour from 1 to 23 is set on the expiry date, which switches the text from
            // date only to date and time; 0, or 24 and above, keep the date-only form.
            if (HoraFim > 0 && HoraFim < 24) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(DataValidade);
                calendar.set(Calendar.HOUR_OF_DAY, HoraFim);
                dataHora = AppUtil.formatDateTime(calendar.getTime());
            }
            msg += "\n" + resources.getString(R.string.promocao_regra_validade, dataHora);
        }

        // The payment-type rule appears only for a positive TipoPagamentoID, consistent with 0
        // acting as a wildcard in isValido.
        if (TipoPagamentoID > 0) {
            msg += "\n" + resources.getString(R.string.promocao_regra_tipo_pagamento, TipoPagamentoDesc);
        }

        // The minimum-fare rule is listed whenever the floor applies, matching the condition used
        // in getValorComDesconto.
        if (!IgnorarTarifaMinima) {
            msg += "\n" + resources.getString(R.string.promocao_regra_tarifa_minima);
        }

        // The reuse text changes depending on whether QuantidadeUso is positive.
        if (ReutilizacaoPorPessoa) {
            msg += "\n" + resources.getString(QuantidadeUso > 0 ? R.string.promocao_regra_reutilizacao_pessoa_qtde_uso : R.string.promocao_regra_reutilizacao_pessoa);
        }

        return msg.trim();
    }

    /**
     * Uses the same date pattern as decodeJsonList, so single and list payloads must format dates
     * the same way.
     */
    public static Promocao decodeJson(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, Promocao.class);
    }

    /**
     * The TypeToken supplies the generic ArrayList<Promocao> type, which a plain class literal
     * cannot carry at runtime.
     */
    public static List<Promocao> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json,  new TypeToken<ArrayList<Promocao>>(){}.getType());
    }
}
