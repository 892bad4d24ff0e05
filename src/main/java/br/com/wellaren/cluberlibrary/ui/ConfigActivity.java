/*
 * Reads the stored contact phone and signed-in e-mail from the app's shared preferences and shows
 * them on a read-only settings screen, next to the build's version name and code. Tapping the
 * phone number passes it to AppUtil.dialPhoneNumber. The contact button opens FaleConoscoActivity.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

/**
 * Settings (drawer): only what the app already keeps, shown read-only: the app version, the
 * signed-in e-mail and the contact phone of the system configuration, with a way to the contact
 * form.
 */
public class ConfigActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        setDisplayHomeAsUpEnabled(true, true);

        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Declared final so the click listener below can capture it. It is null when the key was
        // never stored.
        final String telefone = sharedPreferences.getString("TELEFONE_CONTATO", null);
        String email = sharedPreferences.getString("EMAIL", null);

        ((TextView) findViewById(R.id.config_text_versao)).setText(getString(R.string.config_versao,
                ClUber.AppBuild.VERSION_NAME, ClUber.AppBuild.VERSION_CODE));
        ((TextView) findViewById(R.id.config_text_email)).setText(email);

        TextView textTelefone = findViewById(R.id.config_text_telefone);
        textTelefone.setText(telefone);
        // Hides the whole phone row, not just the text, when the stored number is null or empty.
        findViewById(R.id.config_layout_telefone).setVisibility(TextUtils.isEmpty(telefone) ? View.GONE : View.VISIBLE);
        textTelefone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the same value that was read at creation, so a number changed in
                // preferences later is not seen until the screen is recreated.
                AppUtil.dialPhoneNumber(ConfigActivity.this, telefone);
            }
        });

        findViewById(R.id.config_btn_fale_conosco).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigActivity.this, FaleConoscoActivity.class));
            }
        });
    }
}
