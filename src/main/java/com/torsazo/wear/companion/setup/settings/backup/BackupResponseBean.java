package com.torsazo.wear.companion.setup.settings.backup;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * The account's settings backup: result.setting.setting is the SettingsInfo JSON that was
 * uploaded, or the result is empty when none was.
 */
public class BackupResponseBean extends ResponseBean {
    public Result result;

    public static class Result {
        public Setting setting;
    }

    public static class Setting {
        public String setting;
    }
}
