/*
 * Checks for other installed messaging apps and, if any exist, shows a dialog that cannot be
 * dismissed and that lists their names. Confirming the dialog opens either the system uninstall
 * prompt or the full app list, then closes this activity. With no such apps the activity finishes
 * without showing anything.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import speech.sdk.ConfirmDialog;

public class MmsCheckActivity extends Activity {
    private List<ApplicationInfo> mAppNameList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppNameList = TicwearUiUtils.getOtherMmsAppName(this);
        // A null or empty result means there is nothing to ask about, so the activity closes at
        // once.
        if(mAppNameList == null || mAppNameList.isEmpty()) {
            finish();
            return;
        }
        startMmsAppDeleteDialog();
    }

    private void startMmsAppDeleteDialog(){
        final Intent intent;
        // ACTION_DELETE targets a single package, so only a lone app gets a direct uninstall
        // prompt. Two or more apps send the user to the list of all applications instead.
        if (mAppNameList.size() == 1) {
            intent = new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + mAppNameList.get(0).packageName));
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        }
        StringBuilder outputBuilder = new StringBuilder();
        for (int i = 0; i < mAppNameList.size(); i++) {
            ApplicationInfo applicationInfo = mAppNameList.get(i);
            if (applicationInfo != null) {
                // Every label is followed by a comma, for example "A,B,". The message then drops
                // the final character, giving "A,B".
                outputBuilder.append(applicationInfo.loadLabel(getPackageManager()).toString());
                outputBuilder.append(",");
            }
        }

        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.tips_unintall_other_mms, outputBuilder.substring(0, outputBuilder.length() - 1)));
        dialog.setConfirmText(getString(R.string.confirm));
        // With back and outside touches disabled and onCancel empty, confirming is the only way to
        // leave the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmDeleteListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onSubmit() {
                startActivity(intent);
                dialog.dismiss();
                MmsCheckActivity.this.finish();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }
}
