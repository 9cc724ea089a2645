package com.seltelio.maple;

public final class BuildConfig {
    public static final String ANALYTICS_ENABLED = "true";
    public static final String APPLE_APP_STORE_URL = "itms-apps://apps.apple.com/us/app/eve-connect/id6450367472";
    public static final String APPLICATION_ID = "com.seltelio.maple";
    public static final String B2C_CLIENT_ID = "";
    public static final String B2C_ISSUER = "";
    public static final String BUILD_TYPE = "release";
    public static final String CLOUD_API_URL = "";
    public static final String CLOUD_BACK_OFFICE_URL = "";
    public static final boolean DEBUG = false;
    public static final String DEVELOPMENT_TOOLS_ENABLED = "false";
    public static final String ENV = "prd";
    public static final String FEAT_REMOTE_ACCESS_ENABLED = "false";
    public static final String FLAVOR = "prd";
    public static final String GOOGLE_PLAY_STORE_URL = "http://play.google.com/store/apps/details?id=com.seltelio.maple";
    public static final String INSECURE_SKIP_CERTIFICATE_VALIDATION = "false";
    public static final boolean IS_HERMES_ENABLED = true;
    public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
    public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
    public static final int VERSION_CODE = 5725;
    public static final String VERSION_NAME = "1.4.6";
}
