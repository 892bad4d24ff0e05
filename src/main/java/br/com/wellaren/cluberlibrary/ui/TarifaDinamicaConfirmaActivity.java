/*
 * Shows the service name, dynamic-fare factor and total of the CalculoServicoItem extra. On
 * confirm it hands the same item back as the activity result. A caller should start this screen
 * for a result and check RESULT_OK before reading the returned extra.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;

/**
 * Asks the client to accept the dynamic fare of the chosen service item. Confirming returns the same
 * CalculoServicoItem with RESULT_OK; cancelling or going back returns nothing.
 */
public class TarifaDinamicaConfirmaActivity extends BaseActivity {

    /**
     * Kept as a field so the confirm listener can put it back into the result intent.
     */
    private CalculoServicoItem objCalculoServicoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarifa_dinamica_confirma);
        setDisplayHomeAsUpEnabled(true, true);

        objCalculoServicoItem = (CalculoServicoItem) getIntent().getSerializableExtra(CalculoServicoItem.EXTRA_KEY);

        TextView textMsg = findViewById(R.id.tarifa_dinamica_confirma_text_msg);
        TextView textValor = findViewById(R.id.tarifa_dinamica_confirma_text_valor);

        // The message is formatted from the service name and the factor, and the value line from
        // the item's total.
        textMsg.setText(getString(R.string.tarifa_dinamica_confirma_msg, objCalculoServicoItem.getServicoNome(), objCalculoServicoItem.getFatorTabelaDinamicaAux()));
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objCalculoServicoItem.getValorTotal()));

        findViewById(R.id.tarifa_dinamica_confirma_btn_confirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result Intent carries only the item extra. setResult must run before finish
                // for the caller to receive it.
                Intent intent = new Intent();
                intent.putExtra(CalculoServicoItem.EXTRA_KEY, objCalculoServicoItem);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.tarifa_dinamica_confirma_btn_cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED with no data.
                finish();
            }
        });
    }
}
