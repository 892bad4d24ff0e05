/*
 * Builds a price breakdown for one CalculoServicoItem by inflating one description/value row for
 * each non-zero price part into a container, then appending a total row. The total row's label
 * depends on the destination flag. The static helpers exibirValores and adicionarValor take the
 * target ViewGroup and use that ViewGroup's Context. SolicitacaoOkDetalheActivity calls them to
 * fill its own container, so they must not depend on this activity's state.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;

/**
 * Price breakdown of one priced service item (CalculoServicoItem extra). EXTRA_FLAG_DESTINO false
 * means no destination was given yet, so the total is only an estimate.
 */
public class ServicoItemDetalheActivity extends BaseActivity {

    /**
     * Boolean extra. When absent it reads as false, so a caller must set it to true to get the
     * final-total label and hide the no-destination note.
     */
    public static final String EXTRA_FLAG_DESTINO = "EXTRA_FLAG_DESTINO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servico_item_detalhe);
        setDisplayHomeAsUpEnabled(true, true);

        // The item is dereferenced below without a null check, so the starting intent must carry
        // it.
        CalculoServicoItem item = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        boolean flagDestino = getIntent().getBooleanExtra(EXTRA_FLAG_DESTINO, false);

        TextView textServico = findViewById(R.id.servico_item_detalhe_text_servico);
        ViewGroup layoutValores = findViewById(R.id.servico_item_detalhe_layout_valores);
        TextView textMinimo = findViewById(R.id.servico_item_detalhe_text_minimo);

        textServico.setText(item.getServicoNome());

        exibirValores(layoutValores, item);
        // The total row is appended after the parts, so it is always the last row, even when every
        // part is zero and no other row was added.
        adicionarValor(layoutValores, getString(flagDestino ? R.string.servico_item_detalhe_total : R.string.servico_item_detalhe_total_estimado),
                getString(R.string.valor, getString(R.string.moeda), item.getValorTotal()));

        // The minimum value line shows only for a positive minimum. Zero or negative hides it.
        if (item.getValorMinimo() > 0) {
            textMinimo.setText(getString(R.string.servico_item_detalhe_valor_minimo, getString(R.string.moeda), item.getValorMinimo()));
        } else {
            textMinimo.setVisibility(View.GONE);
        }
        // The no-destination note is visible exactly when the total is labelled as estimated.
        findViewById(R.id.servico_item_detalhe_text_sem_destino).setVisibility(flagDestino ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the parts of the price that are not zero, in the order they add up to the total.
     */
    static void exibirValores(ViewGroup layout, CalculoServicoItem item) {
        Context context = layout.getContext();

        adicionarValor(layout, R.string.servico_item_detalhe_custo_fixo, item.getCustoFixo());
        adicionarValor(layout, R.string.servico_item_detalhe_distancia, item.getValorDistancia());
        adicionarValor(layout, R.string.servico_item_detalhe_tempo, item.getValorTempo());
        adicionarValor(layout, R.string.solicitacao_label_origem, item.getValorRetiradaPassageiro());
        adicionarValor(layout, R.string.servico_item_detalhe_parada, item.getValorParadaAdicional());
        adicionarValor(layout, R.string.servico_item_detalhe_faixa_preco, item.getValorTotalFaixaPrecoCidade());

        // The dynamic fare multiplies the subtotal into Valor.
        if (item.getFatorTabelaDinamicaAux() != 1) {
            // The subtotal goes through the double overload, so a zero subtotal is still skipped.
            // The factor row below uses the String overload and is always added inside this
            // branch.
            adicionarValor(layout, R.string.servico_item_detalhe_subtotal, item.getValorSubtotal());
            adicionarValor(layout, context.getString(R.string.servico_item_detalhe_tarifa_dinamica),
                    context.getString(R.string.servico_item_detalhe_fator, item.getFatorTabelaDinamicaAux()));
        }

        adicionarValor(layout, R.string.servico_item_detalhe_retorno, item.getValorRetornoPagamentoAux());
        adicionarValor(layout, R.string.servico_item_detalhe_saldo_pendente, item.getSaldoPendente());
    }

    /**
     * Skips only values exactly equal to zero. A negative value, such as a negative pending
     * balance, still gets a row. Each value is formatted through R.string.valor with the currency
     * symbol string.
     */
    private static void adicionarValor(ViewGroup layout, int descId, double valor) {
        if (valor != 0) {
            Context context = layout.getContext();
            adicionarValor(layout, context.getString(descId), context.getString(R.string.valor, context.getString(R.string.moeda), valor));
        }
    }

    /**
     * Inflates with attachToRoot false and then calls addView, so rows stack in the order the
     * calls are made. This overload does no zero check: every call adds a row.
     */
    static void adicionarValor(ViewGroup layout, String desc, String valor) {
        View item = LayoutInflater.from(layout.getContext()).inflate(R.layout.item_valor_detalhe, layout, false);
        ((TextView) item.findViewById(R.id.item_valor_detalhe_desc)).setText(desc);
        ((TextView) item.findViewById(R.id.item_valor_detalhe_valor)).setText(valor);
        layout.addView(item);
    }
}
