/*
 * Snapshot of the current device. The constructor fills the name, language, UTC offset and push
 * token from Build, preferences and helpers, and leaves gameToken null for callers to set.
 * platform is fixed for every instance. equals compares all six fields with isEqual, so two
 * snapshots match only when every value agrees.
 */
package com.solderex.entities;

import android.content.Context;
import android.os.Build;

import com.solderex.util.DateHelper;
import com.solderex.util.FirebaseHelper;
import com.solderex.rest.utils.Prefs;

import static com.solderex.util.BundleHelper.isEqual;

public class Device {

    final public String platform = "Android";
    public String name;
    public String language;
    public String timezone;
    public String fcmToken;
    public String gameToken;

    public Device(Context context) {
        name = getDeviceName();
        language = Prefs.getLang(context);
        timezone = DateHelper.getUtcOffset();
        fcmToken = FirebaseHelper.getFirebaseToken();
    }

    /**
     * Avoids repeating the maker in the name. For example, maker "Acme" with model "Acme X1" gives
     * "Acme X1", and model "X1" also gives "Acme X1". The startsWith check is case-sensitive.
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device
                && isEqual(name, ((Device) o).name)
                && isEqual(language, ((Device) o).language)
                && isEqual(timezone, ((Device) o).timezone)
                && isEqual(fcmToken, ((Device) o).fcmToken)
                && isEqual(gameToken, ((Device) o).gameToken)
                && isEqual(platform, ((Device) o).platform);
    }
}
