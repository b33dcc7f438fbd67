/*
 * Process-wide singleton that holds the SportDataProvider and subscribes a SportMessageHandler to
 * its "/sports" channel; init must come before release, and getProvider returns null before init
 * or after release.
 */
package speech.sdk;

/**
 * Sport data manager.
 *
 */
public class SportDataManager {

  private static SportDataManager INSTANCE = new SportDataManager();
  private SportDataProvider provider;
  private MessageChannel.MessageListener listener;

  private SportDataManager() {
  }

  public static SportDataManager getInstance() {
    return INSTANCE;
  }

  public void init(SportDataProvider provider) {
    this.provider = provider;
    listener = new SportMessageHandler();
    provider.addListener("/sports", listener);
  }

  /**
   * Removes the same listener instance that init registered before dropping both references.
   */
  public void release() {
    provider.removeListener("/sports", listener);
    listener = null;
    provider = null;
  }

  public static SportDataProvider getProvider() {
    return getInstance().provider;
  }

}
