package br.com.wellaren.cluberlibrary.classe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The priced service, payment and coupon of a request being made (SolicitacaoDestino for a ride,
 * SolicitacaoEntrega for a delivery): what CriarSolicitacao and ConfirmarSolicitacaoEntrega send.
 */
public abstract class SolicitacaoPagamento implements Serializable {

    private CalculoServicoItem objCalculoServicoItem;
    private String jsonCalculoServicoItem;
    private String jsonLstCalculoServicoItem;
    private double Valor;
    private long TipoPagamentoID;
    private long CartaoID;
    private Promocao objPromocao;

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    public String getJsonCalculoServicoItem() {
        return jsonCalculoServicoItem;
    }

    public String getJsonLstCalculoServicoItem() {
        return jsonLstCalculoServicoItem;
    }

    /**
     * The server's price list as it came, kept so the chosen item can be sent back unchanged.
     */
    public void setJsonLstCalculoServicoItem(String jsonLstCalculoServicoItem) {
        this.jsonLstCalculoServicoItem = jsonLstCalculoServicoItem;
    }

    public double getValor() {
        return Valor;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getCartaoID() {
        return CartaoID;
    }

    public Promocao getObjPromocao() {
        return objPromocao;
    }

    public void setObjPromocao(Promocao objPromocao) {
        this.objPromocao = objPromocao;
    }

    /**
     * The value with the coupon when it holds for the chosen payment, else the value itself.
     */
    public double getValorDesconto() {
        return objPromocao != null && objCalculoServicoItem != null && objPromocao.isValido(TipoPagamentoID)
                ? objPromocao.getValorComDesconto(objCalculoServicoItem, true) : Valor;
    }

    /**
     * Chooses the service and the payment. Valor is the total the client was shown, the payment
     * return included. Without json, the item's entry of the stored price list is sent, or else the
     * item itself.
     */
    public void setRotaPagamento(CalculoServicoItem rota, String json, FormaPagamento formaPagamento) {
        rota.setObjFormaPagamento(formaPagamento);
        this.objCalculoServicoItem = rota;
        this.jsonCalculoServicoItem = json != null ? json : findJsonCalculoServicoItem(rota.getServicoItemID());
        this.Valor = rota.getValorTotal();
        this.TipoPagamentoID = formaPagamento == null ? 0 : formaPagamento.getTipoPagamentoID();
        this.CartaoID = formaPagamento != null && formaPagamento.getCartao() != null ? formaPagamento.getCartao().getCartaoID() : 0;
    }

    private String findJsonCalculoServicoItem(long servicoItemID) {
        if (jsonLstCalculoServicoItem != null) {
            try {
                JSONArray array = new JSONArray(jsonLstCalculoServicoItem);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    if (item.optLong("ServicoItemID") == servicoItemID) return item.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new com.google.gson.Gson().toJson(objCalculoServicoItem);
    }
}
