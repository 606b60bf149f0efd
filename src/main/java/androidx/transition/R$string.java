/*
 * Exposes the same string resource ID as the other packages, so they share one resource.
 */
package androidx.transition;

public final class R$string {
    private R$string() {
    }

    public static final int status_bar_notification_info_overflow = 2131755376;
}
