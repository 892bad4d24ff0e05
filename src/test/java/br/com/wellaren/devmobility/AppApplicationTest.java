/*
 * Checks that Robolectric starts the Application the manifest names and that it has filled
 * ClUber.AppBuild and ClUber.Defaults with the app's id, version, notification channel and server
 * settings before any test runs.
 */
package br.com.wellaren.devmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.wellaren.cluberlibrary.ClUber;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    @Test
    public void manifestApplicationCopiesBuildValuesIntoTheLibrary() {
        // Fails if the manifest names a different Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        assertEquals("br.com.wellaren.sampa", ClUber.AppBuild.APPLICATION_ID);
        assertEquals("5.1.0", ClUber.AppBuild.VERSION_NAME);
        assertEquals(17, ClUber.AppBuild.VERSION_CODE);
        assertEquals("sampa_mobility_channel_id", ClUber.Defaults.NOTIFICATION_CHANNEL_ID);
        // ClUber.Defaults read these through the stand-in native library.
        assertEquals(System.getenv("CLUBER_SERVER_USERNAME"), ClUber.Defaults.SERVER_USERNAME);
        // Only the length of CRYPTO_IV is checked, 16 bytes.
        assertEquals(16, ClUber.Defaults.CRYPTO_IV.length);
    }
}
