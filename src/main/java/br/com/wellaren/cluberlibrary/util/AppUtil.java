/*
 * Static helpers with no shared state, used across the app's screens. Dates go through a fresh
 * SimpleDateFormat on each call, with dd/MM/yyyy for display and Constantes.DATE_FORMAT_WEB for
 * the server. Decimals use Constantes.DECIMAL_FORMAT_LOCAL, and the distance text builds on that.
 * Other helpers compute map bearings and marker bitmaps, compare place names without accents,
 * describe the device, wire form fields and show dialogs. Other apps are launched through
 * startIfResolved, so a missing handler is logged instead of crashing the screen.
 */
package br.com.wellaren.cluberlibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;

/**
 * Shared helpers: Brazilian date and number formats, distance and duration texts, dialogs and the
 * intents that hand over to other apps (dialer, maps, browser, share).
 */
public class AppUtil {

    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private static final String DATETIME_FORMAT = "dd/MM/yyyy HH:mm";

    public static String formatDate(Date date) {
        return formatDateTime(date, DATE_FORMAT);
    }

    public static String formatDateTime(Date date) {
        return formatDateTime(date, DATETIME_FORMAT);
    }

    public static String formatDateTime(Date date, String pattern) {
        // A new formatter is built on each call, since SimpleDateFormat is not safe to share
        // between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String formatDateWeb(Date date) {
        return formatDateTime(date, Constantes.DATE_FORMAT_WEB);
    }

    /**
     * Reads "dd/MM/yyyy"; null when the text isn't such a date.
     */
    public static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        // Strict parsing means a day that does not exist, such as 31 in February, throws and gives
        // null instead of rolling over into the next month.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** In the app's number format: formatDecimal(1234.5, 0, 2) is "1.234,5". */
    public static String formatDecimal(double value, int minFractionDigits, int maxFractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(Constantes.DECIMAL_FORMAT_LOCAL);
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }

    /** "850 m" under a kilometre, "12,3 km" from there. */
    public static String getDistanceText(Resources res, int metros) {
        // 999 stays in metres; 1000 and above switch to kilometres.
        if (metros < 1000) return res.getString(R.string.distancia_m, metros);
        // Kilometres get at most one decimal and none forced: 12345 m gives 12,3 km and 2000 m
        // gives 2 km in the app's number format.
        return res.getString(R.string.distancia_km, formatDecimal(metros / 1000.0, 0, 1));
    }

    /** Seconds as "5 min" or "1 h 05 min", rounded up to the minute. */
    public static String getDurationText(Resources res, int segundos) {
        // Ceiling division with a floor of one minute: 0 s gives 1 min, 61 s gives 2 min, and 3700
        // s gives 62 min, which the next line splits into 1 h and 2 min.
        int minutos = Math.max(1, (segundos + 59) / 60);
        if (minutos < 60) return res.getString(R.string.duracao_min, minutos);
        return res.getString(R.string.duracao_h_min, minutos / 60, minutos % 60);
    }

