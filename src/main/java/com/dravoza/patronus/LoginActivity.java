/*
 * Makes sure a Firebase user exists, reusing the current one or else signing in anonymously, and
 * then routes on two stored booleans. The routing runs either at once or from the sign-in success
 * callback, and the activity finishes afterwards in both cases. A failed sign-in shows a toast and
 * closes the app's entry point without opening any screen.
 */
package com.dravoza.patronus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The phone's launcher: signs the user in, then opens the screen that the stored state calls for.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // An existing user skips the network sign-in, so a returning launch routes straight away.
        if (auth.getCurrentUser() != null) {
            openScreen();
            return;
        }
        auth.signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                openScreen();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure nothing else is started, so finishing here leaves the user with no
                // screen from this app.
                Toast.makeText(LoginActivity.this, "Sign in error!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void openScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registration is checked first, so SECURITY_ACTIVE only matters once USER_LOGGED_IN is
        // true. Both default to false when absent, so a fresh install goes to the details screen.
        if (!prefs.getBoolean("USER_LOGGED_IN", false)) {
            // The help pages open over the details screen, which shows when they finish.
            startActivity(new Intent(this, GetDetailsActivity.class));
            startActivity(new Intent(this, HelpAndSupportActivity.class));
        } else if (prefs.getBoolean("SECURITY_ACTIVE", false)) {
            startActivity(new Intent(this, SecurityActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing removes the launcher from the back stack, so Back from the opened screen does
        // not return to it.
        finish();
    }
}
