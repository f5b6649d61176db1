/*
 * Holds lazily built, process-wide Firebase Realtime Database references for the signed-in user's
 * node and for announcements, both kept synced. The static instance is created when the class
 * loads, and its constructor enables disk persistence before any reference exists.
 */
package com.dravoza.patronus;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseRefs {

    private static FirebaseRefs instance = new FirebaseRefs();
    private static FirebaseDatabase database;
    private static DatabaseReference usersRef;
    private static DatabaseReference announcementsRef;

    private FirebaseRefs() {
        database = FirebaseDatabase.getInstance();
        database.setPersistenceEnabled(true);
        usersRef = null;
        announcementsRef = null;
    }

    protected synchronized static DatabaseReference getUsersRef() {
        if (usersRef == null) {
            // Needs a signed-in user on the first call; the uid is then fixed in the cached
            // reference for the rest of the process.
            usersRef = database.getReference().child("users").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
            usersRef.keepSynced(true);
        }

        return usersRef;
    }

    protected synchronized static DatabaseReference getAnnouncementsRef() {
        if (announcementsRef == null) {
            announcementsRef = database.getReference().child("announcements");
            announcementsRef.keepSynced(true);
        }

        return announcementsRef;
    }
}
