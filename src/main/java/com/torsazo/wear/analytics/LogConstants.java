package com.torsazo.wear.analytics;

/**
 * Constants of the companion's analytics.
 */
public interface LogConstants {

  /**
   * The modules of the companion; each public String here gets its own builder factory and page
   * tracker in CompanionTracker.
   */
  interface Module {
    String LOGIN = "login";
    String SIGN = "sign";
    String FIND_PASSWORD = "findpassword";
    String COMPANION = "companion";
    String HEALTH = "health";
    String SLEEP = "sleep";
    String FITNESS = "fitness";
    String MUSIC = "music";
    String PUSH = "push";
    String ASSISTANT = "mobvoiassistant";
  }
}
