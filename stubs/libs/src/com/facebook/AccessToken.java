// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-core): the token a login gives.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
