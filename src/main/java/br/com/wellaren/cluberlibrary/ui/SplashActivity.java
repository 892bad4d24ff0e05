/*
 * Splash screen that gates entry to the app: it checks Google Play Services, runs a server
 * configuration step and a Firebase Realtime Database version check, asks for fine location, then
 * forwards to login, validation or the main navigation screen. The version check and the
 * ConfigSistemaService broadcast both lead to versionOk, which compares the build's VERSION_CODE
 * with the one stored in shared preferences and either restarts the configuration service or moves
 * on to permissions. A 20-second timeout, a listening flag and isClosed stop late database,
 * broadcast and timer callbacks from acting after a timeout or once the screen is finishing.
 * onDestroy releases both handlers, the database listener and the broadcast receiver, while the
 * FCM token is sent to AtualizarFcmService alongside all of this.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.AppVersion;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.AtualizarFcmService;
import br.com.wellaren.cluberlibrary.service.ConfigSistemaService;
import br.com.wellaren.cluberlibrary.util.GifDrawableImageViewTarget;
import br.com.wellaren.cluberlibrary.util.GooglePlayUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Milliseconds (20 s) the version read may take before runnableTimeout gives up and carries on
     * as if the check had failed.
     */
    private static final int SPLASH_DATABASE_TIMEOUT = 20000;
    private Activity activity;
    private SharedPreferences preferences;
    private Runnable runnableSplash;
    private Handler splashHandler;

    private ImageView imageView;
    private TextView textView;
    private Button button;
    private Handler timeoutHandler;
    private DatabaseReference appRef;
    /**
     * Set true only after the single-value listener is attached, and cleared by
     * removeDatabaseListener; both database callbacks check it, so a reply that arrives after the
     * timeout has fired is ignored.
     */
    private boolean isListeningCheckUpdateValueEventListener = false;

    /**
     * One-shot listener for the version node; each outcome first cancels the pending timeout, so
     * only one of the reply path and the timeout path goes on.
     */
    private ValueEventListener checkUpdateValueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // got value, release timeout handler
            releaseTimeoutHandler();

            if (!isClosed() && isListeningCheckUpdateValueEventListener) {
                // getValue maps the snapshot onto AppVersion; a node with no data gives null,
                // which needUpdateOrOpen treats as needing no update.
                needUpdateOrOpen(snapshot.getValue(AppVersion.class));
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            LogUtil.d(TAG, "couldn't get version information");
            // release timeout handler
            releaseTimeoutHandler();

            if (!isClosed() && isListeningCheckUpdateValueEventListener) {
                // A failed read does not block the user: checkUpdateError continues the flow and
                // shows a toast.
                checkUpdateError();
            }
        }
    };

    /**
     * Receives the ConfigSistemaService result; checkConfigSistema registers it only when the
     * stored build version code differs from the running one.
     */
    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());
            if (!isClosed()) {
                if (intent.getAction().equals("ACTION_CONFIG_SISTEMA")) {
                    // EXTRA_OK defaults to false, so a broadcast without the extra counts as a
                    // failure and shows the retry button.
                    boolean is_ok = intent.getBooleanExtra("EXTRA_OK", false);
                    if (is_ok) {
                        // Unregisters once a success arrives, then hands off to versionOk, which
                        // reads the stored version code again.
                        unregisterConfigSistemaReceiver();
                        versionOk();
                    } else {
                        exibirErro(getString(R.string.msg_splash_config_sistema_erro),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The receiver is not unregistered on failure, so the broadcast
                                // from a retried service run is still received here.
                                configSistema();
                            }
                        });
                    }
                }
            }
        }
    };

    private Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            // Detaching the listener also clears the listening flag, so a reply that arrives later
            // is dropped before checkUpdateError continues without version data.
            LogUtil.w(TAG, "runnableTimeout: #1: Past " + SPLASH_DATABASE_TIMEOUT + " miliseconds");
            removeDatabaseListener();
            checkUpdateError();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity = this;
        preferences = SharedPreferencesUtil.getAppSharedPreferences(this);

        imageView = findViewById(R.id.splash_imageView);
        textView = findViewById(R.id.splash_textView);
        button = findViewById(R.id.splash_button);

        // The checks start first; the GIF load and the FCM token request run on their own whatever
        // the checks decide.
        iniciarVerificacoes();
        splashGif();
        getFCM();
    }

    /**
     * When the codes differ this only registers the receiver, and the service is started later by
     * versionOk after the update check. Example: on a fresh install the stored value is the
     * default 0, while VERSION_CODE is, say, 42, so the receiver is registered and no service
     * starts yet. When the codes are equal, the service starts now with no receiver, and versionOk
     * goes straight to permissions.
     */
    private void checkConfigSistema() {
        // se versão for diferente aguardar o resultado da configuração do servidor
        if (ClUber.AppBuild.VERSION_CODE != preferences.getInt("APP_BUILD_VERSION_CODE", 0)) {
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(mConfigSistemaReceiver, new IntentFilter("ACTION_CONFIG_SISTEMA"));
        } else {
            configSistema();
        }
    }

    private void configSistema() {
        // Hides any error left from an earlier attempt before the service runs again.
        resetErrorViews();
        Intent it = new Intent(this, ConfigSistemaService.class);
        startService(it);
    }

    private void iniciarVerificacoes() {
        resetErrorViews();

        GooglePlayUtil googlePlayUtil = new GooglePlayUtil();
        // Both the configuration and version checks start only when Play Services pass; otherwise
        // the retry button reruns this whole method.
        if (googlePlayUtil.checkPlayServices(this)) {

            checkConfigSistema();
            checkFirebaseForUpdate();
        } else {
            LogUtil.i(TAG, "No valid Google Play Services APK found.");
            exibirErro(getString(R.string.msg_play_services_update),
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    iniciarVerificacoes();
                }
            });
        }
    }

    private void appPermissions() {
        boolean has_requested_background_permission_ever = preferences.getBoolean("BACKGROUND_PERMISSION_1ST", false);
        // Explains before asking when location is not granted and either it was never requested or
        // the system says a rationale should be shown, which it does after an earlier denial that
        // did not block further requests; in every other case it goes straight to the request
        // step.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && (!has_requested_background_permission_ever
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {

            boolean is_libera_utiliza_mobilidade = preferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false);

            // The message text depends on the LIBERA_UTILIZA_MOBILIDADE preference and is
            // formatted with the app description.
            int idMsgExplain = is_libera_utiliza_mobilidade? R.string.msg_dialog_background_location_permission_mobilidade : R.string.msg_dialog_background_location_permission;

            String message = getString(idMsgExplain,
                    getString(R.string.app_desc));

            // Not cancelable, so the button is the only way to reach the request step.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.msg_dialog_background_location_permission_title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_background_location_permission,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    appPermissionsLocation();
                                }
                            })
                    .show();
        } else {
            appPermissionsLocation();
        }
    }

    private void appPermissionsLocation() {
        boolean has_requested_background_permission_ever = preferences.getBoolean("BACKGROUND_PERMISSION_1ST", false);
        if (!has_requested_background_permission_ever) {
            // Recorded before the request so that on later launches the dialog appears only when a
            // rationale is due; commit writes synchronously.
            preferences.edit().putBoolean("BACKGROUND_PERMISSION_1ST", true).commit();
        }
        // If validate returns false, the flow resumes only from onRequestPermissionsResult.
        if (PermissionUtil.validate(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
            continuar();
        }
    }

    private void continuar() {
        verificarUsuario();
    }

    private void verificarUsuario() {
        // A USUARIO_ID of 0 (the default) means no stored user, which leads to LoginActivity. Both
        // validity flags default to true, so missing flags count as validated, and an invalid
        // phone is handled before an invalid email.
        long usuarioId = preferences.getLong("USUARIO_ID", 0);
        if (usuarioId > 0) {
            boolean valido_telefone = preferences.getBoolean("TELEFONE_VALIDO", true);
            boolean valido_email = preferences.getBoolean("EMAIL_VALIDO", true);
            if (valido_telefone && valido_email) {
                Intent it = new Intent(activity, NavigationActivity.class);
                startActivityTime(it);
            } else {
                if (!valido_telefone) {
                    Intent it = new Intent(activity, ValidarActivity.class);
                    startActivityTime(it);
                } else if (!valido_email){
                    Intent it = new Intent(activity, ValidarEmailActivity.class);
                    startActivityTime(it);
                }
            }
        } else {
            Intent it = new Intent(activity, LoginActivity.class);
            startActivityTime(it);
        }
    }

    private void getFCM() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        LogUtil.w(TAG, "isSuccessful: " + task.isSuccessful());
                        // A failed token fetch is only logged; the splash flow does not depend on
                        // it.
                        if (!task.isSuccessful()) {
                            LogUtil.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // startService can throw when the app may not start services, for example
                        // from the background, so the exception is caught rather than crashing the
                        // splash.
                        try {
                            Intent it = new Intent(SplashActivity.this, AtualizarFcmService.class);
                            it.putExtra("EXTRA_TOKEN", token);
                            startService(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private boolean isClosed() {
        // Callbacks use this to avoid touching views or starting screens once the activity is
        // finishing or destroyed.
        return activity == null || SplashActivity.this.isFinishing() ||  SplashActivity.this.isDestroyed();
    }

    private void checkFirebaseForUpdate() {
        LogUtil.d(TAG,"CHECKING FOR NEW VERSION");
        // Start Timeout Handler
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(runnableTimeout, SPLASH_DATABASE_TIMEOUT);

        // Reads android/<firebase_database_app>/<firebase_database_mode>, with both segments taken
        // from string resources.
        appRef = FirebaseDatabase.getInstance()
                .getReference()
                .child("android")
                .child(getString(R.string.firebase_database_app))
                .child(getString(R.string.firebase_database_mode));
        appRef.addListenerForSingleValueEvent(checkUpdateValueEventListener);
        isListeningCheckUpdateValueEventListener = true;
    }

    private void needUpdateOrOpen(final AppVersion appVersion) {
        if (appVersion != null && appVersion.needUpdate()) {
            // Both buttons dismiss the dialog and the dismiss listener finishes the activity, so
            // this prompt ends the splash whichever button is pressed; only the positive one opens
            // the store first.
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.msg_update_title)
                    .setMessage(R.string.msg_update_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_update_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            redirectToStore(appVersion.getStoreAppUrl());
                        }
                    })
                    .setNegativeButton(R.string.msg_update_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            versionOk();
        }
    }

    private void redirectToStore(String APP_STORE_URL) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_STORE_URL));
        // The store opens in its own task, since the splash finishes right after through the
        // dismiss listener.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Adds the FLAG_ACTIVITY_NEW_TASK flag to start the activity
        startActivity(intent);
    }

    private void versionOk() {
        // se versão igual a versão de sistema carrega o app
        if (ClUber.AppBuild.VERSION_CODE == preferences.getInt("APP_BUILD_VERSION_CODE", 0)) {
            appPermissions();
        } else {
            configSistema();
        }
    }

    private void checkUpdateError() {
        // Continues as if no update were needed, so an unreachable database does not block the
        // app; the toast tells the user the check did not finish.
        versionOk();
        Toast.makeText(getApplicationContext(), R.string.msg_update_message_verify, Toast.LENGTH_LONG).show();
    }

    private void releaseTimeoutHandler() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runnableTimeout);
            // Nulling the handler makes repeat calls from the callbacks and onDestroy do nothing.
            timeoutHandler = null;
        }
    }

    private void removeDatabaseListener() {
        if (appRef != null) {
            appRef.removeEventListener(checkUpdateValueEventListener);
        }
        // The flag is cleared even when the listener was never attached.
        isListeningCheckUpdateValueEventListener = false;
    }

    private void exibirErro(String msg, View.OnClickListener onClickListener) {
        textView.setText(msg);
        textView.setVisibility(View.VISIBLE);

        button.setVisibility(View.VISIBLE);
        // Each call replaces the button's retry action with the one for the step that failed.
        button.setOnClickListener(onClickListener);
    }

    private void splashGif() {
        // SPLASH GIF
        if (ClUber.Defaults.SPLASH_GIF_RES > 0) {
            GifDrawableImageViewTarget gifDrawableImageViewTarget;
            if (ClUber.Defaults.SPLASH_GIF_LOOP_COUNT > 0) {
                gifDrawableImageViewTarget = new GifDrawableImageViewTarget(imageView, ClUber.Defaults.SPLASH_GIF_LOOP_COUNT);
            } else {
                gifDrawableImageViewTarget = new GifDrawableImageViewTarget(imageView);
            }
            Glide.with(activity)
                    .load(ClUber.Defaults.SPLASH_GIF_RES)
                    .into(gifDrawableImageViewTarget);
        }
    }

    /**
     * START ACTIVITY WITH SPLASH TIME
     * @param intent
     */
    private void startActivityTime(Intent intent) {
        // The delay counts from when routing decides, not from onCreate. Example: with
        // SPLASH_MINIMUM_DISPLAY_LENGTH at 1500, the next screen opens 1.5 s after
        // verificarUsuario runs; at 0 it opens at once.
        resetErrorViews();
        if (ClUber.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH > 0) {
            runnableSplash = new RunnableSplash(intent);
            splashHandler = new Handler();
            splashHandler.postDelayed(runnableSplash, ClUber.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH);
        } else {
            startActivity(intent);
            finish();
        }
    }

    private void releaseSplashHandler() {
        if (splashHandler != null) {
            // Removing the pending runnable stops a destroyed splash from starting the next screen
            // later.
            splashHandler.removeCallbacks(runnableSplash);
            splashHandler = null;
        }
    }

    private void unregisterConfigSistemaReceiver() {
        // Called from onDestroy whether or not checkConfigSistema ever registered the receiver.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mConfigSistemaReceiver);
    }

    private void resetErrorViews() {
        textView.setText(null);
        textView.setVisibility(View.GONE);

        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases everything the flow may have left pending so no callback runs on the destroyed
        // activity.
        releaseSplashHandler();
        releaseTimeoutHandler();
        removeDatabaseListener();
        unregisterConfigSistemaReceiver();
        // Cancels any pending Volley request tagged "FCM_ATUALIZAR".
        VolleyController.getInstance(this.getApplicationContext())
                .cancelRequest("FCM_ATUALIZAR");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Any result for this request code continues to routing, whether or not location was
            // granted; other codes are ignored.
            case PermissionUtil.REQUEST_CODE:
                continuar();
                break;
        }
    }

    /**
     * Carries the target intent to the delayed post; run starts that screen and finishes the
     * splash, so Back does not return to it.
     */
    private class RunnableSplash implements Runnable {

        private Intent mIntent;

        RunnableSplash(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            startActivity(mIntent);
            finish();
        }
    }

}
