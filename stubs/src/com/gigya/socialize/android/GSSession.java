// Stand-in for the Gigya sign-in session (Gigya is not served by any registry): a token that is
// valid until it expires; expiresIn 0 or less never expires.
package com.gigya.socialize.android;

public class GSSession {
    final String token;
    final String secret;
    final long expiresAt;

    public GSSession(String token, String secret, long expiresIn) {
        this(token, secret, expiresIn, System.currentTimeMillis());
    }

    GSSession(String token, String secret, long expiresIn, long createdAt) {
        this.token = token;
        this.secret = secret;
        this.expiresAt = expiresIn > 0 ? createdAt + expiresIn * 1000 : Long.MAX_VALUE;
    }

    public boolean isValid() { return token != null && !token.isEmpty() && System.currentTimeMillis() < expiresAt; }

    public String getToken() { return token; }
}
