/*
 * Shows which banks and card types can be added, after checking that the watch has a keyguard.
 * Without one, it shows a keyguard prompt whose buttons send messages through MessageProxyClient,
 * and a local action.KEYGUARD_CHANGED broadcast loads the list once BankCardManager reports a
 * keyguard. The list comes from a CallbackMessages 1037 request on the handler. onMessage merges
 * the returned card types into one row per normalized bank name, and BankSupportAdapter shows
 * these rows below a header. Next opens BankCardOperateActivity in its default add mode, but only
 * once the agreement box is checked.
 */
package com.torsazo.companion.ticpay.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.wear.msgproxy.MessageProxyClient;
import com.unionpay.tsmservice.ble.data.CardTypeListItem;
import com.unionpay.tsmservice.ble.result.GetSupportedCardTypeListResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import speech.sdk.Analytics2;
import speech.sdk.BankCardManager;
import speech.sdk.BankCardUtils;
import speech.sdk.CallbackMessages;
import speech.sdk.DividerItemDecoration2;
import speech.sdk.Logger;
import speech.sdk.ToolBarActivity;
import speech.sdk.WeakHandler;

public class BankSupportListActivity extends ToolBarActivity implements View.OnClickListener,
        WeakHandler.MessageListener {
    private CheckBox agreementCheckBox;
    private BankSupportAdapter adapter;

    private TextView title;

    /**
     * Backs the adapter; list position p (p > 0) maps to index p - 1, because position 0 is the
     * header.
     */
    private final List<BankSupportItem> bankItems = new ArrayList<>();
    private WeakHandler handler = new WeakHandler(this);

    /**
     * Registered in onCreate and removed in onDestroy. A change that leaves no keyguard does
     * nothing here, so the current screen stays as it is.
     */
    private BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.info("BankSupportList", "onReceive action = " + action);
            if ("action.KEYGUARD_CHANGED".equals(action)) {
                if (BankCardManager.getInstance().hasKeyguard()) {
                    showSupportList();
                }
            }
        }
    };

    @Override
    public void onMessage(Message msg) {
        // The spinner hides for every message, including errors and unrelated callback ids.
        findViewById(R.id.progress).setVisibility(View.GONE);
        switch (msg.what) {
            case 0:
                handleCardTypeList((Bundle) msg.obj);
                break;
            case 1:
                handleRequestError((Bundle) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_support_list);

        hideToolBar();
        title = (TextView) findViewById(R.id.title);

        agreementCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement);

        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.set_keyguard).setOnClickListener(this);
        findViewById(R.id.check_keyguard).setOnClickListener(this);
        findViewById(R.id.user_agreement).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider);
        recyclerView.addItemDecoration(new DividerItemDecoration2(0, Color.LTGRAY, dividerHeight, 0));
        recyclerView.setHasFixedSize(true);
        adapter = new BankSupportAdapter();
        recyclerView.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.KEYGUARD_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(keyguardReceiver, filter);

        // Without a keyguard nothing is requested; the list is loaded only after one exists.
        if (!BankCardManager.getInstance().hasKeyguard()) {
            showKeyguardRequired();
        } else {
            showSupportList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keyguardReceiver);
    }

    /**
     * Used both for an empty list and for any request error, replacing the content area.
     */
    private void showEmptyState() {
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
    }

    private void showKeyguardRequired() {
        findViewById(R.id.layout_support_list).setVisibility(View.GONE);
        findViewById(R.id.layout_keyguard).setVisibility(View.VISIBLE);
        title.setText(R.string.ticpay_set_watch_keyguard_title);

        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_page_need_password_add", null);
    }

    private void showSupportList() {
        // Content stays hidden while loading; only a successful 1037 result in handleCardTypeList
        // shows it again.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        title.setText(R.string.ticpay_support_bank_list);
        requestSupportedCardTypes();

        Analytics2.getInstance().trackEvent(BankCardManager.getInstance().getAnalyticsId(),
                "ticpay_bank_page_support_list", null);
    }

    /**
     * 获取当前手机所支持的卡片类型
     */
    private void requestSupportedCardTypes() {
        CallbackMessages.createMessage(1037, handler).sendToTarget();
    }

    private void handleCardTypeList(Bundle resultBundle) {
        int callbackId = resultBundle.getInt("callback_id");
        // Other callback ids are ignored, which leaves the content hidden with the spinner already
        // gone.
        if (callbackId == 1037) {
            GetSupportedCardTypeListResult result = (GetSupportedCardTypeListResult) resultBundle.get("result");
            CardTypeListItem[] appList = null;
            if (result != null) {
                appList = result.getAppList();
            }

            // Rows are cleared before the empty check, so a reload that returns nothing leaves no
            // stale rows behind the empty state.
            bankItems.clear();
            HashMap<String, BankSupportItem> hashMap = new HashMap<>();
            if (appList == null || appList.length <= 0) {
                showEmptyState();
                return;
            }

            for (CardTypeListItem item : appList) {
                String bankName = BankCardUtils.normalizeBankName(item.getBankName());
                BankSupportItem bankSupportItem;
                String cardType = item.getCardType();
                // Entries are merged by normalized name: two entries for the same bank with types
                // "01" and "02" give one row with both flags set.
                if (hashMap.containsKey(bankName)) {
                    bankSupportItem = hashMap.get(bankName);
                } else {
                    bankSupportItem = new BankSupportItem();
                    bankSupportItem.bankName = bankName;
                }

                // 贷记卡, 信用卡
                if ("02".equals(cardType)) {
                    bankSupportItem.creditCard = true;
                }

                // 借记卡, 储蓄卡
                if ("01".equals(cardType)) {
                    bankSupportItem.debitCard = true;
                }

                hashMap.put(bankName, bankSupportItem);
            }

            // HashMap iteration order is not defined, so the row order need not follow the order
            // of the returned list.
            bankItems.addAll(hashMap.values());
            adapter.notifyDataSetChanged();
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            // Reveals the list and hides the keyguard prompt; this is also how the screen leaves
            // the prompt once a keyguard is reported.
            findViewById(R.id.layout_support_list).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_keyguard).setVisibility(View.GONE);
        }
    }

    private void handleRequestError(Bundle resultBundle) {
        String errorCode = resultBundle.getString("errorCode");
        String errorDesc = resultBundle.getString("errorDesc");
        int callbackId = resultBundle.getInt("callback_id");
        Logger.info("BankSupportList", "errorCode: " + errorCode
                + ", errorDesc: " + errorDesc + ", callbackId: " + callbackId);
        showEmptyState();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.next) {
            // The agreement must be accepted before the add flow can start.
            if (agreementCheckBox.isChecked()) {
                startCardAdd();
            } else {
                Toast.makeText(this, R.string.ticpay_user_agreement_tips, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.close) {
            finish();
        } else if (id == R.id.set_keyguard) {
            // Sends a one-byte payload to the watch; nothing on this screen changes here, and the
            // list appears only when keyguardReceiver sees a keyguard.
            MessageProxyClient.getInstance().sendMessage("/ticpay/open_keyguard_setting", new byte[]{1});

            Analytics2.getInstance().trackClick(BankCardManager.getInstance().getAnalyticsId(),
                    "ticpay_bank_set_password_add", null);
        } else if (id == R.id.check_keyguard) {
            MessageProxyClient.getInstance().sendMessage("/ticpay/has_keyguard", new byte[]{1});
        } else if (id == R.id.user_agreement) {
            openUserAgreement();
        }
    }

    private void openUserAgreement() {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("url", "https://help.example/page/pay-user-agreement.html?city=bank");
        intent.putExtra("can_goback", true);
        intent.putExtra("key_title", getString(R.string.legal_notices));
        startActivity(intent);
    }

    private void startCardAdd() {
        // No extras are passed, so BankCardOperateActivity starts in add mode.
        startActivity(new Intent(this, BankCardOperateActivity.class));
    }

    /**
     * One row per bank; each flag is set by any matching card type among that bank's entries.
     */
    private static class BankSupportItem {
        String bankName;
        boolean creditCard;
        boolean debitCard;
    }

    class BankSupportAdapter extends RecyclerView.Adapter<BankSupportViewHolder> {
        @Override
        public BankSupportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = R.layout.row_bank_support_item;
            // View type 0 is the single header at position 0, and every other position uses the
            // item row.
            if (viewType == 0) {
                layout = R.layout.row_bank_support_header;
            }
            View view = LayoutInflater.from(getApplicationContext())
                    .inflate(layout, parent, false);
            return new BankSupportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BankSupportViewHolder holder, int position) {
            // Header rows hold no data and are left unbound.
            int type = getItemViewType(position);
            if (type == 1) {
                BankSupportItem data = bankItems.get(position - 1);
                holder.name.setText(data.bankName);
                if (data.creditCard) {
                    holder.creditIcon.setImageResource(R.drawable.ic_banklist_right);
                } else {
                    // Clearing the icon matters because holders are recycled; without it, a row
                    // could keep the tick from a bank shown earlier.
                    holder.creditIcon.setImageBitmap(null);
                }

                if (data.debitCard) {
                    holder.debitIcon.setImageResource(R.drawable.ic_banklist_right);
                } else {
                    holder.debitIcon.setImageBitmap(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra slot is the header, so an empty list still reports one item.
            return bankItems.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    }

    static class BankSupportViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView creditIcon;
        ImageView debitIcon;

        public BankSupportViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            creditIcon = (ImageView) itemView.findViewById(R.id.is_credit_card);
            debitIcon = (ImageView) itemView.findViewById(R.id.is_debit_card);
        }
    }
}
