/*
 * Groups the shared string constants used when tracking events: product and environment names,
 * reserved property keys, event-type suffixes, and option names for ids, locations and dimensions.
 * CommonTrack builders write the Key constants into event properties and append an Event suffix to
 * the event name. TorsazoTrack adds the INT_ keys to every event and checks names against
 * VALID_KEY_OR_EVENT.
 */
package com.torsazo.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * CommonLogConstants describes the constants of all AW log plugin.
 */
public interface CommonLogConstants {

  // pattern of valid event names and property keys
  String VALID_KEY_OR_EVENT = "";

  /**
   * SOURCE retention discards the annotation at compile time, so callers use only the nested
   * String values.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface Product {
    String MOBVOIAPP       = "mobvoiapp";
    String TICWEAR         = "Ticwear";
    String TICHOME         = "Tichome";
    String TICHOME_MINI    = "TichomeMini";
    String TICAUTO         = "Ticauto";
    String AW_LE           = "";
    String TICAPPS         = "Ticapps";
    String VPA             = "";
    String TICPODS         = "ticpods_free";
    String SPEECH_SDK      = "speech_sdk";
  }

  /**
   * Like Product, this annotation carries only its string constants and is not kept past
   * compilation.
   */
  @Retention(RetentionPolicy.SOURCE)
  @interface Environment {
    String WATCH  = "watch";
    String PHONE  = "phone";
    String HOME   = "home";
  }

  /**
   * Property keys written by CommonTrack builders. Builder.extras rejects any caller key starting
   * with PRESERVED_PREFIX, so the builder-owned keys below can never be overwritten by extras.
   */
  interface Key {
    // reserved prefix, keys of extras should not begin with this
    String PRESERVED_PREFIX = "_ta_";

    // meta info
    String CATEGORY = "_ta_category";
    /**
     * TorsazoTrack.DefaultTracker.track puts these four keys into every event after copying the
     * caller's properties. Any caller key with the same name is therefore replaced.
     */
    String INT_PACKAGE_NAME = "$$_client_pkg_$$";
    String INT_APP_KEY = "$$_client_app_key_$$";
    String INT_VERSION_NAME = "$$_client_version_name_$$";
    String INT_DEBUG_MODE = "$$_debug_mode_$$";

    // common bundle
    String KEY   = "_ta_key";
    String VALUE = "_ta_value";

    // used by Event.SUFFIX_VIEW and Event.SUFFIX_CLICK
    String PAGE       = "_ta_page";
    String START_TIME = "_ta_start_time";
    String DURATION   = "_ta_duration";
    String REFERRER   = "_ta_referrer";

    // used by Event.SUFFIX_CLICK
    String BUTTON = "_ta_button";
  }

  /**
   * Each concrete CommonTrack builder returns one of these from getEventType. Builder.build passes
   * it as the last format argument when it forms the event name.
   */
  interface Event {
    String SUFFIX_SIMPLE = "simple";
    String SUFFIX_VIEW   = "view";
    String SUFFIX_CLICK  = "click";
    String SUFFIX_NUMBER = "number";
    String SUFFIX_CONFIG = "config";
  }

  /**
   * Names of top-level fields in a tracked record, kept apart from the per-event property keys in
   * Key.
   */
  interface Options {
    String DEVICE_ID = "device_id";
    String PRODUCT = "product_type";
    String APP_KEY = "appkey";
    String LOCATION = "location";
    String SDK_VERSION = "sdk_version";
    String TIMESTAMP = "timestamp";
    String OTHER_ID = "other_id";
    String EVENT = "event";
    String PROPERTIES = "properties";
    String DIMENSIONS = "dimensions";
    String TIMEZONE = "timezone";
  }

  interface IdOptions {
    String IMEI = "imei";
    String WWID = "wwid";
    String SN = ""; // product serial number
    String BT_ADDRESS = "bt_address";
    String ACCOUNT_ID = "account_id";
    String PHONE_ID = "phone_id";
    String WEAR_ID = "wear_id";
  }

  interface LocationOptions {
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String ADDRESS = "address";
    String BASE_STATION = "basestation";
  }

  /**
   * Names of device and app description fields, grouped into environment, SDK, wear and phone
   * information.
   */
  interface DimensionOptions {
    // environment
    String ENVIRONMENT = "environment";

    // SDK environment
    String APP_VERSION_NAME = "app_version_name";
    String APP_VERSION_CODE = "app_version_code";
    String PACKAGE_NAME = "package_name";
    String VERSION_NAME = "version_name";
    String FINGERPRINT = "fingerprint";
    String MANUFACTURER = "manufacturer";
    String FLAVOR = "flavor";
    String BUILD_TYPE = "build_type";
    String SYS_BUILD_TYPE = "sys_build_type";
    String DEBUG_MODE = "debug_mode";
    String REGION = "region";
    String BUSINESS_CHANNEL = "business_channel";
    String CHANNEL = "channel";
    String BUILD_ID = "build_id";
    String DISPLAY = "display";
    String DEVICE = "device";
    String PRODUCT = "product";
    String HARDWARE = "hardware";
    String MODEL = "model";
    String BRAND = "brand";
    String LOCALE = "locale";
    String NETWORK = "network";
    String BOARD = "board";
    String BOOTLOADER = "bootloader";
    String TAGS = "tags";

    // wear info
    String TICWEAR_VERSION = "ticwear_version";
    String SYS_VERSION_NAME = "sys_version_name";
    String WATCH_DEVICE_TYPE = "watch_device_type";

    // phone info
    String PHONE_MODEL = "phone_model";
    String PHONE_CHANNEL = "phone_channel";
    String PHONE_VERSION = "phone_version";
    String PHONE_OS = "phone_os";
  }
}
