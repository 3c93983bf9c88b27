// Stand-in for Firebase Auth's ActionCodeSettings: the settings an email action link carries.
package com.google.firebase.auth;

public class ActionCodeSettings {
    private final Builder from;

    private ActionCodeSettings(Builder builder) {
        // Keeps the builder itself, so later setter calls change settings already built; Firebase
        // copies the values at build.
        from = builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUrl() { return from.url; }
    public String getDynamicLinkDomain() { return from.dynamicLinkDomain; }
    public String getLinkDomain() { return from.linkDomain; }
    public boolean canHandleCodeInApp() { return from.handleCodeInApp; }
    public String getAndroidPackageName() { return from.androidPackageName; }
    public boolean getAndroidInstallApp() { return from.androidInstallApp; }
    public String getAndroidMinimumVersion() { return from.androidMinimumVersion; }
    public String getIOSBundle() { return from.iOSBundleId; }

    public static class Builder {
        private String url;
        private String dynamicLinkDomain;
        private String linkDomain;
        private boolean handleCodeInApp;
        private String androidPackageName;
        private boolean androidInstallApp;
        private String androidMinimumVersion;
        private String iOSBundleId;

        public Builder setUrl(String url) { this.url = url; return this; }
        public Builder setDynamicLinkDomain(String domain) { dynamicLinkDomain = domain; return this; }
        public Builder setLinkDomain(String domain) { linkDomain = domain; return this; }
        public Builder setHandleCodeInApp(boolean status) { handleCodeInApp = status; return this; }

        public Builder setAndroidPackageName(String packageName, boolean installIfNotAvailable, String minimumVersion) {
            androidPackageName = packageName;
            androidInstallApp = installIfNotAvailable;
            androidMinimumVersion = minimumVersion;
            return this;
        }

        public Builder setIOSBundleId(String bundleId) { iOSBundleId = bundleId; return this; }

        public ActionCodeSettings build() {
            if (url == null) throw new IllegalArgumentException("Cannot build ActionCodeSettings with null URL.");
            return new ActionCodeSettings(this);
        }
    }
}
