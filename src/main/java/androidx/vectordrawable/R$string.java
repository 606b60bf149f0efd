/*
 * Exposes one string resource ID constant for lookup; the class itself is never instantiated.
 */
package androidx.vectordrawable;

public final class R$string {
    private R$string() {
    }

    public static final int status_bar_notification_info_overflow = 2131755376;
}
