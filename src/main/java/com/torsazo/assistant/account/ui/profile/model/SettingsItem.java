package com.torsazo.assistant.account.ui.profile.model;

import android.view.View;

/** A row of the profile screens: its title, the value shown beside it and what a tap does. */
public class SettingsItem {
    public String title;
    public String desc;
    public View.OnClickListener onClick;
}
