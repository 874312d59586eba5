/*
 * Holds the app's shared configuration: backend and video-ident endpoints, info links, password
 * rules and device facts read once at class load. The two non-final URL fields start at the
 * production values. DeepLinkCheckupActivity.onCreate switches them to the test values when the
 * matching settings flags are set, so code should read them after that point.
 */
package com.mimenix.driverscheck;

import android.os.Build;

public class Constants {
    //test system
    public static final String  APP_API_ENDPOINT_TEST_URL = "https://appapi.checkapp-test.example/v1.1";
    public static final String  VIDEO_IDENTIFICATION_BASE_TEST_URL = "https://video-ident-test.vendor.example/ident?driverId=";
    //Productive endpoints
    public static final String  APP_API_ENDPOINT_PROD_URL= "https://appapi.checkapp.example/v1.1";
    public static final String  VIDEO_IDENTIFICATION_BASE_PROD_URL = "https://video-ident.vendor.example/ident?driverId=";
    /**
     * Kept non-final so it can be switched to APP_API_ENDPOINT_TEST_URL at runtime; a value copied
     * before the switch keeps the production URL.
     */
    public static String APP_API_ENDPOINT_URL = APP_API_ENDPOINT_PROD_URL;
    public static final String APP_VERSION = "4.5.0";
    public static final String APP_VERSION_CODE = String.valueOf(450002);

    public static final String LEGAL_NOTICE_URL = "https://www.checkapp.example/app/impressum_datenschutz/";
    public static final String URL_SUPPORT = "https://www.checkapp.example/app/nutzerzufriedenheit/";
    public static final String VIDEO_LINK_TAG = "https://www.checkapp.example/tutorial/siegel-kontrolle";
    public static final String VIDEO_LINK_TAGLESS = "https://www.checkapp.example/tutorial/siegellose-kontrolle";
    public static final String VIDEO_IDENT_FEEDBACK_URL = "https://www.checkapp.example/app/feedback-videoident/";
    public static final String VIDEO_IDENT_MORE_INFO_URL = "https://www.checkapp.example/app/videoident/info/";
    public static final String PLAY_STORE_URI = "market://details?id=com.mimenix.driverscheck";
    public static final String[] CERTIFICATE_PIN_VALID_SAN = {"appapi.checkapp-test.example","*.checkapp.example", "*.vendor.example"};
    public static String VIDEO_IDENTIFICATION_BASE_URL = VIDEO_IDENTIFICATION_BASE_PROD_URL;
    /**
     * Matches when the input has twelve or more characters other than line breaks: a 12-letter
     * word passes and an 11-letter one fails.
     */
    public static final String PASSWORD_MIN_TWELVE_LENGTH_REGEX = "^.{12,}$";
    public static final String PASSWORD_MIN_ONE_NUMERIC_REGEX = ".*[0-9].*";
    public static final String PASSWORD_MIN_ONE_LOWER_UPPER_REGEX = ".*(?=.*[a-z])(?=.*[A-Z]).*";
    /**
     * Any character outside ASCII letters and digits counts as special, so "a1!" matches; a space
     * also counts, and whitespace is rejected separately by PASSWORD_NO_WHITESPACES.
     */
    public static final String PASSWORD_MIN_ONE_SPECIAL_CHARACTER_REGEX = ".*(?=.*[^a-zA-Z0-9]).*";
    public static final String PASSWORD_NO_WHITESPACES = "^\\S+$";
    public static final String PASSWORD_URLENCODE_PREFIX = "URLENCODE_";


    //General informations
    public static String EMAIL_GENERALE = "support@checkapp.example";
    //Device informations
    public static String OS_VERSION = String.valueOf(Build.VERSION.SDK_INT);
    public static String DEVICE_NAME = Build.MODEL;
    public static int DEVICE_PLATFORM = 2;
}
