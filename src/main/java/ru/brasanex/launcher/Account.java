/*
 * Keeps the signed-in account's token and display name in private shared preferences, so a sign-in
 * survives restarts. An empty stored token is what marks the phone as signed out.
 */
package ru.brasanex.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Аккаунт renvoZa на этом телефоне: токен и имя игрока, хранятся между запусками.
 */
final class Account {
    private final SharedPreferences prefs;

    Account(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Signed in depends only on a non-empty stored token; the name plays no part.
     */
    boolean signedIn() { return !token().isEmpty(); }

    /** Empty when signed out. */
    String token() { return prefs.getString("token", ""); }

    String name() { return prefs.getString("name", ""); }

    /** Keeps a sign-in that renvoZa has just answered. */
    void save(String token, String name) {
        prefs.edit().putString("token", token).putString("name", name).apply();
    }

    void forget() {
        prefs.edit().remove("token").remove("name").apply();
    }
}
