/*
 * Dispatch strategy that reports only while a network is available, sending batches to a URL whose
 * query carries user, device, version, system and location fields. Values stored by the update
 * methods are read each time a URL is built, so changes apply to later batches. The batch writer
 * takes the report URL for type watch and appends its own parameters.
 */
package com.torsazo.log.strategy;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import speech.sdk.AppContext;
import speech.sdk.DeviceIdUtils;
import speech.sdk.Logger;
import speech.sdk.NetworkUtils;

/**
 * A sample implementation of a {@link DispatchStrategy}.
 */
public class TicwearDispatchStrategy extends DispatchStrategy {
  private static final String TAG = TicwearDispatchStrategy.class.getSimpleName();

  private String mAddress = "";
  private String mUserId = "";
  private String mWwid = "";
  /**
   * Starts null, unlike the other fields; until updateAppChannel runs, the channel query value is
   * the text null, since the encoder returns null unchanged and StringBuilder appends it as null.
   */
  private String mChannel;
  private static final String ONLINE_URL = "https://heartbeat.example/query";
  private static final String DEV_URL = "https://dev.heartbeat.example/query";

  public TicwearDispatchStrategy(Context context) {
    super(context);
  }

  public void updateLocation(String address) {
    Logger.debug(TAG, "updateLocation = " + address);
    mAddress = address;
  }

  public void updateUserId(String userId) {
    Logger.debug(TAG, "updateUserId = " + userId);

    mUserId = userId;
  }

  public void updateWwid(String wwid) {
    Logger.debug(TAG, "updateWwid = " + wwid);

    mWwid = wwid;
  }

  public void updateAppChannel(String channel) {
    Logger.debug(TAG, "channel = " + channel);

    mChannel = channel;
  }

  /**
   * Parameter order is fixed; net_state is always sent empty, and address, user_id and wwid stay
   * empty until their update methods run.
   */
  protected String getReportUrl(String type) {
    StringBuilder sb = new StringBuilder();
    sb.append(ONLINE_URL).append("?");
    sb.append("user_id=").append(doSafeUrlEncode(mUserId));
    sb.append("&wwid=").append(doSafeUrlEncode(mWwid));
    sb.append("&channel=").append(doSafeUrlEncode(mChannel));
    sb.append("&net_state=").append(doSafeUrlEncode(""));
    sb.append("&deviceid=").append(doSafeUrlEncode(DeviceIdUtils.getDeviceId(mContext)));
    sb.append("&version=").append(doSafeUrlEncode(AppContext.getVersionCode() + ""));
    sb.append("&version_name=").append(doSafeUrlEncode(AppContext.getVersionName(mContext)));
    sb.append("&sys_version=").append(doSafeUrlEncode(Build.VERSION.RELEASE));
    sb.append("&sys_model=").append(doSafeUrlEncode(Build.MODEL));
    sb.append("&address=").append(doSafeUrlEncode(mAddress));
    sb.append("&type=").append(doSafeUrlEncode(type));

    return sb.toString();
  }

  private static String doSafeUrlEncode(String text) {
    String ret = text;
    // Null or empty text is returned unchanged; other text is encoded, so a b&c becomes a+b%26c.
    // If the charset were rejected, the raw text would be returned.
    if (!TextUtils.isEmpty(text)) {
      try {
        ret = URLEncoder.encode(ret, "utf-8");
      } catch (UnsupportedEncodingException e) {
        Logger.debug(TAG, "Error url encode.", e);
      }
    }
    return ret;
  }

  public String getChannel() {
    return mChannel;
  }

  @Override public boolean isEnable() {
    return NetworkUtils.isNetworkAvailable(mContext);
  }

  @Override
  public BatchPayloadWriter createBatchWriter(Map<String, String> params) throws IOException {
    return new TicwearBatchPayloadWriter(params, this);
  }

  static class TicwearBatchPayloadWriter extends TorsazoPayloadWriter {
    private Map<String, String> mParams;
    private TicwearDispatchStrategy mStrategy;

    TicwearBatchPayloadWriter(Map<String, String> params, TicwearDispatchStrategy stratrgy) {
      mParams = params;
      mStrategy = stratrgy;
    }

    @Override protected String getServerUrl() {
      String url = mStrategy.getReportUrl("watch");
      // The base URL begins with a fixed address, so this check fails only if a subclass override
      // returns null or empty.
      if (TextUtils.isEmpty(url)) {
        throw new NullPointerException("getUrl 不能为空");
      }

      StringBuilder sb = new StringBuilder(url);
      // Each extra parameter is appended as &key=value after the type field, without URL encoding;
      // a null or empty map adds nothing.
      if (mParams != null && mParams.size() > 0) {
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
          sb.append("&").append(entry.getKey())
              .append("=").append(entry.getValue());
        }
      }
      return sb.toString();
    }
  }
}
