/*
 * Drives three custom views inside a real AppCompat activity: ClickToSelectEditText opens a list
 * dialog and reports the pick, NumericEditText converts between text and double in the default
 * locale, and DateEditText opens a DatePickerDialog on its current date and writes back the picked
 * day in AppUtil's format. Each dialog is reached through ShadowDialog.getLatestDialog, so the
 * click that opens it has to come first.
 */
package br.com.wellaren.cluberlibrary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cidade;
import br.com.wellaren.cluberlibrary.util.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * setUp builds a new activity before each test, so the tests share no views.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    @Test
    public void pickerReturnsTheChosenItemAndSelectsById() {
        ClickToSelectEditText<Cidade> edit = new ClickToSelectEditText<>(activity);
        // The first Cidade argument serves as the id, so setSelectedItem(7L) later picks Santos,
        // and the second as the text shown.
        Cidade santos = new Cidade(7, "Santos", 1, "", 1), campinas = new Cidade(9, "Campinas", 1, "", 1);
        edit.setItems(Arrays.asList(santos, campinas));
        List<Object[]> escolhas = new ArrayList<>();
        edit.setOnItemSelectedListener((item, index) -> escolhas.add(new Object[]{item, index}));

        edit.performClick();
        // The click opens an appcompat AlertDialog whose adapter holds the items' display strings,
        // not the Cidade objects, as getItem(1) gives "Campinas".
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Campinas", lista.getAdapter().getItem(1));
        // Taps row 1 (id 1) with no row view.
        lista.performItemClick(null, 1, 1);

        assertSame(campinas, edit.getSelectedItem());
        assertEquals("Campinas", edit.getText().toString());
        assertEquals(1, escolhas.size());
        assertSame(campinas, escolhas.get(0)[0]);
        // The listener gets the chosen item and its list index.
        assertEquals(1, escolhas.get(0)[1]);

        // Chosen by code: by id among the items, no listener call; an unknown id clears the field.
        edit.setSelectedItem(7L);
        assertSame(santos, edit.getSelectedItem());
        assertEquals("Santos", edit.getText().toString());
        edit.setSelectedItem(99L);
        assertNull(edit.getSelectedItem());
        assertEquals("", edit.getText().toString());
        // Still one call: choosing by code does not notify the listener.
        assertEquals(1, escolhas.size());
    }

    @Test
    public void numericFieldReadsAndWritesTheLocaleNumber() {
        Locale padrao = Locale.getDefault();
        // Forces pt-BR so that "." groups and "," marks decimals; finally puts back the old
        // default so other tests are not affected.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            NumericEditText edit = new NumericEditText(activity);
            // Written with grouping and without a trailing zero: 1234.5 becomes 1.234,5.
            edit.setNumericValue(1234.5);
            assertEquals("1.234,5", edit.getText().toString());
            assertEquals(1234.5, edit.getNumericValue(), 0);
            // typed: the grouping and the decimal separator get through the field's key listener
            assertNull(((InputFilter) edit.getKeyListener()).filter("1.234,5", 0, 7, new SpannableStringBuilder(), 0, 0));

            // Text set directly is parsed back with the comma as the decimal mark.
            edit.setText("12,75");
            assertEquals(12.75, edit.getNumericValue(), 0);

            edit.setText("");
            // An empty field reads as NaN; the overload with a default returns the default
            // instead.
            assertTrue(Double.isNaN(edit.getNumericValue()));
            assertEquals(0d, edit.getNumericValue(0d), 0);
        } finally {
            Locale.setDefault(padrao);
        }
    }

    @Test
    public void dateFieldOpensOnItsDateAndWritesThePickedOneAsCallersParseIt() {
        DateEditText edit = new DateEditText(activity);
        // The field starts with AppUtil.formatDate text, which the dialog has to read back as 5
        // March.
        edit.setText(AppUtil.formatDate(data(2024, Calendar.MARCH, 5)));
        List<Date> datas = new ArrayList<>();
        edit.setOnDateSelectedListener((view, date) -> datas.add(date));

        edit.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(2024, picker.getYear());
        // Calendar months count from zero, so MARCH is compared as 2 on both sides.
        assertEquals(Calendar.MARCH, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());

        // Changes the picker as a user would before pressing OK.
        dialog.updateDate(2024, Calendar.APRIL, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Date escolhida = data(2024, Calendar.APRIL, 20);
        assertEquals(Arrays.asList(escolhida), datas);
        // The text written back parses with AppUtil.parseDate to the same Date, so the view writes
        // in the format its callers parse.
        assertEquals(escolhida, AppUtil.parseDate(edit.getText().toString()));
    }

    /**
     * Midnight of the given day in the default time zone; clear() zeroes the time fields and
     * milliseconds so the result equals a Date parsed from dd/MM/yyyy.
     */
    private static Date data(int ano, int mes, int dia) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(ano, mes, dia);
        return calendar.getTime();
    }
}
