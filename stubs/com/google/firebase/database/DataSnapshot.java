// Stand-in for the Firebase Realtime Database client (not served): the value at a path when it was read.
package com.google.firebase.database;

import java.util.Collections;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(FirebaseDatabase.at(value, Collections.singletonList(key)));
    }

    // Boolean, Long, Double, String or Map, as Firebase gives them; null where nothing is stored.
    public Object getValue() {
        return value;
    }
}
