// Stand-in of com.google.firebase.database (Firebase Realtime Database) for this machine: the database URL comes
// from the FirebaseApp's options, and nodes are read over the REST path <databaseUrl>/<path>.json.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    final String url;

    private FirebaseDatabase(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static FirebaseDatabase getInstance() {
        return new FirebaseDatabase(FirebaseApp.getInstance().getOptions().getDatabaseUrl());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
