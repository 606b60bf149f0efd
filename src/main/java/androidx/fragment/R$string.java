package androidx.fragment;

public final class R$string {
    private R$string() {
    }

    /**
     * Holds the same id as the other R$string classes shown.
     */
    public static final int status_bar_notification_info_overflow = 2131755376;
}
