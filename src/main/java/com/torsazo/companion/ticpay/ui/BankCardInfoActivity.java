/*
 * Shows one watch bank card, looked up in BankCardManager by its aid, and lets the user activate
 * or delete it. onCreate resolves the card and gives the views the list row's transition names;
 * showCard fills in the card's details and sets which buttons appear. Activate either answers the
 * add flow or opens BankCardOperateActivity for a result. Delete is confirmed in a dialog and sent
 * as a message built by CallbackMessages on the handler. Its reply arrives in onMessage. Both a
 * successful activation and a deletion are announced by local broadcast so that the card list can
 * update.
 */
package com.torsazo.companion.ticpay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.List;

import speech.sdk.BankCard;
import speech.sdk.BankCardManager;
import speech.sdk.BankCardUtils;
import speech.sdk.CallbackMessages;
import speech.sdk.ConfirmDialog;
import speech.sdk.ToolBarActivity;
import speech.sdk.WeakHandler;

/**
 * One bank card of the watch (extra appAid): its bank, number and status. A card that is not
 * active yet can be activated (BankCardOperateActivity in activate mode); a card can be deleted
 * from the watch. Opened while the card is being added (extra downloading), "Activate" hands
 * RESULT_OK back so that the add flow goes on to the activation code. The transition names of
 * the card list's row come as extras image, shadow, text1 and text2.
 */
public class BankCardInfoActivity extends ToolBarActivity implements View.OnClickListener,
        WeakHandler.MessageListener {
    /**
     * Request code for the activation screen, so onActivityResult only reacts to that screen's
     * answer.
     */
    private static final int REQUEST_ACTIVATE = 1;

    /**
     * Passes the delete request's reply to onMessage, since this activity is its listener.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private BankCard card;
    /**
     * True inside the add flow: Activate then only returns RESULT_OK, and Delete is hidden.
     */
    private boolean downloading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card_info);
        Intent intent = getIntent();
        card = BankCardManager.getInstance().getCard(intent.getStringExtra("appAid"));
        downloading = intent.getBooleanExtra("downloading", false);
        // Each view gets the name the list row used, so the shared-element transition can pair
        // them up.
        ViewCompat.setTransitionName(findViewById(R.id.preview), intent.getStringExtra("image"));
        ViewCompat.setTransitionName(findViewById(R.id.shadow), intent.getStringExtra("shadow"));
        ViewCompat.setTransitionName(findViewById(R.id.status), intent.getStringExtra("text1"));
        ViewCompat.setTransitionName(findViewById(R.id.number), intent.getStringExtra("text2"));
        findViewById(R.id.activate).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        // With no card for the aid there is nothing to show, and showCard would dereference it, so
        // the screen closes instead.
        if (card == null) {
            finish();
            return;
        }
        showCard();
    }

    private void showCard() {
        ((TextView) findViewById(R.id.name)).setText(card.name != null ? card.name : card.providerName);
        ((TextView) findViewById(R.id.number)).setText(card.getDisplayNumber());
        ((TextView) findViewById(R.id.status)).setText(BankCardUtils.getStatusText(card.status));
        ((TextView) findViewById(R.id.call_center)).setText(card.callCenterNumber);
        // "01" is the status this screen treats as active, and it is the value a successful
        // activation writes back.
        boolean active = "01".equals(card.status);
        findViewById(R.id.activate).setVisibility(active ? View.GONE : View.VISIBLE);
        findViewById(R.id.delete).setVisibility(downloading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activate) {
            // In the add flow the activation happens later, so the button only reports back to the
            // caller.
            if (downloading) {
                setResult(RESULT_OK);
                finish();
            } else {
                Intent intent = new Intent(this, BankCardOperateActivity.class);
                intent.putExtra("operation", 1);
                intent.putExtra("appAid", card.aid);
                startActivityForResult(intent, REQUEST_ACTIVATE);
            }
        } else if (v.getId() == R.id.delete) {
            confirmDelete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACTIVATE && resultCode == RESULT_OK) {
            // The status is updated locally so that showCard hides Activate; the broadcast tells
            // other screens which card changed.
            card.status = "01";
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("action.ACTIVATE_BANK_CARD").putExtra("appAid", card.aid));
            showCard();
        }
    }

    private void confirmDelete() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage((CharSequence) getString(R.string.ticpay_delete_card_confirm));
        dialog.setButtons(getString(R.string.cancel), getString(R.string.ticpay_ok));
        dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                // onMessage checks for this same callback id and ignores replies to any other
                // request.
                Message msg = CallbackMessages.createMessage(1036, handler);
                Bundle b = new Bundle();
                b.putString("mpanId", card.mpanId);
                msg.setData(b);
                msg.sendToTarget();
            }
        });
        dialog.show();
    }

    @Override
    public void onMessage(Message msg) {
        Bundle bundle = (Bundle) msg.obj;
        // Replies that arrive after the screen has begun finishing, or that belong to another
        // callback, are dropped.
        if (isFinishing() || bundle.getInt("callback_id") != 1036) {
            return;
        }
        // what 0 means the deletion succeeded; what 1 shows the returned error code and
        // description in the status line.
        if (msg.what == 0) {
            List<BankCard> cards = BankCardManager.getInstance().getCards();
            // The card is removed from the manager's list, and the list is stored again before the
            // deletion is broadcast.
            cards.remove(card);
            BankCardManager.getInstance().setCards(cards);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("action.DELETE_BANK_CARD").putExtra("appAid", card.aid));
            finish();
        } else if (msg.what == 1) {
            ((TextView) findViewById(R.id.status)).setText(getString(R.string.ticpay_system_error,
                    bundle.getString("errorCode"), bundle.getString("errorDesc")));
        }
    }
}
