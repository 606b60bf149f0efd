/*
 * Holds one string resource ID constant; it cannot be instantiated, only read statically.
 */
package androidx.slidingpanelayout;

public final class R$string {
    private R$string() {
    }

    public static final int status_bar_notification_info_overflow = 2131755376;
}
