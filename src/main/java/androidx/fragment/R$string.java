/*
 * Exposes one string resource ID, matching the value used by the other packages' classes.
 */
package androidx.fragment;

public final class R$string {
    private R$string() {
    }

    public static final int status_bar_notification_info_overflow = 2131755376;
}
