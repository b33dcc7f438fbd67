/*
 * Builds and sends structured tracking events through an Analytics sink. A BuilderFactory holds
 * the sink, module and environment and returns a fresh typed builder for each event kind. A
 * builder gathers fields, then build() checks that module and environment are non-empty and fills
 * a new Properties. The fill runs along the fillProperties chain: extras first, then the category
 * for EventBuilder subclasses, then the subclass's own keys. build() also forms the event name
 * from module, environment and the builder's type suffix. The resulting CommonTrack only logs the
 * event and its properties and forwards them to the sink.
 */
package com.torsazo.log;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.log.CommonLogConstants.Event;
import com.torsazo.log.CommonLogConstants.Key;

import java.util.Locale;

import speech.sdk.Logger;

/**
 * Immutable pairing of a finished event name and its properties with the sink they are sent to.
 * Only Builder.build can create one, because the constructor is private.
 */
public class CommonTrack {
  private static final String TAG = "CommonTrack";
  private static final String INVALID_CHARS = "";

  private final Analytics analytics;
  private       String    event;
  private       Properties properties;

  private CommonTrack(@NonNull Analytics analytics, String event, Properties properties) {
    this.analytics = analytics;
    this.event = event;
    this.properties = properties;
  }

  /**
   * Logs at debug level, then hands the same event and properties to the sink with no further
   * checks.
   */
  public void track() {
    Logger.d(TAG, "Track event: %s, props %s",event, properties);
    analytics.track(event, properties);
  }

  /**
   * Holds module and environment so each call site does not repeat them. Every method returns a
   * new builder, so builders from one factory share no state.
   */
  public static class BuilderFactory {
    private final Analytics analytics;
    private final String    module;
    private final String    environment;

    private BuilderFactory(Analytics analytics, String module, String environment) {
      this.analytics = analytics;
      this.module = module;
      this.environment = environment;
    }

    public static BuilderFactory with(@NonNull Analytics analytics, @Nullable String module,
        @Nullable String environment) {
      return new BuilderFactory(analytics, module, environment);
    }

    public SimpleBuilder simple() {
      // The cast is needed because module() and environment() are declared on Builder and return
      // Builder, not the subclass type.
      return (SimpleBuilder) new SimpleBuilder(analytics).module(module).environment(environment);
    }

    public ViewBuilder view() {
      return (ViewBuilder) new ViewBuilder(analytics).module(module).environment(environment);
    }

    public ClickBuilder click() {
      return (ClickBuilder) new ClickBuilder(analytics).module(module).environment(environment);
    }

    public NumberBuilder number() {
      return (NumberBuilder) new NumberBuilder(analytics).module(module).environment(environment);
    }

    public ConfigBuilder config() {
      return (ConfigBuilder) new ConfigBuilder(analytics).module(module).environment(environment);
    }
  }

  /**
   * Base for all event builders. Subclasses add fields and extend fillProperties, and getEventType
   * chooses the suffix of the event name.
   */
  public abstract static class Builder {
    private final Analytics analytics;

    private String module;
    private String environment;

    private Properties extras;

    private Builder(@NonNull Analytics analytics) {
      this.analytics = analytics;
    }

    public Builder module(String module) {
      this.module = module;
      return this;
    }

    public Builder environment(String environment) {
      this.environment = environment;
      return this;
    }

    /**
     * Throws IllegalArgumentException on the first key that begins with the reserved prefix. A
     * null map is accepted and adds nothing.
     */
    public Builder extras(Properties extras) {
      this.extras = extras;
      if (extras != null) {
        for (String key : extras.keySet()) {
          if (key.startsWith(Key.PRESERVED_PREFIX)) {
            throw new IllegalArgumentException(
                "prefix _ta_ of property key " + key + " is preserved");
          }
        }
      }
      return this;
    }

    /**
     * Overrides must call super first. That way extras go in before the builder-owned keys, which
     * extras can never reuse.
     */
    @CallSuper
    protected void fillProperties(Properties properties) {
      if(extras != null){
        properties.putAll(extras);
      }
    }

    /**
     * Null or empty module or environment makes this throw, even though the factory accepts null
     * for both.
     */
    public CommonTrack build() {
      if (TextUtils.isEmpty(module) || TextUtils.isEmpty(environment)) {
        throw new IllegalArgumentException(
                "module and environment can not be empty when track");
      }

      // A new Properties is made on each call, so the same builder can build several events
      // without sharing maps.
      Properties properties = new Properties();
      fillProperties(properties);

      // Locale.US keeps the formatting independent of the device locale. The format arguments are
      // module, environment and the subclass's event-type suffix, in that order.
      String event = String.format(Locale.US,
                                   "",
                                   module,
                                   environment,
                                   getEventType());
      return new CommonTrack(analytics, event, properties);
    }

    /**
     * Builds a new CommonTrack on every call and sends it at once.
     */
    public void track() {
      build().track();
    }

