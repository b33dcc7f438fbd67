package speech.sdk;

/**
 * The answer of a payment-card account sync with the watch: whether it was answered, and whether
 * the watch's cards are recorded under this phone's account.
 */
public class AccountSyncResult {
    private final boolean success;
    private final boolean upToDate;

    public AccountSyncResult(boolean success, boolean upToDate) {
        this.success = success;
        this.upToDate = upToDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    @Override
    public String toString() {
        return "AccountSyncResult{success=" + success + ", upToDate=" + upToDate + "}";
    }
}
