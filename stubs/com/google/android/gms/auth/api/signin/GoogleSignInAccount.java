// Stand-in for Google Play services' signed-in account (a sign-in service, not part of this project).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String id;

    public GoogleSignInAccount(String idToken, String email, String id) {
        this.idToken = idToken;
        this.email = email;
        this.id = id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }
}
