/*
 * Constant names for two preference entries and two app download page addresses, one of them
 * marked for international use; as interface fields they are implicitly public static final.
 */
package com.torsazo.companion;

public interface TicAppConstants {

    String PREF_WEAR_INFO = "wear_info";

    String PREF_WEAR_CONNECTION = "wear_connection";

    String STORE_URL = "http://cdn.vendor-cn.example/h5/app_download/index.html";

    String STORE_URL_INTL = "http://activities.vendor-net.example/app_download_en/store-setting" +
            ".html#en";
}