    /**
     * Null passes straight through, so an unset field stays null and is left out of the
     * properties. Other values have every INVALID_CHARS match replaced by a space. In debug mode
     * any such change throws instead, while otherwise the replaced text is returned.
     */
    String paramValidation(@Nullable String param) {
      if (param == null) {
        return null;
      }
      String validParam = param.replaceAll(INVALID_CHARS, " ");
      if (Logger.isDebug() && !param.equals(validParam)) {
        throw new IllegalArgumentException(
            "parameter \"" + param + "\" contains invalid character.");
      }
      return validParam;
    }

    /**
     * Supplies the suffix that build() puts into the event name.
     */
    protected abstract String getEventType();
  }

  /**
   * Sends one optional key under Key.KEY; when no key is set, only extras and category are sent.
   */
  public static class SimpleBuilder extends EventBuilder {
    private String key;

    private SimpleBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    public SimpleBuilder key(String key) {
      this.key = paramValidation(key);
      return this;
    }

    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (key != null) {
        properties.put(Key.KEY, key);
      }
    }

    @Override
    protected String getEventType() {
      return Event.SUFFIX_SIMPLE;
    }
  }

  public static class ViewBuilder extends EventBuilder {
    private String page;
    private long startTime;
    private long duration;
    private String referrer;

    private ViewBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    public ViewBuilder page(String page) {
      this.page = paramValidation(page);
      return this;
    }

    /**
     * startTime and duration are primitives and are always written. Unless set, both go out as 0.
     */
    public ViewBuilder startTime(long startTime) {
      this.startTime = startTime;
      return this;
    }

    public ViewBuilder duration(long duration) {
      this.duration = duration;
      return this;
    }

    public ViewBuilder referrer(String referrer) {
      this.referrer = paramValidation(referrer);
      return this;
    }

    /**
     * page and referrer are optional, but START_TIME and DURATION are always present in a view
     * event.
     */
    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (page != null) {
        properties.put(Key.PAGE, page);
      }
      properties.put(Key.START_TIME, startTime);
      properties.put(Key.DURATION, duration);
      if (referrer != null) {
        properties.put(Key.REFERRER, referrer);
      }
    }

    @Override
    protected String getEventType() {
      return Event.SUFFIX_VIEW;
    }
  }

  /**
   * Extends Builder directly, not EventBuilder, so config events have no category() and never
   * carry Key.CATEGORY.
   */
  public static class ConfigBuilder extends Builder {
    private String key;
    private String value;

    private ConfigBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    public ConfigBuilder key(String key) {
      this.key = paramValidation(key);
      return this;
    }

    public ConfigBuilder value(String value) {
      this.value = paramValidation(value);
      return this;
    }

    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (key != null) {
        properties.put(Key.KEY, key);
      }
      if (value != null) {
        properties.put(Key.VALUE, value);
      }
    }

    @Override
    protected String getEventType() {
      return Event.SUFFIX_CONFIG;
    }
  }

  /**
   * Records a click with an optional page and button. Both pass through paramValidation and are
   * left out when null.
   */
  public static class ClickBuilder extends EventBuilder {
    private String page;
    private String button;

    private ClickBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    public ClickBuilder page(String page) {
      this.page = paramValidation(page);
      return this;
    }

    public ClickBuilder button(String button) {
      this.button = paramValidation(button);
      return this;
    }

    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (page != null) {
        properties.put(Key.PAGE, page);
      }
      if (button != null) {
        properties.put(Key.BUTTON, button);
      }
    }

    @Override
    protected String getEventType() {
      return Event.SUFFIX_CLICK;
    }
  }

  /**
   * key goes through paramValidation, but value is stored as given.
   */
  public static class NumberBuilder extends EventBuilder {
    private Number value;
    private String key;

    private NumberBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    public NumberBuilder key(String key) {
      this.key = paramValidation(key);
      return this;
    }

    public NumberBuilder value(Number value) {
      this.value = value;
      return this;
    }

    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (key != null) {
        properties.put(Key.KEY, key);
      }
      if (value != null) {
        // Every Number is sent as a double, so an Integer 3 is stored as 3.0.
        properties.put(Key.VALUE, value.doubleValue());
      }
    }

    @Override
    protected String getEventType() {
      return Event.SUFFIX_NUMBER;
    }
  }

  /**
   * Adds an optional category to simple, view, click and number events. Unlike the other string
   * fields, category is not passed through paramValidation.
   */
  public abstract static class EventBuilder extends Builder {
    private String category;

    private EventBuilder(@NonNull Analytics analytics) {
      super(analytics);
    }

    /**
     * Returns EventBuilder, so subclass-specific setters chained after this need a cast, as with
     * module() and environment().
     */
    public EventBuilder category(String category) {
      this.category = category;
      return this;
    }

    @CallSuper
    @Override
    protected void fillProperties(Properties properties) {
      super.fillProperties(properties);
      if (category != null) {
        properties.put(Key.CATEGORY, category);
      }
    }
  }
}
