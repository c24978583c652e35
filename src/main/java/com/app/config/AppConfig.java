/*
 * Holds app-wide settings as public static fields that any code may read or overwrite at run time.
 * Annotated fields carry Gson names for a JSON configuration. mainKey, photoDirectory and
 * interstitialAdUnitId have no such names and are set in code; AppController.onCreate fills in
 * photoDirectory. Fields without an initializer stay null, false or 0 until something assigns
 * them.
 */
package com.app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfig {

    /**
     * AppController.initAds checks this; when it is false, neither the banner nor the interstitial
     * is created.
     */
    @Expose
    @SerializedName("vdfjvbdfhjb")
    public static boolean adsEnabled = true;
    @Expose
    @SerializedName("gjgkgyut")
    public static String apiUrl;
    public static String mainKey = "isMain";
    @Expose
    @SerializedName("dfvdgdg")
    public static String homeUrl;
    @Expose
    @SerializedName("edwdsf")
    public static String updateUrl;
    @Expose
    @SerializedName("VDFVDfdf")
    public static String contactEmail;
    @Expose
    @SerializedName("dvfdfsd")
    public static String userIdPlaceholder;
    @Expose
    @SerializedName("fdcadfexa")
    public static String downloadedPhotoKey;
    @Expose
    @SerializedName("scdfvdrvf")
    public static String rateUrl;
    @Expose
    @SerializedName("dcdscscdsvfs")
    public static String supportUrl;
    @Expose
    @SerializedName("cdsdscsc")
    public static String uploadLabel;
    @Expose
    @SerializedName("gfdbdrgb")
    public static String photoSection;
    @Expose
    @SerializedName("djhfshbfhb")
    public static String appTitle;
    @Expose
    @SerializedName("hfesfb")
    public static String extraConfig;
    /**
     * Not serialized; AppController.onCreate sets it to a folder under the public Pictures
     * directory and creates the folder.
     */
    public static String photoDirectory;
    @Expose
    @SerializedName("hdufhdsu")
    public static int itemsPerPage = 25;
    @Expose
    @SerializedName("fgydjfgk")
    public static boolean loggedIn;
    public static String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    @Expose
    @SerializedName("jgvskjgj")
    public static boolean debugMode;
    @Expose
    @SerializedName("dkfkdsfj")
    public static String maintenanceMessage = "Server is currently undergoing maintenance. Please come back in 6 hours. Thanks for your patience!";
    @Expose
    @SerializedName("vjfvhjserbfjs")
    public static int[] retryIntervals = {1 * 60 * 1000, 2 * 60 * 1000 + 30 * 1000};
}
