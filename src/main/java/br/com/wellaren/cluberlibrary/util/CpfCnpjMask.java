package br.com.wellaren.cluberlibrary.util;

import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Types a CPF ("529.982.247-25") until the 11th digit and switches to a CNPJ
 * ("11.222.333/0001-81") from the 12th.
 */
public class CpfCnpjMask {

    public static TextWatcher insert(EditText editText) {
        return new MaskUtil.MaskWatcher(editText) {
            @Override
            String format(String text) {
                return MaskUtil.maskDocument(text);
            }
        };
    }
}
