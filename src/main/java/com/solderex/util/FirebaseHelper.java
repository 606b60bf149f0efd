/*
 * Returns the Firebase instance ID token, which is null until one exists.
 */
package com.solderex.util;

import com.google.firebase.iid.FirebaseInstanceId;

public final class FirebaseHelper {
  public static String getFirebaseToken() {
    return FirebaseInstanceId.getInstance().getToken();
  }
}
