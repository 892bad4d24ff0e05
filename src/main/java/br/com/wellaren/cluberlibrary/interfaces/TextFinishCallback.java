package br.com.wellaren.cluberlibrary.interfaces;

import android.widget.EditText;

/**
 * Called once the text of a masked field is complete (e.g. every digit of a CEP typed).
 */
public interface TextFinishCallback {
    void onFinish(EditText editText);
}
