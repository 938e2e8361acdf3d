/*
 * Keeps each module's login name and password in the private "accounts" preferences, under keys
 * built from the module id. A module with id 3, for example, uses "login_3" and "password_3", so
 * modules never share an entry.
 */
package app.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * The stored sign-in of each module, in the "accounts" preferences.
 */
public class AccountStore {
    private final SharedPreferences preferences;

    public AccountStore(Context context) {
        preferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    /** Null when no account is stored. */
    public String getLoginName(ForumModule module) {
        // Only the module id is used, so the ForumModule needs no loaded config or profile.
        return preferences.getString("login_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void save(ForumModule module, String loginName, String password) {
        // apply() writes to disk in the background, and a read right after it already sees the new
        // values in memory.
        preferences.edit()
                .putString("login_" + module.id, loginName)
                .putString("password_" + module.id, password)
                .apply();
    }
}
