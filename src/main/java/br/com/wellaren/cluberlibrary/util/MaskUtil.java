/*
 * Masking works in two steps: mask or maskDocument strips the input to digits and picks a pattern,
 * then apply writes the digits into it. MaskWatcher connects this to an EditText. It rewrites the
 * field after each edit and passes the remaining digits to formatted, which insert uses for the
 * CEP callback.
 */
package br.com.wellaren.cluberlibrary.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.interfaces.TextFinishCallback;

/**
 * Brazilian input masks: phone "(11) 3456-7890" / "(11) 98765-4321", CEP "01310-100", card number
 * "1234 5678 9012 3456", card expiry "12/29", CPF "529.982.247-25", CNPJ "11.222.333/0001-81".
 * '#' takes the next digit; literals are written only while digits remain.
 */
public class MaskUtil {

    public enum MaskType {
        TEL, CEP, CC, CC_VALIDADE
    }

    private static final String TEL_8 = "(##) ####-####";
    private static final String TEL_9 = "(##) #####-####";
    private static final String CEP = "#####-###";
    private static final String CC = "#### #### #### ####";
    private static final String CC_VALIDADE = "##/##";
    private static final String CPF = "###.###.###-##";
    private static final String CNPJ = "##.###.###/####-##";

    /** Removes the mask characters; letters of foreign documents stay. */
    public static String unmask(String s) {
        // Strips dot, hyphen, slash, parentheses, whitespace and colon only: "(11) 3456-7890"
        // gives "1134567890".
        return s.replaceAll("[.\\-/()\\s:]", "");
    }

    public static String mask(MaskType type, String s) {
        if (s == null) return "";
        // Working from digits alone lets an already masked value be masked again without doubling
        // its literals.
        String digitos = s.replaceAll("\\D", "");
        return apply(pattern(type, digitos), digitos);
    }

    /** CPF up to 11 digits, CNPJ beyond. */
    public static String maskDocument(String s) {
        if (s == null) return "";
        String digitos = s.replaceAll("\\D", "");
        // 12 digits give "12.345.678/9012"; the hyphen waits for the 13th digit.
        return apply(digitos.length() > 11 ? CNPJ : CPF, digitos);
    }

    public static TextWatcher insert(MaskType type, EditText editText) {
        return insert(type, editText, null);
    }

    /**
     * Re-masks the field on each change; for CEP the callback runs once it holds all 8 digits.
     */
    public static TextWatcher insert(final MaskType type, final EditText editText, final TextFinishCallback callback) {
        return new MaskWatcher(editText) {
            @Override
            String format(String text) {
                return mask(type, text);
            }

            @Override
            void formatted(String digitos) {
                if (callback != null && type == MaskType.CEP && digitos.length() == 8) callback.onFinish(editText);
            }
        };
    }

    private static String pattern(MaskType type, String digitos) {
        switch (type) {
            // Eleven digits or more means a 9-digit mobile number; ten or fewer use the 8-digit
            // pattern.
            case TEL: return digitos.length() > 10 ? TEL_9 : TEL_8;
            case CEP: return CEP;
            case CC: return CC;
            // CC_VALIDADE and any enum value added later fall here.
            default: return CC_VALIDADE;
        }
    }

    static String apply(String pattern, String digitos) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : pattern.toCharArray()) {
            // Stops at the first pattern character after the last digit, so no trailing literal is
            // written, and digits beyond the pattern are dropped: "123456" as a CEP gives
            // "12345-6".
            if (i >= digitos.length()) break;
            sb.append(c == '#' ? digitos.charAt(i++) : c);
        }
        return sb.toString();
    }

    abstract static class MaskWatcher implements TextWatcher {
        private final EditText editText;
        private boolean isUpdating;

        MaskWatcher(EditText editText) {
            this.editText = editText;
        }

        abstract String format(String text);

        void formatted(String digitos) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // setText below triggers this watcher again; the flag makes that nested call return at
            // once.
            if (isUpdating) return;
            String masked = format(s.toString());
            if (!masked.equals(s.toString())) {
                isUpdating = true;
                editText.setText(masked);
                // After the text is replaced, the cursor goes to the end, so typing continues
                // after the newest digit.
                editText.setSelection(masked.length());
                isUpdating = false;
            }
            // Runs on every outer change, including when the text was already masked, so the CEP
            // callback can fire again on a later edit that still leaves 8 digits.
            formatted(masked.replaceAll("\\D", ""));
        }
    }
}
