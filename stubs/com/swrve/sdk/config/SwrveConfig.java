/*
 * Stand-in: the Swrve analytics SDK's configuration, with the settings this project uses. It keeps
 * what is set on it.
 */
package com.swrve.sdk.config;

public class SwrveConfig {
    private boolean useHttpsForEventsUrl;
    private boolean useHttpsForContentUrl;
    private String appVersion;
    private String userId;

    public void setUseHttpsForEventsUrl(boolean useHttpsForEventsUrl) {
        this.useHttpsForEventsUrl = useHttpsForEventsUrl;
    }

    public void setUseHttpsForContentUrl(boolean useHttpsForContentUrl) {
        this.useHttpsForContentUrl = useHttpsForContentUrl;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
