/*
 * Mutable record of one package's push registration: the package name, the registered user name
 * and the PushUserManager state. PushServiceStub changes these fields and then passes the object
 * to PushUserManager to add or update it; toString prints null for an unset state.
 */
package speech.sdk;

import com.torsazo.android.push.PushUserManager;

public class PushUser {
  private String packageName;
  private String userName;
  private PushUserManager.State state;

  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public PushUserManager.State getState() {
    return state;
  }

  public void setState(PushUserManager.State state) {
    this.state = state;
  }

  @Override
  public String toString() {
    return "{packageName:" + packageName + ",userName:" + userName + ",state:"
        + (state == null ? null : state.name()) + "}";
  }
}
