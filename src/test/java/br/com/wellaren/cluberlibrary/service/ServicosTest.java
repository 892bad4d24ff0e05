/*
 * Starts ConfigSistemaService and ConfigMapsApiService against the test server as user 1 and waits
 * for their results. System config is confirmed by an ACTION_CONFIG_SISTEMA broadcast with
 * EXTRA_OK, and the Maps key is saved to preferences. Removing ConfigSistema from the server's
 * state then makes a second run broadcast EXTRA_OK false. The removed entry is put back in a
 * finally block.
 */
package br.com.wellaren.cluberlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import br.com.wellaren.cluberlibrary.AppHost;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import standin.StandInServer;

/** Background services: configs stored (and retried until they give up). */
@RunWith(RobolectricTestRunner.class)
public class ServicosTest {

    /**
     * Every ACTION_CONFIG_SISTEMA broadcast, in the order received. The test reads them by index.
     */
    private final List<Intent> config = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Live root of the server's state. The test edits it to make a request fail.
     */
    private JsonObject raiz;

    @Before
    public void preparar() {
        raiz = StandInServer.start().state().root();
        prefs = SharedPreferencesUtil.getAppSharedPreferences(AppHost.app());
        // A user ID is stored before the services are started.
        prefs.edit().putLong("USUARIO_ID", 1).commit();
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                config.add(intent);
            }
        }, new IntentFilter("ACTION_CONFIG_SISTEMA"));
    }

    @Test
    public void configuracoesGuardadasOuAvisoDeFalhaAposAsTentativas() {
        AppHost.app().startService(new Intent(AppHost.app(), ConfigSistemaService.class));
        AppHost.app().startService(new Intent(AppHost.app(), ConfigMapsApiService.class));
        // Both services run at the same time, so one wait covers both: one config broadcast and
        // the saved Maps key.
        assertTrue(AppHost.esperar(() -> config.size() == 1 && prefs.contains("GOOGLE_WEBSERVICES_API_KEY")));
        assertTrue(config.get(0).getBooleanExtra(ConfigSistemaService.EXTRA_OK, false));
        // TS_GPS is read back as the int 7 taken from the server's config.
        assertEquals(7, prefs.getInt("TS_GPS", 0));
        // The key is not stored as received. CryptoSecurity.decrypt turns the stored value back
        // into the server's key.
        assertEquals("standin-google-key", CryptoSecurity.decrypt(prefs.getString("GOOGLE_WEBSERVICES_API_KEY", null)));

        // Taking ConfigSistema out of the root makes the next run fail. The removed element is
        // kept so it can be restored.
        JsonElement salvo = raiz.remove("ConfigSistema");
        try {
            AppHost.app().startService(new Intent(AppHost.app(), ConfigSistemaService.class));
            assertTrue(AppHost.esperar(() -> config.size() == 2));
            // The default passed is true, so this passes only if the service explicitly sent
            // EXTRA_OK false.
            assertEquals(false, config.get(1).getBooleanExtra(ConfigSistemaService.EXTRA_OK, true));
        } finally {
            // Runs even if an assertion fails, so the root is left as it was found.
            raiz.add("ConfigSistema", salvo);
        }
    }
}
