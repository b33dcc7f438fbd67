package com.torsazo.companion.lpa;

/**
 * The eSIM screen of the Jupiter watch, opened from the debug screen's dial test.
 */
public class JupiterEsimActivity extends SimOpenBaseActivity {
}
