package br.com.wellaren.cluberlibrary.util;

import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.ClUber;

/**
 * Brazilian documents: CPF (11 digits) and CNPJ (14 digits), each closed by two check digits
 * (mod 11). Mask characters are ignored.
 */
public class ValidationUtil {

    private static final int[] PESO_CPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    private static final int[] PESO_CNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isValidCPF(String cpf) {
        return isValid(cpf, 11, PESO_CPF);
    }

    private static boolean isValidCNPJ(String cnpj) {
        return isValid(cnpj, 14, PESO_CNPJ);
    }

    /**
     * In Brazil (PAIS 0) a CPF or a CNPJ; elsewhere any non-empty document.
     */
    public static boolean isValidDocument(String documento) {
        if (ClUber.Defaults.PAIS != Constantes.Tipos.PAIS_BRASIL) return !TextUtils.isEmpty(documento) && !documento.trim().isEmpty();
        return isValidCPF(documento) || isValidCNPJ(documento);
    }

    private static boolean isValid(String documento, int tamanho, int[] pesos) {
        if (documento == null) return false;
        String digitos = documento.replaceAll("\\D", "");
        if (digitos.length() != tamanho || digitos.matches("(\\d)\\1*")) return false;
        int[] d = new int[tamanho];
        for (int i = 0; i < tamanho; i++) d[i] = digitos.charAt(i) - '0';
        return d[tamanho - 2] == digitoVerificador(d, tamanho - 2, pesos)
                && d[tamanho - 1] == digitoVerificador(d, tamanho - 1, pesos);
    }

    /** Check digit over the first n digits, weighted by the last n weights. */
    private static int digitoVerificador(int[] d, int n, int[] pesos) {
        int soma = 0;
        for (int i = 0; i < n; i++) soma += d[i] * pesos[pesos.length - n + i];
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
