/*
 * Lists the value breakdown of a request by reusing ServicoItemDetalheActivity's static row
 * helpers. The rows are the service's priced parts, then a discount row, then a total row, added
 * to one container in that call order. The payment method description is also shown.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;

/**
 * Breakdown of the value of a request (SolicitacaoCliente extra): the priced parts of its service,
 * the coupon discount and the total charged.
 */
public class SolicitacaoOkDetalheActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_ok_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // The request is dereferenced without a check, so the starting intent must carry it.
        SolicitacaoCliente objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        TextView textServico = findViewById(R.id.solicitacao_ok_detalhe_text_servico);
        ViewGroup layoutValores = findViewById(R.id.solicitacao_ok_detalhe_layout_valores);
        TextView textFormaPagamento = findViewById(R.id.solicitacao_ok_detalhe_text_forma_pagamento);

        textServico.setText(objSolicitacaoCliente.getServicoNome());

        // Parts are listed only when the request carries a calculation. Otherwise the container
        // holds just the discount and total rows.
        if (objSolicitacaoCliente.getObjCalculoServicoItem() != null) {
            ServicoItemDetalheActivity.exibirValores(layoutValores, objSolicitacaoCliente.getObjCalculoServicoItem());
        }
        // A discount row appears only for a positive discount, formatted with its own string
        // resource rather than R.string.valor.
        if (objSolicitacaoCliente.getValorDesconto() > 0) {
            ServicoItemDetalheActivity.adicionarValor(layoutValores, getString(R.string.solicitacao_ok_detalhe_desconto),
                    getString(R.string.solicitacao_ok_detalhe_valor_desconto, getString(R.string.moeda), objSolicitacaoCliente.getValorDesconto()));
        }
        // The total row is always added last and uses the request's total, not the calculation
        // item's.
        ServicoItemDetalheActivity.adicionarValor(layoutValores, getString(R.string.servico_item_detalhe_total),
                getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));

        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
    }
}
