package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account. The EXTRA_ names are the result Intent extras that the
 * host fills in to answer a sign-in.
 */
public class GoogleSignInAccount {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
