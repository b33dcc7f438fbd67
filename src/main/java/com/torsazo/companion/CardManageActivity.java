/*
 * Shows the quick cards that a connected watch peer has published as wearable data items, split
 * into a shown section and a hidden section, and lets the user reorder, hide, re-show and
 * configure them. On start, when the transmission client is connected, a CardItemLoadTask reads
 * the data items off the main thread and keeps those whose URI authority matches the peer id. It
 * builds header and card rows from them and hands them back through the Callback, which fills
 * CardItemAdapter. The adapter writes each order or status change back with
 * QuickCardDataItemUtil.modifyDataItem, and it sends onebox count changes as messages. A mirror
 * card triggers an HTTP query whose result is kept in mIsMirrorBinded and shown in that card's
 * tip.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.setting.CompanionSetting;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.quickcard.QuickCardDataItemUtil;
import com.torsazo.wear.quickcard.QuickCardInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import speech.sdk.AccountPrefs;
import speech.sdk.AcceptLanguageJsonRequest;
import speech.sdk.BaseActivity;
import speech.sdk.ConfirmDialog;
import speech.sdk.DataEvent2;
import speech.sdk.DataItemBuffer;
import speech.sdk.DragAdapter;
import speech.sdk.DragItemCallback;
import speech.sdk.DragViewHolder;
import speech.sdk.Logger2;
import speech.sdk.Node2;
import speech.sdk.NodeApi;
import speech.sdk.OnStartDragListener;
import speech.sdk.WearableApi;
import speech.sdk.AppChecker;

/**
 * Activity that hosts the card list. It is also the drag-start listener that the adapter calls
 * when an order handle is pressed, and it forwards that call to its ItemTouchHelper.
 */
public class CardManageActivity extends BaseActivity implements OnStartDragListener {
    private static final String TAG = "CardManagerActivity";
    /**
     * Base of the mirror status query; the session id is appended to it as the token value.
     */
    private static final String TAGER_URL = "https://api.example/api/devices/0?wwid_token=";

    public static final int ONEBOX_DEFAULT_COUNT = 2;

