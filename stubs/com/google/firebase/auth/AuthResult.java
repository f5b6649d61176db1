// Stand-in for Firebase Authentication (not served): what a sign-in completes with.
package com.google.firebase.auth;

public interface AuthResult {
}
