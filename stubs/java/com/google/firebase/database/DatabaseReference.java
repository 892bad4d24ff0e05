// Stand-in of com.google.firebase.database.DatabaseReference for this machine: a single-value read fetches
// <databaseUrl>/<path>.json over HTTP off the main thread and answers on the main thread.
package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;
    private final Set<ValueEventListener> listeners = ConcurrentHashMap.newKeySet();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // Uri.encode also escapes '/', so child("a/b") names a single key here, whereas Firebase
        // treats it as two nested levels.
        return new DatabaseReference(database, path + "/" + Uri.encode(pathString));
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        listeners.add(listener);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String json = null;
            Exception error = null;
            try {
                // The request carries no auth token, unlike the Firebase client, which sends the
                // signed-in user's credentials with its reads.
                json = get(database.url + path + ".json");
            } catch (Exception e) {
                error = e;
            }
            final String body = json;
            final Exception failure = error;
            main.post(() -> {
                if (!listeners.remove(listener)) return;
                if (failure == null) listener.onDataChange(new DataSnapshot(body));
                else listener.onCancelled(new DatabaseError(failure.toString()));
            });
        }, "firebase-database").start();
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode() + " " + url);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            c.disconnect();
        }
    }
}
