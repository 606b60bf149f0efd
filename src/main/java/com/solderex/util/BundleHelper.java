package com.solderex.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

import com.solderex.R;
import com.solderex.base.BaseEditActivity;
import com.solderex.rest.utils.Prefs;

import java.io.Serializable;

/**
 * Small static helpers: argument bundles, null-safe comparison, lenient number parsing,
 * connectivity checks and a few shared dialogs and intents.
 */
public final class BundleHelper {

  /**
   * One-entry Bundle whose put method follows the value's type: String, Long and Integer go in as
   * such (read back with getString, getLong, getInt), anything else as a Serializable.
   */
  public static Bundle bundleOf(String key, Object value) {
    Bundle bundle = new Bundle();
    if (value instanceof String) {
      bundle.putString(key, (String) value);
    } else if (value instanceof Long) {
      bundle.putLong(key, (Long) value);
    } else if (value instanceof Integer) {
      bundle.putInt(key, (Integer) value);
    } else {
      bundle.putSerializable(key, (Serializable) value);
    }
    return bundle;
  }

  /**
   * Null-safe equals: two nulls are equal, a null and a non-null are not.
   */
  public static boolean isEqual(Object first, Object second) {
    return first == null ? second == null : first.equals(second);
  }

  /**
   * 0 for a null or malformed value.
   */
  public static long parseLong(String value) {
    return toLong(value, 0);
  }

  /**
   * -1 for a null or malformed value, the "no id" mark.
   */
  public static long asLong(String value) {
    return toLong(value, -1);
  }

  private static long toLong(String value, long defaultValue) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * 0 for a null or malformed value.
   */
  public static int parseInt(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static boolean isOnline(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Whether a public task may be completed now: that goes through the server, so it needs a
   * connection.
   */
  public static boolean isAllowed(Context context) {
    return isOnline(context);
  }

  /**
   * The progress panel's requests need the account, so gamification is on while signed in.
   */
  public static boolean isGamificationEnabled(Context context) {
    return Prefs.isAuthed(context);
  }

  public static boolean isValidEmail(String email) {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  public static boolean isNotEmpty(String value) {
    return !TextUtils.isEmpty(value);
  }

  /**
   * Runs the task on the shared thread pool, so it does not wait behind other tasks.
   */
  public static void executeTask(AsyncTask<Void, ?, ?> task, Void... params) {
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
  }

  /**
   * Opens the system share chooser with the text; type names what is shared (e.g. "task") and is
   * not used here.
   */
  public static void shareEntity(Context context, String text, String type) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    context.startActivity(Intent.createChooser(intent, null));
  }

  /**
   * Asks to confirm the delete with the message; on confirm the activity deletes its entity. type
   * names what is deleted (e.g. "task") and is not used here.
   */
  public static void showDeleteDialog(final BaseEditActivity activity, String message, String type) {
    new AlertDialog.Builder(activity)
        .setMessage(message)
        .setNegativeButton(R.string.action_cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.deleteTask();
          }
        })
        .show();
  }
}
