/*
 * Payment centre with two tabs, of which only the bank-card tab has content: one BankCardFragment
 * in payment_content. It is added the first time that tab is selected and is only shown or hidden
 * after that. onCreate and onNewIntent both pass the tab extra to selectTab, so a new start on an
 * existing instance also switches tabs. Any tab value other than TAB_BUS_CARD counts as the
 * bank-card tab.
 */
package com.torsazo.companion.ticpay.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.torsazo.companion.R;

import speech.sdk.BankCardFragment;
import speech.sdk.BaseActivity;

/**
 * The payment centre: a bank-card tab (0), which shows the watch's bank cards (BankCardFragment),
 * and a transit-card tab (1). start opens it on the given tab; the payment action of the launcher
 * and BankCardOperateActivity open it on the first.
 */
public class PaymentCenterActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_TAB = "tab";
    public static final int TAB_BANK_CARD = 0;
    public static final int TAB_BUS_CARD = 1;

    private View mBankTab;
    private View mBusTab;

    public static void start(Context context, int tab) {
        Intent intent = new Intent(context, PaymentCenterActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        // A Context that is not an Activity, such as a service or receiver, can only start an
        // activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_center);
        mBankTab = findViewById(R.id.tab_bank_card);
        mBusTab = findViewById(R.id.tab_bus_card);
        mBankTab.setOnClickListener(this);
        mBusTab.setOnClickListener(this);
        selectTab(getIntent().getIntExtra(EXTRA_TAB, TAB_BANK_CARD));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTab(intent.getIntExtra(EXTRA_TAB, TAB_BANK_CARD));
    }

    @Override
    public void onClick(View v) {
        // A click on any view other than the bus tab selects the bank-card tab.
        selectTab(v == mBusTab ? TAB_BUS_CARD : TAB_BANK_CARD);
    }

    private void selectTab(int tab) {
        mBankTab.setSelected(tab != TAB_BUS_CARD);
        mBusTab.setSelected(tab == TAB_BUS_CARD);
        // The container only ever holds the bank-card list, so any fragment found here is that
        // list.
        Fragment bankCards = getSupportFragmentManager().findFragmentById(R.id.payment_content);
        // On the bus tab with no fragment yet, nothing is added and the container stays empty. For
        // example, start(context, 1) followed by a click on the bank tab adds the fragment at that
        // point.
        if (bankCards == null && tab != TAB_BUS_CARD) {
            // commitNow makes the fragment findable at once, so selecting the tab again cannot add
            // a second copy.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.payment_content, new BankCardFragment()).commitNow();
        } else if (bankCards != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            (tab != TAB_BUS_CARD ? transaction.show(bankCards) : transaction.hide(bankCards)).commitNow();
        }
    }
}
