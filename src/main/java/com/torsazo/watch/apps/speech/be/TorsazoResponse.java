/*
 * Holds a speech service reply as parsed by fastjson: a status string, a content block (message
 * id, query, task and a list of typed items, each with a parameter map) and error details. The
 * getters read only the first data item and fall back to an empty string or a new empty map when
 * content or data is null or empty. isSuccess compares the status with the SUCCESS wire value.
 * createErrorResponse builds a reply with status "error" and empty content and error objects, so
 * its fields can be read without null checks.
 */
package com.torsazo.watch.apps.speech.be;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class TorsazoResponse implements Serializable {

    public String status = "";
    public TorsazoContent content;
    public ErrorMsg errorMsg;

    public static class TorsazoContent implements Serializable {
        /**
         * In JSON this field uses the key "msg_id" instead of the Java field name.
         */
        @JSONField(name = "msg_id")
        public String msgId = "";
        public String query = "";
        public String task = "";
        public List<TorsazoItem> data;
    }

    public static class TorsazoItem implements Serializable {
        //指令回复
        public static final String CONTENT = "content";

        //Card Details
        public static final String DETAILS = "details";

        public String type;
        public HashMap<String, Object> params;
    }

    public static class ErrorMsg implements Serializable {
        public String code = "";
        public String desc = "";
        public String exception = "";

        @Override
        public String toString() {
            return String.format("[code: %s, desc: %s, exception: %s]", code, desc, exception);
        }
    }

    public enum Status {
        //No result
        EMPYT("empty"),
        SUCCESS("success"),
        NEEDLOCATION("need_location"),
        ERROR("error");

        public String status;

        Status(String status){
            this.status = status;
        }

        /**
         * Compares the enum's wire value with s2 via equals, so a null s2 gives false; a null s1
         * throws.
         */
        public static boolean statusEqual(Status s1, String s2){
            return s1.status.equals(s2);
        }
    }

    public boolean isSuccess() {
        return Status.statusEqual(Status.SUCCESS, status);
    }

    /**
     * get first type<br/>
     * most time, there is one type in torsazo response data, may be more
     */
    public String getDefaultType() {
        // Only the first item counts; any later items are ignored here.
        if (content != null && content.data != null && content.data.size() > 0) {
            return content.data.get(0).type;
        }
        return "";
    }

    public String getDefaultTask(){
        if (content != null) {
            return content.task;
        }
        return "";
    }

    public HashMap<String, Object> getDefaultParams() {
        if (content != null && content.data != null && content.data.size() > 0) {
            return content.data.get(0).params;
        }
        // A fresh map is returned on each fallback call, so entries put into it are not stored in
        // the response.
        return new HashMap<>();
    }

    @Override
    public String toString() {
        // Serializes the whole object, nested content and error included, to a JSON string.
        return JSON.toJSONString(this);
    }

    public static TorsazoResponse createErrorResponse() {
        TorsazoResponse errorResp = new TorsazoResponse();
        errorResp.status = Status.ERROR.status;
        errorResp.content = new TorsazoResponse.TorsazoContent();
        errorResp.errorMsg = new TorsazoResponse.ErrorMsg();
        return errorResp;
    }

}
