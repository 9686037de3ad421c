// Stand-in for the JPush SDK (cn.jpush.android.api), which no public repository serves.
// Only the members the app calls; it keeps the registration (alias and tags) on the phone and talks to no server.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Push registration: init, then the alias (the signed-in user) and tags the server would address. */
public class JPushInterface {

    private static final String PREFS = "jpush_stand_in";

    private static boolean sDebugMode;

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void init(Context context) {
        prefs(context).edit().putBoolean("inited", true).apply();
    }

    /** An empty alias clears it (signing out). */
    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias == null ? "" : alias).apply();
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