    /**
     * Compass bearing from one point to the other, 0-360 degrees; -1 when they are the same point.
     */
    public static float bearingBetweenLocations(LatLng de, LatLng para) {
        // Both coordinates must be exactly equal. Every real bearing is 0 or more, so -1 lets
        // callers tell that no direction exists.
        if (de.latitude == para.latitude && de.longitude == para.longitude) return -1f;
        double lat1 = Math.toRadians(de.latitude);
        double lat2 = Math.toRadians(para.latitude);
        double dLon = Math.toRadians(para.longitude - de.longitude);
        // Initial great-circle bearing: atan2 of these terms gives an angle from north, clockwise,
        // between -180 and 180 degrees.
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        // Adding 360 and taking the remainder maps the angle to 0 up to below 360, so -90 (west)
        // becomes 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, vectorResId);
        // A drawable paints into its bounds, so they are set to its natural size before drawing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Bitmap.createBitmap rejects a zero or negative size, which a drawable with no intrinsic
        // size reports; hence the floor of one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static int convertDpToPx(Context context, float dp) {
        // Multiplies by the screen density and rounds: 16 dp on a density-2 screen gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenHeight() {
        // Reads the system's display metrics, so no Context is needed.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** "Santa Barbara D'Oeste" equals "Santa Bárbara d'Oeste": case, accents and symbols are ignored. */
    public static boolean equalsIgnoreCaseAndSpecial(String a, String b) {
        // Two nulls are equal; a null never equals a string.
        if (a == null || b == null) return a == b;
        return semAcentos(a).equalsIgnoreCase(semAcentos(b));
    }

    private static String semAcentos(String s) {
        // NFD splits an accented letter into its base letter and a combining mark. The regex then
        // drops everything that is not an ASCII letter or digit, so "São Paulo" and "sao-paulo"
        // become "SaoPaulo" and "saopaulo", which are equal when case is ignored.
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("[^\\p{Alnum}]", "");
    }

    public static String getAppVersion() {
        return ClUber.AppBuild.VERSION_NAME;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        // Nulls become empty strings so the comparison below cannot fail.
        String fabricante = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String modelo = Build.MODEL == null ? "" : Build.MODEL;
        // Avoids repeating the maker when the model name already starts with it, ignoring case. An
        // empty manufacturer always matches, which gives the model alone.
        if (modelo.toLowerCase(Locale.ROOT).startsWith(fabricante.toLowerCase(Locale.ROOT))) return modelo;
        return fabricante + " " + modelo;
    }

    /**
     * Whether this app has a Facebook project, i.e. a non-empty string resource facebook_app_id.
     */
    public static boolean hasFacebookProject(Resources res) {
        // getIdentifier looks the name up at run time in the package that owns app_name and
        // returns 0 when no such string exists, so this compiles and works whether or not the app
        // defines it.
        int id = res.getIdentifier("facebook_app_id", "string", res.getResourcePackageName(R.string.app_name));
        return id != 0 && !TextUtils.isEmpty(res.getString(id));
    }

    /** Hides a text view that has no text, shows it otherwise. */
    public static void setVisibleTextView(TextView textView) {
        textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
    }

    /** Moves the focus to the next field once this one holds length characters. */
    public static TextWatcher nextField(final EditText next, final int length) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only when the length is exactly the limit, so text pasted past it does not
                // move the focus.
                if (s.length() == length) next.requestFocus();
            }
        };
    }

    public static void showAlertDialog(Activity activity, String mensagem) {
        showAlertDialogOK(activity, mensagem);
    }

    public static void showAlertDialogOK(Activity activity, int mensagemId) {
        showAlertDialogOK(activity, activity.getString(mensagemId));
    }

    public static void showAlertDialogOK(Activity activity, String mensagem) {
        // The OK button has no listener; tapping it just dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(mensagem)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Date picker in spinner style; the field shows the chosen date as dd/MM/yyyy. */
    public static void showDatePickerSpinner(Activity activity, final EditText editText) {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on the field's date when it parses as dd/MM/yyyy, and on today
        // otherwise.
        Date atual = parseDate(editText.getText().toString());
        if (atual != null) calendar.setTime(atual);
        new DatePickerDialog(activity, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int ano, int mes, int dia) {
                Calendar escolhida = Calendar.getInstance();
                // The dialog gives the month zero-based, the same base Calendar.set uses, so it
                // passes through unchanged. The time of day left over from now is dropped by
                // formatDate.
                escolhida.set(ano, mes, dia);
                editText.setText(formatDate(escolhida.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void dialPhoneNumber(Activity activity, String numero) {
        startIfResolved(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numero)));
    }

    public static void openMapsDefault(Activity activity, String latitude, String longitude) {
        String coordenadas = latitude + "," + longitude;
        startIfResolved(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordenadas + "?q=" + coordenadas)));
    }

    /** Links without a scheme open as http. */
    public static void openWebPage(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIfResolved(context, intent);
    }

    public static void shareText(Activity activity, String titulo, String texto) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, titulo)
                .putExtra(Intent.EXTRA_TEXT, texto);
        // A chooser intent resolves to the system chooser, so it does not go through
        // startIfResolved.
        activity.startActivity(Intent.createChooser(intent, titulo));
    }

    /** Does nothing when no app handles the intent. */
    private static void startIfResolved(Context context, Intent intent) {
        try {
            // ActivityNotFoundException is caught and logged, so on a device without a dialer,
            // maps or browser app the user stays on the current screen.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
