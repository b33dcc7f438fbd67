/*
 * Parses each push message as a JSON object and passes it to the shared PushMessageHandler; an
 * exception thrown while parsing or handling is caught and logged with the raw message.
 */
package com.torsazo.companion.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import speech.sdk.Logger;
import speech.sdk.PushListenerService;
import speech.sdk.PushMessageHandler;

public class CloudMessageReceiveService extends PushListenerService {
  @Override
  public void onPushMessage(String message) {
    try {
      JSONObject data = JSON.parseObject(message);
      Logger.info("CloudMessageService", " received push message:" + message);
      PushMessageHandler.getInstance().handle(data);
    } catch (Exception e) {
      Logger.error("CloudMessageService", "message process failed:" + message, e);
    }
  }
}
