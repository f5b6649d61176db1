// Stand-in for Firebase Performance Monitoring (not served): measures nothing and hands back the connection.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object urlConnection) {
        return urlConnection;
    }
}
