// Stand-in for Firebase Auth's sign-in result (com.google.firebase.auth.AuthResult): the user
// signed in by FirebaseAuth.signInWithCustomToken (stand-in).
package com.google.firebase.auth;

public class AuthResult {

    final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
