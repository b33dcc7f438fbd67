package com.torsazo.companion.ticpay.ui;

import speech.sdk.ToolBarActivity;

/**
 * The transit-card card-issue screen, named in PageNameRegistry for its page name. The transit-card
 * chain it belongs to stays out of the build (see README), and nothing starts this screen.
 */
public class BusCardOperateActivity extends ToolBarActivity {
}
