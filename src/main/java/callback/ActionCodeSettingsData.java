/*
 * Plain fields with no logic; booleans default to false and strings to null until set.
 */
package callback;

// Action-code settings as the Dart side sends them.
public class ActionCodeSettingsData {
  public String url;
  public String dynamicLinkDomain;
  public String linkDomain;
  public boolean handleCodeInApp;
  public String androidPackageName;
  public boolean androidInstallApp;
  public String androidMinimumVersion;
  public String iOSBundleId;
}
