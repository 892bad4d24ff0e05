/*
 * Checks that PromocaoActivity, opened with payment type, city and state extras, refuses a coupon
 * the test server does not know. The coupon field shows the error text, and the screen stays open
 * instead of finishing with a coupon.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.RideTestBase;
import br.com.wellaren.cluberlibrary.util.Constantes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromocaoActivityTest extends RideTestBase {

    @Test
    public void cupomDesconhecidoERecusado() {
        // The extras are given by literal key strings, which must match the keys the activity
        // reads.
        PromocaoActivity tela = Robolectric.buildActivity(PromocaoActivity.class, new Intent(app, PromocaoActivity.class)
                .putExtra("EXTRA_TIPO_PAGAMENTO_ID", Constantes.Tipos.PAGAMENTO_DINHEIRO).putExtra("EXTRA_CIDADE_DESC", "São Paulo")
                .putExtra("EXTRA_ESTADO_SIGLA", "SP")).setup().get();
        ((EditText) tela.findViewById(R.id.promocao_edit_cupom)).setText("semcupom");
        tela.findViewById(R.id.promocao_btn_ok).performClick();
        TextInputLayout campo = tela.findViewById(R.id.promocao_textInput_cupom);
        // The refusal arrives after the server answers, so the test polls. String.valueOf turns a
        // missing error into "null", which never matches.
        aguardar("a recusa", () -> "Cupom inválido.".equals(String.valueOf(campo.getError())));
        assertFalse(tela.isFinishing());
    }
}
