package speech.sdk;

public class AccountSyncPrefs {
}
