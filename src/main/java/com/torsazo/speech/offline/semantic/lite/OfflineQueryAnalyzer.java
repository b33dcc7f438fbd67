/*
 * Answers string-named requests for parts of an offline result by dispatching the name through the
 * DetailMethods enum to one of five getters. The control object asks to end voice control, and the
 * client action, client data and language output are empty JSON objects. The protected query field
 * must be assigned before getQuery is asked for.
 */
package com.torsazo.speech.offline.semantic.lite;

import com.alibaba.fastjson.JSONObject;

import speech.sdk.ActionResolver;

public class OfflineQueryAnalyzer implements ActionResolver {
    public static enum DetailMethods {
        GET_CONTROL,
        GET_CLIENT_ACTION,
        GET_CLIENT_DATA,
        GET_LANGUAGE_OUTPUT,
        GET_QUERY;
    }

    protected final String execTypeKey = "execType";
    protected final String voiceControlKey = "voiceControl";
    protected final String actionKey = "action";
    protected final String autoKey = "auto";
    protected final String extrasKey = "extras";
    protected final String displayTextKey = "displayText";
    protected final String ttsKey = "tts";

    private final String voiceActionKey = "voice_action";
    private final String endKey = "end";

    protected String query = null;

    @Override
    public Object execute(String input) {
        // The input is upper-cased before valueOf, so "get_query" selects GET_QUERY. A name
        // matching no constant throws IllegalArgumentException, and null input throws
        // NullPointerException.
        DetailMethods dm = DetailMethods.valueOf(input.toUpperCase());
        switch (dm) {
            case GET_CONTROL: {
                return getControl();
            }
            case GET_CLIENT_ACTION: {
                return getClientAction();
            }
            case GET_CLIENT_DATA: {
                return getClientData();
            }
            case GET_LANGUAGE_OUTPUT: {
                return getLanguageOutput();
            }
            case GET_QUERY: {
                return getQuery();
            }
        }
        return null;
    }

    /**
     * Yields {"execType":"voice_action","voiceControl":"end"}, built as a new object on each call.
     */
    public JSONObject getControl() {
        JSONObject control = new JSONObject();
        control.put(execTypeKey, this.voiceActionKey);
        control.put(voiceControlKey, this.endKey);
        return control;
    }

    public JSONObject getClientAction() {
        return new JSONObject();
    }

    public JSONObject getLanguageOutput() {
        return new JSONObject();
    }

    /**
     * Fails with a RuntimeException while query is still null, its initial value.
     */
    public String getQuery() {
        if (this.query == null) {
            throw new RuntimeException("[SpeechSDK]OfflineQueryLitePls set the query first!");
        }
        return this.query;
    }

    public JSONObject getClientData() {
        return new JSONObject();
    }
}
