/*
 * Holds one signed-in account in a private preferences file named "account", as a token and a
 * display name. save writes both with apply, clear removes every key, and read rebuilds the
 * Account.
 */
package hu.solneza.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the signed-in account in the app's own preferences. */
final class AccountStore {
    static final class Account {
        final String token;
        final String name;

        Account(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    private final SharedPreferences preferences;

    AccountStore(Context context) {
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /** Returns null when no account is stored. */
    Account read() {
        String token = preferences.getString("token", "");
        // An empty or missing token counts as signed out, whatever name is stored.
        return token.isEmpty() ? null : new Account(token, preferences.getString("name", ""));
    }

    void save(Account account) {
        preferences.edit().putString("token", account.token).putString("name", account.name).apply();
    }

    void clear() {
        preferences.edit().clear().apply();
    }
}
