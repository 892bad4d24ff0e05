// Stand-in of com.google.firebase.database.ValueEventListener for this machine.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
