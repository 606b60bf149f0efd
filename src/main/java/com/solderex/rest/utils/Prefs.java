/*
 * Wraps the default SharedPreferences in typed static getters and setters. Session helpers build
 * on them: auth token, user id, premium flag, market balance, stored device and task language
 * filter. Every key comes from a string resource. Writes use apply, so later reads see them at
 * once while the disk write happens in the background. logout calls the server and then clears the
 * session whatever the outcome.
 */
package com.solderex.rest.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import com.facebook.login.LoginManager;
import com.solderex.R;
import com.solderex.util.BundleHelper;
import com.solderex.entities.Device;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.BalanceResponse;
import com.solderex.ui.login.LoginActivity;

import java.util.HashSet;
import java.util.Set;

public final class Prefs {
    private Prefs() {

    }

    /**
     * Every helper goes through this, so all keys share one default preferences file.
     */
    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context c, String key) {
        return get(c).contains(key);
    }

    public static void save(Context c, String key, float value) {
        get(c).edit().putFloat(key, value).apply();
    }

    public static float get(Context c, String key, float defaultValue) {
        return get(c).getFloat(key, defaultValue);
    }

    public static void save(Context c, String key, int value) {
        get(c).edit().putInt(key, value).apply();
    }

    public static int get(Context c, String key, int defaultValue) {
        return get(c).getInt(key, defaultValue);
    }

    public static void save(Context c, String key, long value) {
        get(c).edit().putLong(key, value).apply();
    }

    public static long get(Context c, String key, long defaultValue) {
        return get(c).getLong(key, defaultValue);
    }

    public static void save(Context c, String key, String value) {
        get(c).edit().putString(key, value).apply();
    }

    public static String get(Context c, String key, String defaultValue) {
        return get(c).getString(key, defaultValue);
    }

    public static void save(Context c, String key, boolean value) {
        get(c).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context c, String key) {
        get(c).edit().remove(key).apply();
    }

    public static boolean get(Context c, String key, boolean defaultValue) {
        return get(c).getBoolean(key, defaultValue);
    }

    /**
     * Only the presence of the token key counts; a stored empty token still reads as signed in.
     */
    public static boolean isAuthed(Context c) {
        return contains(c, c.getString(R.string.pref_token));
    }

    /**
     * Returns an empty string when no token is stored.
     */
    public static String getToken(Context c) {
        return get(c, c.getString(R.string.pref_token), "");
    }

    public static void saveToken(Context c, String token) {
        save(c, c.getString(R.string.pref_token), token);
    }

    /**
     * Returns -1 when no user id is stored.
     */
    public static long getUserId(Context c) {
        return get(c, c.getString(R.string.pref_userId), -1L);
    }

    public static void saveUserId(Context c, long userId) {
        save(c, c.getString(R.string.pref_userId), userId);
    }

    /**
     * Returns false until savePremium stores a value.
     */
    public static boolean isPremium(Context c) {
        return get(c, c.getString(R.string.pref_premium_isPremium), false);
    }

    public static void savePremium(Context c, boolean isPremium) {
        save(c, c.getString(R.string.pref_premium_isPremium), isPremium);
    }

    /**
     * Each count goes under its own key. The getters below return -1 for a count never saved.
     */
    public static void saveMarketBalance(Context c, BalanceResponse balance) {
        save(c, c.getString(R.string.pref_market_balance_credits), balance.credits);
        save(c, c.getString(R.string.pref_market_balance_cards), balance.cards);
        save(c, c.getString(R.string.pref_market_balance_gold), balance.gold);
    }

    public static int getMarketBalanceCredits(Context c) {
        return get(c, c.getString(R.string.pref_market_balance_credits), -1);
    }

    public static int getMarketBalanceCards(Context c) {
        return get(c, c.getString(R.string.pref_market_balance_cards), -1);
    }

    public static int getMarketBalanceGold(Context c) {
        return get(c, c.getString(R.string.pref_market_balance_gold), -1);
    }

    /**
     * The callback is given main_container so that a failed call can tell offline from other
     * errors. All three outcomes run clearSession, so the user is signed out even when the server
     * is unreachable.
     */
    public static void logout(final Activity activity) {
        APIHelper.create(activity).authLogout().enqueue(new SuccessfulCallback<Void>(activity.findViewById(R.id.main_container)) {
            // Removes only the token, user id and device record; the premium flag, balance and
            // language filter stay. It also signs out of the Facebook login, then opens the login
            // screen.
            private void clearSession() {
                Prefs.remove(activity, activity.getString(R.string.pref_token));
                Prefs.remove(activity, activity.getString(R.string.pref_userId));
                Prefs.remove(activity, activity.getString(R.string.pref_device_device));
                LoginManager.getInstance().logOut();
                // A new task for the login screen, clearing the old one, keeps back navigation from
                // reaching signed-in screens.
                activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            }

            @Override
            protected void onSuccess(Void data) {
                clearSession();
            }

            @Override
            protected void onFailed(int messageId) {
                clearSession();
            }

            @Override
            protected void onConnectionFailed() {
                clearSession();
            }
        });
    }

    /**
     * False when signed out. Otherwise the stored device JSON is read back with Gson and compared
     * to the current device through BundleHelper.isEqual; a difference means an update is needed.
     */
    public static boolean needUpdateDevice(Context c, Device device) {
        return isAuthed(c) && !BundleHelper.isEqual(new Gson().fromJson(Prefs.get(c, c.getString(R.string.pref_device_device), ""), Device.class), device);
    }

    public static Set<String> getTasksFilterLanguages(Context c) {
        // A copy: the set getStringSet returns may be the stored instance, which must not be edited.
        Set<String> languages = new HashSet<>(get(c).getStringSet(c.getString(R.string.pref_tasks_filterLanguages), new HashSet<String>()));
        // With no saved languages, falls back to getLang. If no language is saved either, the set
        // holds a single null.
        if (languages.isEmpty()) {
            languages.add(getLang(c));
        }
        return languages;
    }

    /**
     * An empty set saved here reads back as the getLang fallback in getTasksFilterLanguages.
     */
    public static void saveTasksFilterLanguages(Context c, Set<String> languages) {
        get(c).edit().putStringSet(c.getString(R.string.pref_tasks_filterLanguages), languages).apply();
    }

    /**
     * Returns null when no language has been saved.
     */
    public static String getLang(Context baseContext) {
        return get(baseContext, baseContext.getString(R.string.pref_lang), null);
    }
}