    private View mEmptyView;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private CardItemAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private CardItemLoadTask mItemLoadTask;
    /**
     * Peer node id whose data items are listed. It is null until a load resolves it, and it is
     * then kept so that later loads and every modifyDataItem call target the same node.
     */
    private String mPeerId;
    /**
     * Last mirror binding result. It starts false, so a mirror card reads as not bound until a
     * query answers with status 200.
     */
    private boolean mIsMirrorBinded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_manage);
        initUi();
    }

    /**
     * Wires the adapter both to the RecyclerView and to an ItemTouchHelper built from a
     * DragItemCallback around the same adapter, so drag gestures on the list reach the adapter's
     * onItemMove.
     */
    private void initUi() {
        setTitle(R.string.title_quick_card);
        mEmptyView = findViewById(R.id.view_disconnected);
        ((TextView) findViewById(R.id.text_disconnected_second)).setText(R.string.card_empty_message);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);

        mAdapter = new CardItemAdapter(this);

        DragItemCallback itemTouchHelperCallback = new DragItemCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Toggles between the empty view and the list; after any call exactly one of the two is
     * visible.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Receives load results and mirror status from CardItemLoadTask; it is the task's only link
     * back to the activity.
     */
    private Callback mItemLoadCallback = new Callback() {

        @Override
        public void onCardItemsLoaded(List<QuickCardItem> card, String peerId) {
            // The spinner is hidden on every result, including an empty one.
            mProgressBar.setVisibility(View.GONE);
            // Null or empty means no shown or hidden cards were found for the peer, which includes
            // the case where no peer id could be resolved. A sync message with an empty payload is
            // then sent, and the list is left as it was.
            if (card == null || card.size() == 0) {
                TransmitionClient.getInstance().sendMessage(
                        "/companion/sync_glance_info",
                        "");
                return;
            }

            // Stored before setData so that the adapter's modifyDataItem calls use the peer the
            // cards came from.
            mPeerId = peerId;
            mAdapter.setData(card);
        }

        @Override
        public void onMirrorStatusAquired(boolean status) {
            // This is called from Volley's response parsing, off the main thread, so the redraw is
            // posted to the UI thread. It runs only when the status actually changes.
            if (mIsMirrorBinded != status) {
                mIsMirrorBinded = status;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * Called by the adapter on ACTION_DOWN on a row's order button, so the drag starts from that
     * handle.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Contract between the background loader and the activity. onCardItemsLoaded arrives on the
     * main thread via onPostExecute, while onMirrorStatusAquired arrives on the thread that parses
     * the network response.
     */
    interface Callback {
        public void onCardItemsLoaded(List<QuickCardItem> card, String peerId);

        public void onMirrorStatusAquired(boolean status);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Detaches the adapter and the item animator from the list before dropping the references, so
     * the view hierarchy no longer points at the adapter or its holders.
     */
    @Override
    public void onDestroy() {
        if (mRecyclerView != null) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        if (mWrappedAdapter != null) {
            mWrappedAdapter = null;
        }

        mLayoutManager = null;
        super.onDestroy();
    }

    /**
     * Starts a load each time the activity becomes visible while connected. When disconnected,
     * only the empty view is shown and nothing is loaded.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (TransmitionClient.getInstance().isConnected()) {
            showEmptyView(false);
            mProgressBar.setVisibility(View.VISIBLE);
            // onStop always nulls the task, so a new one is built here on each start. An AsyncTask
            // can execute only once, and a second execute on the same instance throws.
            if (mItemLoadTask == null) {
                // The current mPeerId is passed in so that a previously resolved peer skips the
                // connected-node lookup.
                mItemLoadTask = new CardItemLoadTask(getApplicationContext(),
                        TorsazoClient.getInstance(),
                        mItemLoadCallback,
                        mPeerId);
            }

            mItemLoadTask.execute();
        } else {
            showEmptyView(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling makes onPostExecute and the mirror response parsing skip the callback, so a
        // load that finishes after the activity stops changes nothing.
        if (mItemLoadTask != null) {
            mItemLoadTask.cancel(true);
            mItemLoadTask = null;
        }
    }

    /**
     * One row of the list: either a section header, whose QuickCardInfo carries only the section
     * title, or a card. mId is the stable adapter id assigned in toItems, and it stays with the
     * row when the row moves.
     */
    public static class QuickCardItem {
        /**
         * These values double as RecyclerView view types; the adapter also tests for headers with
         * the literal 0.
         */
        static final int ITEM_VIEW_TYPE_SECTION_HEADER = 0;
        static final int ITEM_VIEW_TYPE_SECTION_ITEM = 1;
        int mItemType;
        long mId;
        QuickCardInfo mInfo;

        public boolean isSectionHeader() {
            return mItemType == ITEM_VIEW_TYPE_SECTION_HEADER;
        }
    }

    /**
     * Static nested loader. Everything it needs comes in through the constructor, and results go
     * back only through the Callback.
     */
    public static class CardItemLoadTask extends AsyncTask<Void, Void, List<QuickCardItem>> {
        private TorsazoApiClient mClient;
        private Context mContext;
        private Callback mCallback;
        private String mPeerId;

        public CardItemLoadTask(Context context, TorsazoApiClient client, Callback callback,
                String peerId) {
            mContext = context;
            mClient = client;
            mCallback = callback;
            mPeerId = peerId;
        }

        /**
         * Queues an asynchronous GET on the application's Volley queue with the session id
         * appended. It returns at once, so the answer can arrive after doInBackground has
         * finished.
         */
        private void queryMirrorStatus() {
            String url = TAGER_URL
                    + AccountPrefs.getInstance(mContext).getSessionId();
            AcceptLanguageJsonRequest jsonRequest = new AcceptLanguageJsonRequest(Request.Method.GET, url, null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Logger2.log(
                                    TAG,
                                    "ticmirror query response: " + response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                public Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    // Volley calls this on its own worker thread. Code 200 counts as bound and any
                    // other code that reaches here counts as not bound; nothing is reported once
                    // the task is cancelled.
                    if (!isCancelled() && mCallback != null) {
                        boolean status = response.statusCode == HttpURLConnection.HTTP_OK;
                        mCallback.onMirrorStatusAquired(status);
                    }
                    // Parsing then continues as normal, so the response listener still logs the
                    // body.
                    return super.parseNetworkResponse(response);
                }
            };

            CompanionApplication.getInstance().appRequestQueue.add(jsonRequest);
        }

        @Override
        protected List<QuickCardItem> doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }

            // The buffer is released on both exits: in the failure branch and after the loop.
            DataItemBuffer dataItems = WearableApi.NODE_API.getDataItems(mClient)
                    .await();
            if (!dataItems.getStatus().isSuccess()) {
                dataItems.release();
                return null;
            }

            // Only the first connected node is taken. If none is connected or the lookup fails,
            // mPeerId stays null, so no data item matches below and the result is null.
            if (mPeerId == null) {
                NodeApi.GetConnectedNodesResult result =
                        WearableApi.CHANNEL_API.getConnectedNodes(TorsazoClient.getInstance()).await();
                if (result.getStatus().isSuccess() && result.getNodes().size() > 0) {
                    mPeerId = result.getNodes().get(0).getId();
                }
            }

            List<QuickCardInfo> infos = new ArrayList<QuickCardInfo>();
            List<QuickCardInfo> disableInfos = new ArrayList<QuickCardInfo>();
            for (DataEvent2 dataItem : dataItems) {
                if (dataItem == null) {
                    continue;
                }

                // Only items whose URI authority equals the peer id become cards in this list.
                boolean fromPhone = dataItem.getUri().getAuthority().equals(mPeerId);
                if (fromPhone) {
                    QuickCardInfo quickCard = QuickCardDataItemUtil
                            .createQuickCardFromDataItem(mClient, dataItem);
                    if (quickCard != null) {
                        // Status 1 sends a card to the hidden section; every other status, 0 and 2
                        // included, goes to the shown section.
                        if (quickCard.mStatus == 1) {
                            disableInfos.add(quickCard);
                        } else {
                            infos.add(quickCard);
                        }

                        // Each mirror card that is found starts its own status query.
                        if ("_Mirror".equals(quickCard.mClass)) {
                            queryMirrorStatus();
                        }
                    }
                }
            }

            dataItems.release();
            return toItems(infos, disableInfos);
        }

        @Override
        protected void onPostExecute(List<QuickCardItem> items) {
            if (!isCancelled() && mCallback != null) {
                mCallback.onCardItemsLoaded(items, mPeerId);
            }
        }

        /**
         * Builds the flat row list in this order: header, shown cards, hidden header, hidden
         * cards, with ids numbered consecutively from 0. For three shown and two hidden cards the
         * ids are header 0, cards 1 to 3, hidden header 4, and cards 5 and 6, so ids are unique
         * within one load.
         */
        private List<QuickCardItem> toItems(List<QuickCardInfo> asc,
                List<QuickCardInfo> disable) {
            // Returns null rather than an empty list, which makes the callback send the sync
            // message.
            if (asc.isEmpty() && disable.isEmpty()) {
                return null;
            }

            List<QuickCardItem> ret = new ArrayList<QuickCardItem>();
            QuickCardItem header = new QuickCardItem();
            header.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER;
            // Header rows reuse QuickCardInfo, built from empty strings, the section title and two
            // zeros.
            header.mInfo = new QuickCardInfo("", "", mContext.getResources().getString(R.string.card_shown), 0, 0);

            QuickCardItem offHeader = new QuickCardItem();
            offHeader.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER;
            offHeader.mInfo = new QuickCardInfo("", "", mContext.getResources().getString(R.string.card_hiddel), 0, 0);

            header.mId = 0;

            ret.add(header);

            // Cards are sorted in place, in reverse of QuickCardInfo's natural ordering, before
            // ids are assigned.
            Collections.sort(asc, Collections.reverseOrder());
            for (int i = 0; i < asc.size(); ++i) {
                QuickCardItem item = new QuickCardItem();
                item.mId = i + 1;
                item.mInfo = asc.get(i);
                item.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_ITEM;
                ret.add(item);
                if (Logger2.isDebug()) {
                    Log.d(TAG, item.mInfo.toString());
                }
            }

            // The hidden header always follows the last shown card, even when the hidden section
            // is empty, so the adapter can always find it.
            offHeader.mId = asc.size() + 1;
            ret.add(offHeader);
            Collections.sort(disable, Collections.reverseOrder());
            for (int i = 0; i < disable.size(); ++i) {
                QuickCardItem item = new QuickCardItem();
                // Hidden card ids continue on from the hidden header's id.
                item.mId = offHeader.mId + i + 1;
                item.mInfo = disable.get(i);
                item.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_ITEM;
                ret.add(item);
                if (Logger2.isDebug()) {
                    Log.d(TAG, item.mInfo.toString());
                }
            }
            return ret;
        }
    }

    /**
     * Used for both the header and the card layout; for header rows, binding touches only
     * mTitleTv.
     */
    static class CardViewHolder extends DragViewHolder {
        View mContainer;
        TextView mTitleTv;
        ImageButton mActionBt;
        ImageButton mSettingBt;
        ImageButton mOrderBt;
        TextView mTipsTv;
        ImageView mHelpBt;

        public CardViewHolder(View itemView) {
            super(itemView);
            mContainer = itemView;
            mTitleTv = (TextView) itemView.findViewById(R.id.title);
            mActionBt = (ImageButton) itemView.findViewById(R.id.action);
            mSettingBt = (ImageButton) itemView.findViewById(R.id.setting);
            mOrderBt = (ImageButton) itemView.findViewById(R.id.order);
            mTipsTv = (TextView) itemView.findViewById(R.id.tips);
            mHelpBt = (ImageView) itemView.findViewById(R.id.help);
        }
    }

    /**
     * Inner class, so it can reach the activity's mPeerId, mIsMirrorBinded and resources. It owns
     * mData, the row list from toItems, keeps it in section order when cards are hidden, shown or
     * dragged, and writes each changed QuickCardInfo back to the peer.
     */
    public class CardItemAdapter extends DragAdapter {

        private final List<QuickCardItem> mData = new ArrayList<QuickCardItem>();
        private final TorsazoApiClient mApiClient;
        private final OnStartDragListener mDragStartListener;
        /**
         * Bounds reported through getStart and getEnd; setData and setDragRange recompute them
         * whenever rows change.
         */
        private int mStart;
        private int mEnd;
        private int mVailableNumber;

        public CardItemAdapter(OnStartDragListener moveListener) {
            // Stable ids come from QuickCardItem.mId, so rows keep their identity through
            // notifyDataSetChanged after a move between sections.
            setHasStableIds(true);
            mApiClient = TorsazoClient.getInstance();
            mDragStartListener = moveListener;
        }

        /**
         * Replaces the rows and recomputes the range. mStart ends as the highest index whose
         * status is 2, or 0 if there is none, because the mStart <= i test holds on every step.
         * mEnd ends as the highest non-header index whose card can change order and is not hidden,
         * or the last index if there is none. For [header, A(2), B(0), hidden header, C(1)] with A
         * and B orderable, mStart is 1 and mEnd is 2.
         */
        public void setData(List<QuickCardItem> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            notifyDataSetChanged();
            mVailableNumber = 0;
            mStart = 0;
            mEnd = getItemCount() - 1;
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).mInfo.mStatus == 2) {
                    mVailableNumber++;
                }

                if (mData.get(i).mInfo.mStatus == 2
                        && mStart <= i) {
                    mStart = i;
                }
                if (mData.get(i).mInfo.canChangeOrder() && mData.get(i).mInfo.mStatus != 1 && mData.get(i).mItemType != 0) {
                    mEnd = i;
                }
            }
        }

        @Override
        public void setDragRange() {
            mStart = 0;
            mEnd = getItemCount() - 1;
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).mInfo.mStatus == 2
                        && mStart <= i) {
                    mStart = i;
                }

                if (mData.get(i).mInfo.canChangeOrder() && mData.get(i).mInfo.mStatus != 1 && mData.get(i).mItemType != 0) {
                    mEnd = i;
                }
            }
        }

        @Override
        public int getEnd() {
            return mEnd;
        }

        @Override
        public int getStart() {
            return mStart;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(
                            viewType == QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER ? R.layout.list_header_quickcard
                                    : R.layout.list_item_quickcard,
                            parent,
                            false);

            CardViewHolder vh = new CardViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(final DragViewHolder holder,
                final int position) {
            Logger2.log(TAG, "onBindViewHolder");
            final CardViewHolder cardHolder = (CardViewHolder) holder;
            final QuickCardItem item = mData.get(position);
            cardHolder.mTitleTv.setText(item.mInfo.mDisplayName);
            if (!item.isSectionHeader()) {
                // should show Notification button?
                if ("_Music".equals(item.mInfo.mClass)
                        && !AppChecker.isInForeground(CardManageActivity.this)) {
                    // The help entry is shown for music cards only while AppChecker.isInForeground
                    // reports false for this activity.
                    cardHolder.mHelpBt.setVisibility(View.VISIBLE);
                    cardHolder.mHelpBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CardManageActivity.this, NotificationHelpActivity.class);
                            intent.putExtra("pos",
                                    3);
                            startActivity(intent);
                        }
                    });
                } else {
                    cardHolder.mHelpBt.setVisibility(View.GONE);
                }

                // if onebox?
                if ("_Onebox".equals(item.mInfo.mClass)) {
                    // Onebox cards show their current count in the tip and get a settings button;
                    // other cards hide both. This hiding must come before the mirror check below,
                    // which turns the tip back on for mirror cards.
                    cardHolder.mTipsTv.setVisibility(View.VISIBLE);
                    setOneboxCount(cardHolder,
                            CompanionSetting.getOneboxCount(getApplicationContext()));
                    cardHolder.mSettingBt.setVisibility(View.VISIBLE);
                    cardHolder.mSettingBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // checkConnection shows the lost-connection toast and nothing opens,
                            // because a new count could not be sent.
                            if (!checkConnection()) {
                                return;
                            }

                            final ConfirmDialog dialog = new ConfirmDialog(CardManageActivity.this);
                            dialog.setTitleAndMessage(
                                    getResources().getString(R.string.card_pick_number_title),
                                    getResources().getString(R.string.card_pick_number_message));
                            dialog.setButtonLabels(
                                    getResources().getString(R.string.card_cancel_remove),
                                    getResources().getString(R.string.label_ok));
                            // The picker allows values from 1 to 4 and starts at the saved count.
                            dialog.setRange(1, 4, CompanionSetting.getOneboxCount(dialog.getContext()));
                            dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onSubmit() {
                                    dialog.dismiss();
                                    int count = dialog.getValue();
                                    // The count is saved locally, shown in this row at once, then
                                    // sent to the peer as a decimal string.
                                    CompanionSetting.setOneboxCount(getApplicationContext(), count);
                                    setOneboxCount(cardHolder, count);
                                    TransmitionClient.getInstance().sendMessage(
                                            "/companion/send_onebox_show_count",
                                            String.valueOf(count));
                                }
                            });

                            dialog.show();
                        }
                    });

                } else {
                    cardHolder.mTipsTv.setVisibility(View.GONE);
                    cardHolder.mSettingBt.setVisibility(View.GONE);
                }

                // if mirror?
                if ("_Mirror".equals(item.mInfo.mClass)) {
                    // The tip text follows mIsMirrorBinded, which onMirrorStatusAquired refreshes
                    // by rebinding every row.
                    cardHolder.mTipsTv.setVisibility(View.VISIBLE);
                    cardHolder.mTipsTv
                            .setText(mIsMirrorBinded ? getResources()
                                    .getString(
                                            R.string.mirror_card_device_status_bonded) : getResources()
                                    .getString(
                                            R.string.mirror_card_device_status_default));
                    cardHolder.mTipsTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CardManageActivity.this,
                                    BrowserActivity.class);
                            // The session id is appended as the token query value of the settings
                            // page that BrowserActivity opens.
                            String url = AccountPrefs.getInstance(CardManageActivity.this)
                                    .getSessionId();
                            url = "https://pages.example/pages/setting/setting-companion"
                                    + "?wwid_token="
                                    + url;
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }
                    });
                }

                // Hidden cards never show the order handle, which matches the drag range, since
                // that range excludes them too.
                if (item.mInfo.canChangeOrder() && item.mInfo.mStatus != 1) {
                    cardHolder.mOrderBt.setVisibility(View.VISIBLE);
                    cardHolder.mOrderBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A plain click only explains how to reorder; the drag itself starts
                            // from the touch listener further down.
                            Toast.makeText(getApplicationContext(),
                                    getApplicationContext().getResources().getString(R.string.card_order_tip), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    cardHolder.mOrderBt.setVisibility(View.GONE);
                }

                // Status 1 rows get a show action; status 0 rows get a hide action behind a
                // confirmation dialog.
                if (item.mInfo.canChangeVisibility()) {
                    cardHolder.mActionBt.setVisibility(View.VISIBLE);
                    if (item.mInfo.mStatus == 1) {
                        cardHolder.mActionBt
                                .setBackgroundResource(R.drawable.ic_appsup_selector);
                        cardHolder.mActionBt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!checkConnection()) {
                                    return;
                                }

                                // The hidden header index is read before removal. The tapped row
                                // lies below it, so removing that row leaves the index valid, and
                                // the card is reinserted there as the last shown card. For [H, A,
                                // B, OffH, C], tapping C gives position 3, sets its order to
                                // B.mOrder + 1, and yields [H, A, B, C, OffH].
                                int position = getDisableHeaderPosition();
                                mData.remove(holder.getAdapterPosition());
                                item.mInfo.mStatus = 0;

                                QuickCardItem quickCardItem = mData.get(position - 1);

                                if (quickCardItem.isSectionHeader()) {
                                    // With no shown cards, the row above is the top header, and
                                    // the order restarts at 0.
                                    item.mInfo.mOrder = 0;
                                } else {
                                    item.mInfo.mOrder = quickCardItem.mInfo.mOrder + 1;
                                }
                                mData.add(position, item);
                                notifyDataSetChanged();
                                QuickCardDataItemUtil.modifyDataItem(mApiClient, item.mInfo,
                                        mPeerId);
                                setDragRange();
                            }
                        });
                    } else if (item.mInfo.mStatus == 0) {
                        cardHolder.mActionBt
                                .setBackgroundResource(R.drawable.ic_appsdown_selector);
                        cardHolder.mActionBt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!checkConnection()) {
                                    return;
                                }

                                // The position and the row are captured when the dialog opens and
                                // used when it is confirmed.
                                final int position = holder.getAdapterPosition();
                                final QuickCardItem newItem = mData.get(position);
                                final ConfirmDialog dialog = new ConfirmDialog(CardManageActivity.this);
                                dialog.setTitleAndMessage(
                                        String.format(getResources().getString(R.string.card_remove_title), item.mInfo.mDisplayName),
                                        getResources().getString(R.string.card_remove_message));
                                dialog.setButtonLabels(
                                        getResources().getString(R.string.card_cancel_remove),
                                        getResources().getString(R.string.card_remove));
                                dialog.setListener(new ConfirmDialog.ConfirmDeleteListener() {
                                    @Override
                                    public void onCancel() {
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onSubmit() {
                                        dialog.dismiss();
                                        newItem.mInfo.mStatus = 1;
                                        // The hidden card goes to the end of the list with an
                                        // order one past the current last row, or 0 if the hidden
                                        // section is empty. For [H, A, B, OffH, C], hiding A sets
                                        // A.mOrder to C.mOrder + 1 and yields [H, B, OffH, C, A].
                                        if (getDisableHeaderPosition() == mData.size() - 1) {
                                            newItem.mInfo.mOrder = 0;
                                        } else {
                                            QuickCardItem last = mData.get(mData.size() - 1);
                                            newItem.mInfo.mOrder = last.mInfo.mOrder + 1;
                                        }
                                        mData.remove(position);
                                        mData.add(mData.size(), newItem);
                                        notifyDataSetChanged();
                                        QuickCardDataItemUtil.modifyDataItem(mApiClient, item.mInfo,
                                                mPeerId);
                                        setDragRange();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                } else {
                    cardHolder.mActionBt.setVisibility(View.GONE);
                }

                // ACTION_DOWN on the handle starts the drag; returning false lets the button still
                // receive its click.
                cardHolder.mOrderBt.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });

            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 or 1, the same values that onCreateViewHolder tests.
            return mData.get(position).mItemType;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public long getItemId(int position) {
            return mData.get(position).mId;
        }

        /**
         * Swipe dismissal does nothing; a row leaves the shown section only through the hide
         * action.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        /**
         * The scan starts at 1 to skip the top header, so the first header it finds is the hidden
         * header. It returns 0 when no header is found; lists built by toItems always contain one.
         */
        private int getDisableHeaderPosition() {
            for (int i = 1; i < mData.size(); i++) {
                if (mData.get(i).mItemType == 0) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Formats the count into the onebox tip string.
         */
        private void setOneboxCount(CardViewHolder holder, int count) {
            holder.mTipsTv.setText(String.format(
                    getResources().getString(R.string.card_onebox_number), count));
        }

        /**
         * Shows the lost-connection toast and returns false when the transmission client is
         * disconnected. Every action that writes to the peer checks this first.
         */
        private boolean checkConnection() {
            if (!TransmitionClient.getInstance().isConnected()) {
                Toast.makeText(getApplicationContext(), R.string.card_lose_connection, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Swaps the two rows, then renumbers the orders across the span between them, starting
         * from the order the upper row had before the swap, and writes each card to the peer.
         * Moving row 3 (order 6) to row 2 (order 5) swaps them, then gives 5 to the new row 2 and
         * 6 to the new row 3. It returns false, refusing the move, when the positions match or the
         * peer is disconnected.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            Logger2.log(TAG, "on Item Move");
            if (fromPosition == toPosition) {
                return false;
            }

            if (!checkConnection()) {
                return false;
            }

            // Rows strictly between the two positions keep their places but are renumbered
            // consecutively as well.
            int minPosition = Math.min(fromPosition, toPosition);
            int maxPosition = Math.max(fromPosition, toPosition);
            int minOrder = mData.get(minPosition).mInfo.mOrder;

            Collections.swap(mData, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            for (int order = minOrder, i = minPosition; i <= maxPosition; ++i, ++order) {
                mData.get(i).mInfo.mOrder = order;
                QuickCardDataItemUtil.modifyDataItem(mApiClient, mData.get(i).mInfo, mPeerId);
            }
            return true;
        }

        /**
         * Walks upward from a card row to the first card of its section; starting on a header row
         * throws. For [H, A, B, OffH, C], position 2 gives 1.
         */
        private int findFirstSectionItem(int position) {
            if (mData.get(position).isSectionHeader()) {
                throw new IllegalStateException("section item is expected");
            }
            while (position > 0 && !mData.get(position - 1).isSectionHeader()) {
                position--;
            }
            return position;
        }

        /**
         * Walks downward to the last card of the same section, stopping before the next header or
         * at the end of the list. For [H, A, B, OffH, C], position 1 gives 2 and position 4 gives
         * 4.
         */
        private int findLastSectionItem(int position) {
            if (mData.get(position).isSectionHeader()) {
                throw new IllegalStateException("section item is expected");
            }
            int last = getItemCount() - 1;
            while (position < last && !mData.get(position + 1).isSectionHeader()) {
                position++;
            }
            return position;
        }

    }

}
