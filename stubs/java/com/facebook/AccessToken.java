// Stands in for Facebook login's access token; a sign-in service that can't be had here.
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) { this.token = token; }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }

    public String getToken() { return token; }
}
