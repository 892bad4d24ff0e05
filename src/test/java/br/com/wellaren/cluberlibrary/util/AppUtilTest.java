/*
 * Checks AppUtil's Brazilian formats: decimals with a comma and dot grouping, strict dd/MM/yyyy
 * parsing, distance and duration texts read through Android resources, and a comparison that
 * ignores case, accents and punctuation.
 */
package br.com.wellaren.cluberlibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void formatsNumbersDatesAndTextsTheBrazilianWay() {
        // The two int arguments bound the fraction digits: with (0, 2) 1234.5 keeps its one
        // decimal, and with (2, 2) 12.345678 rounds to 12,35.
        assertEquals("1.234,5", AppUtil.formatDecimal(1234.5, 0, 2));
        assertEquals("12,35", AppUtil.formatDecimal(12.345678, 2, 2));

        assertEquals("2024-02-29", AppUtil.formatDateWeb(AppUtil.parseDate("29/02/2024")));
        assertEquals("29/02/2024 00:00", AppUtil.formatDateTime(AppUtil.parseDate("29/02/2024")));
        // 30/02 gives null rather than rolling over into March, so parsing is strict; 29/02/2024
        // passes only because 2024 is a leap year.
        assertNull(AppUtil.parseDate("30/02/2024"));
        assertNull(AppUtil.parseDate(""));

        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("850 m", AppUtil.getDistanceText(res, 850));
        // 12345 m becomes 12,3 km, one decimal with the comma.
        assertEquals("12,3 km", AppUtil.getDistanceText(res, 12345));
        // 150 s (2.5 min) shows as 3, so minutes are rounded up, not cut off; 3900 s is 1 h plus 5
        // min padded to 05.
        assertEquals("3 min", AppUtil.getDurationText(res, 150));
        assertEquals("1 h 05 min", AppUtil.getDurationText(res, 3900));

        // Case, the accent on á and the apostrophe against a space all count as equal here.
        assertTrue(AppUtil.equalsIgnoreCaseAndSpecial("Santa Bárbara d'Oeste", "SANTA BARBARA D OESTE"));
        assertFalse(AppUtil.equalsIgnoreCaseAndSpecial("São Paulo", "São Pedro"));
    }
}
