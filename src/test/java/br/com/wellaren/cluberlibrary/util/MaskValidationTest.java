/*
 * Checks ValidationUtil, MaskUtil and CpfCnpjMask on Brazilian documents, phones, postcodes and
 * cards. The first test shows that a CPF or CNPJ needs both check digits right and that
 * isValidDocument chooses the rule by digit count; the second fixes the output of each MaskType
 * and of unmask; the third types into real EditTexts so the TextWatchers reformat on every
 * keystroke.
 */
package br.com.wellaren.cluberlibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaskValidationTest {

    @Test
    public void cpfAndCnpjNeedBothCheckDigits() {
        // Punctuated and bare forms both pass, so punctuation is stripped before the check.
        assertTrue(ValidationUtil.isValidCPF("529.982.247-25"));
        assertTrue(ValidationUtil.isValidCPF("52998224725"));
        assertFalse(ValidationUtil.isValidCPF("529.982.247-26"));  // wrong second digit
        assertFalse(ValidationUtil.isValidCPF("529.982.247-15"));  // wrong first digit
        assertFalse(ValidationUtil.isValidCPF("111.111.111-11"));  // digits pass, repeated number
        // A valid CNPJ still fails as a CPF.
        assertFalse(ValidationUtil.isValidCPF("11.222.333/0001-81"));

        assertTrue(ValidationUtil.isValidDocument("529.982.247-25"));
        assertTrue(ValidationUtil.isValidDocument("11.222.333/0001-81"));
        // Here only the second check digit is off; on the next line only the first is.
        assertFalse(ValidationUtil.isValidDocument("11.222.333/0001-82"));
        assertFalse(ValidationUtil.isValidDocument("11.222.333/0001-91"));
        // Ten digits is neither a CPF (11) nor a CNPJ (14), so it fails.
        assertFalse(ValidationUtil.isValidDocument("5299822472"));
    }

    @Test
    public void masksWriteTheBrazilianFormats() {
        // Ten digits take the landline pattern with a four-digit prefix, eleven the mobile one
        // with five.
        assertEquals("(11) 3456-7890", MaskUtil.mask(MaskUtil.MaskType.TEL, "1134567890"));
        assertEquals("(11) 98765-4321", MaskUtil.mask(MaskUtil.MaskType.TEL, "11987654321"));
        // null gives an empty string, not an exception.
        assertEquals("", MaskUtil.mask(MaskUtil.MaskType.TEL, null));
        assertEquals("01310-100", MaskUtil.mask(MaskUtil.MaskType.CEP, "01310100"));
        assertEquals("1234 5678 9012 3456", MaskUtil.mask(MaskUtil.MaskType.CC, "1234567890123456"));
        assertEquals("12/29", MaskUtil.mask(MaskUtil.MaskType.CC_VALIDADE, "1229"));
        assertEquals("529.982.247-25", MaskUtil.maskDocument("52998224725"));
        assertEquals("11.222.333/0001-81", MaskUtil.maskDocument("11222333000181"));
        assertEquals("11987654321", MaskUtil.unmask("(11) 98765-4321"));
        // unmask drops dots, dashes, spaces and brackets but keeps letters.
        assertEquals("AB12345", MaskUtil.unmask("AB-123.45"));
    }

    @Test
    public void watchersMaskWhileTyping() {
        final List<String> ceps = new ArrayList<>();
        EditText cep = new EditText(RuntimeEnvironment.getApplication());
        cep.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CEP, cep, e -> ceps.add(e.getText().toString())));
        // One character per append, so the watcher runs after each keystroke as when typing.
        for (char c : "01310100".toCharArray()) cep.append(String.valueOf(c));
        assertEquals("01310-100", cep.getText().toString());
        // The callback ran once in this run, with the complete CEP.
        assertEquals(List.of("01310-100"), ceps);

        EditText documento = new EditText(RuntimeEnvironment.getApplication());
        documento.addTextChangedListener(CpfCnpjMask.insert(documento));
        for (char c : "52998224725".toCharArray()) documento.append(String.valueOf(c));
        assertEquals("529.982.247-25", documento.getText().toString());
        // A twelfth digit moves the watcher to the CNPJ mask, so all the digits are laid out again
        // and the separators change places.
        documento.append("0");
        assertEquals("52.998.224/7250", documento.getText().toString());
    }
}
