package com.zentatec.ngx.settings;

import com.zentatec.ngx.util.SKLogging;

import java.io.File;

/**
 * Holds the settings for initialising the SDK
 */
public class SKMapsInitSettings {

    /**
     * Device type = High end
     */
    public static final byte DEVICE_TYPE_HIGH = 1;

    /**
     * Device type = Medium end
     */
    public static final byte DEVICE_TYPE_MEDIUM = 2;

    /**
     * Device type = Lower end
     */
    public static final byte DEVICE_TYPE_LOW = 3;

    /**
     * Cache sizes in bytes: 4096 * 1024 is 4 MiB; the road and shape caches below are 16 MiB and
     * 32 MiB.
     */
    public static final int POI_CACHE = 4096 * 1024;

    public static final int ROAD_CACHE = 16384 * 1024;

    public static final int SHAPE_CACHE = 32768 * 1024;

    /**
     * Tag used for logging
     */
    private static final String TAG = "SKMapInitSettings";

    /**
     * Instance of this class
     */
    private static SKMapsInitSettings instance = null;

    /**
     * True if the map should show native SDK logs
     */
    private boolean showLogs;

    /**
     * Location of the coreDump file
     */
    private String coreDumpPath;

    /**
     * The path used by the advisors files in order to be used at the evaluation (applied for exit/junction view and for signposts)
     */
    private String advisorResourcesPath = "";

    /**
     * The path used by the advisors for signposts
     */
    private String advisorVisualResourcesPath = "";

    /**
     * The path used by the advisors configuration files
     */
    private String advisorConfigResourcesPath = "";

    /**
     * The path to the SDK maps
     */
    private String mapsPath;

    private String commonResourcesPath;

    /**
     * The path to "map.ini" and the bubble images
     */
    private String mapResourcesPath;

    /**
     * The path to a read only map resources
     */
    private String readOnlyMapsPath = "";

    /**
     * The fast switch path
     */
    private String fastSwitchStylePath;

    /**
     * The fast switch style file name
     */
    private String fastSwitchStyleFileName;

    /**
     * The path to styles style files like schemeobjectconf.json, osmobjectconf.json and the three style files
     */
    private String currentMapStyleFilesFolderPath;

    /**
     * The languge code used by the application
     */
    private String languageCode = "en";

    /**
     * The name of the style json file, for instance "daystyle.json" (so it doesn't contain the color/font files)
     */
    private String currentMapStyleFileName = "daystyle.json";

    /**
     * Flag that indicated wheter or not the native engine uses online capabilities
     */
    private boolean onlineMode = true;

    /**
     * The device type, used for resources
     */
    private int deviceType = SKMapsInitSettings.DEVICE_TYPE_HIGH;

    /**
     * The map cache limit in bytes
     */
    private long cacheLimit = 100L * 1024L * 1024L;

    /**
     * The screen density
     */
    private float density = 1.0f;

    /**
     * Special constructor with private access that will be used to create the instance
     */
    private SKMapsInitSettings() {
    }

    /**
     * Returns the single instance of this class
     *
     * @return
     */
    public static SKMapsInitSettings getInstance() {
        // Lazy creation with no synchronization, so the first call should happen on one thread
        // before others read the settings.
        if (instance == null) {
            instance = new SKMapsInitSettings();
        }
        return instance;
    }

    /**
     * Returns the path used by the advisors configuration files
     *
     * @return
     */
    public String getAdvisorConfigResourcesPath() {
        return advisorConfigResourcesPath;
    }

    /**
     * Builds the config folder for one language from the advisor base path, e.g. base + "de" +
     * "/advisor_configfiles/"; unlike setMapResourcesPaths, it ends with a slash.
     */
    public String getAdvisorConfigResourcesPath(String string) {
        return getAdvisorResourcesPath() + string + "/advisor_configfiles/";
    }

    /**
     * Returns the path used by the advisors files in order to be used at the evaluation
     *
     * @return
     */
    public String getAdvisorResourcesPath() {
        return advisorResourcesPath;
    }

    /**
     * Returns the path used by the advisors for signposts
     *
     * @return
     */
    public String getAdvisorVisualResourcesPath() {
        return advisorVisualResourcesPath;
    }

    /**
     * Returns the map cache limit
     *
     * @return
     */

    public long getCacheLimit() {
        return cacheLimit;
    }

    /**
     * Returns the path to the common resources
     *
     * @return
     */
    public String getCommonResourcesPath() {
        return commonResourcesPath;
    }

    /**
     * Returns the path to coreDump file
     *
     * @return
     */
    public String getCoreDumpPath() {
        return coreDumpPath;
    }

    /**
     * Returns the name of the style json file, for instance "daystyle.json" (so it doesn't contain the color/font files)
     *
     * @return
     */
    public String getCurrentMapStyleFileName() {
        return currentMapStyleFileName;
    }

    /**
     * Returns the path to style files like schemeobjectconf.json, osmobjectconf.json and the three style files for the currently selected style
     *
     * @return
     */
    public String getCurrentMapStyleFilesFolderPath() {
        return currentMapStyleFilesFolderPath;
    }

    /**
     * Returns the density
     *
     * @return
     */
    public float getDensity() {
        return density;
    }

    /**
     * Returns the device type
     *
     * @return
     */
    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Returns the fast switch style file name
     *
     * @return
     */
    public String getFastSwitchStyleFileName() {
        return fastSwitchStyleFileName;
    }

    /**
     * Returns the fast switch style path
     *
     * @return
     */
    public String getFastSwitchStylePath() {
        return fastSwitchStylePath;
    }

    /**
     * Returns the application language code
     *
     * @return
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Returns the path to the map resources
     *
     * @return
     */
    public String getMapResourcesPath() {
        return mapResourcesPath;
    }

    /**
     * Returns the path to the map resources for the specified style
     *
     * @param index The index of the style
     * @return
     */
    public String getMapStyleFilesFolderPath(int index) {
        // Index 0 to 8 maps to a style folder under mapResourcesPath; any other index returns
        // null. The order must match getStyleFileName.
        String path = null;
        switch (index) {
            case 0:
                path = mapResourcesPath + "DayStyle/";
                break;
            case 1:
                path = mapResourcesPath + "NightStyle/";
                break;
            case 2:
                path = mapResourcesPath + "OutdoorStyle/";
                break;
            case 3:
                path = mapResourcesPath + "GrayscaleStyle/";
                break;
            case 4:
                path = mapResourcesPath + "BicycleStyle/";
                break;
            case 5:
                path = mapResourcesPath + "BicycleNightStyle/";
                break;
            case 6:
                path = mapResourcesPath + "ZentatecBikeStyle/";
                break;
            case 7:
                path = mapResourcesPath + "TrafficStyle/";
                break;
            case 8:
                path = mapResourcesPath + "SpeedCamStyle/";
                break;
        }
        return path;
    }

    /**
     * Returns the path to the SDK maps
     *
     * @return
     */
    public String getMapsPath() {
        return mapsPath;
    }

    /**
     * Returns the path to a read only map resources
     *
     * @return
     */
    public String getReadOnlyMapsPath() {
        return readOnlyMapsPath;
    }

    /**
     * Returns the name of the style json file for the specified style
     *
     * @param index The index of the style
     * @return
     */
    public String getStyleFileName(int index) {
        // Same index order as getMapStyleFilesFolderPath; an index outside 0 to 8 returns null and
        // is only logged.
        String path = null;
        SKLogging.writeLog(TAG, " getStyleFileName " + index, 0);
        switch (index) {
            case 0:
                path = "daystyle.json";
                break;
            case 1:
                path = "nightstyle.json";
                break;
            case 2:
                path = "outdoorstyle.json";
                break;
            case 3:
                path = "grayscalestyle.json";
                break;
            case 4:
                path = "bicyclestyle.json";
                break;
            case 5:
                path = "bicyclenightstyle.json";
                break;
            case 6:
                path = "skobblerbikestyle.json";
                break;
            case 7:
                path = "trafficstyle.json";
                break;
            case 8:
                path = "speedcamstyle.json";
                break;
        }
        return path;
    }

    /**
     * Returns true if online mode is used for the native engine
     *
     * @return
     */
    public boolean isOnlineMode() {
        return onlineMode;
    }

    /**
     * Returns true if the map should show native SDK logs
     *
     * @return
     */
    public boolean isShowLogs() {
        return showLogs;
    }

    /**
     * Sets the path used by the advisors configuration files
     *
     * @param advisorConfigResourcesPath
     */
    public void setAdvisorConfigResourcesPath(String advisorConfigResourcesPath) {
        this.advisorConfigResourcesPath = advisorConfigResourcesPath;
    }

    /**
     * Sets the path used by the advisors files in order to be used at the evaluation
     *
     * @param advisorResourcesPath
     */
    public void setAdvisorResourcesPath(String advisorResourcesPath) {
        this.advisorResourcesPath = advisorResourcesPath;
    }

    /**
     * Sets the path used by the advisors for signposts
     *
     * @param advisorVisualResourcesPath
     */
    public void setAdvisorVisualResourcesPath(String advisorVisualResourcesPath) {
        this.advisorVisualResourcesPath = advisorVisualResourcesPath;
    }

    /**
     * Sets the map cache limit in bytes
     *
     * @param cacheLimit
     */
    public void setCacheLimit(long cacheLimit) {
        this.cacheLimit = cacheLimit;
    }

    /**
     * Sets the path to the common resources
     *
     * @param commonResourcesPath
     */
    public void setCommonResourcesPath(String commonResourcesPath) {
        this.commonResourcesPath = commonResourcesPath;
    }

    /**
     * Sets the path to core dump file <br/>
     * Note: If the given path doesn't exist, it will be created
     *
     * @param coreDumpPath
     */
    public void setCoreDumpPath(String coreDumpPath) {
        // The directory is created before the path is stored; a failed mkdirs is not reported, so
        // the stored path may not exist.
        File file = new File(coreDumpPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.coreDumpPath = coreDumpPath;
    }

    /**
     * Sets the name of the style json file, for instance "daystyle.json" (so it doesn't contain the color/font files)
     *
     * @param currentMapStyleIndex
     */
    public void setCurrentMapStyleFileName(int currentMapStyleIndex) {
        // An unknown index stores null here, replacing the "daystyle.json" default.
        this.currentMapStyleFileName = getStyleFileName(currentMapStyleIndex);
    }

    /**
     * Sets the path to style files like schemeobjectconf.json, osmobjectconf.json and the three style files
     *
     * @param currentMapStyleIndex
     */
    public void setCurrentMapStyleFilesFolderPath(int currentMapStyleIndex) {
        this.currentMapStyleFilesFolderPath = getMapStyleFilesFolderPath(currentMapStyleIndex);
        SKLogging.writeLog(TAG, "Map style path " + currentMapStyleFilesFolderPath, 0);
    }

    /**
     * Sets the density
     *
     * @param density
     */
    public void setDensity(float density) {
        this.density = density;
    }

    /**
     * Sets the device type
     *
     * @param deviceType
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Sets the fast switch style file name
     *
     * @param fastSwitchStyleFileName
     */
    public void setFastSwitchStyleFileName(String fastSwitchStyleFileName) {
        this.fastSwitchStyleFileName = fastSwitchStyleFileName;
    }

    /**
     * Sets the fast switch style path
     *
     * @param fastSwitchStylePath
     */
    public void setFastSwitchStylePath(String fastSwitchStylePath) {
        this.fastSwitchStylePath = fastSwitchStylePath;
    }

    /**
     * Sets the application language code
     *
     * @param languageCode
     */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Sets the path to the map resources
     *
     * @param mapResourcesPath
     */
    public void setMapResourcesPath(String mapResourcesPath) {
        // Only sets the resources path; the derived paths are not updated. Use
        // setMapResourcesPaths to refresh them.
        this.mapResourcesPath = mapResourcesPath;
        File file = new File(mapResourcesPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Sets the path to the map resources
     *
     * @param mapResourcesPath
     */
    public void setMapResourcesPaths(String mapResourcesPath) {
        // The given path must end with a separator, because the derived paths are joined by plain
        // concatenation, e.g. "/sd/res/" gives "/sd/res/Maps/Advisor/".
        this.mapResourcesPath = mapResourcesPath;
        commonResourcesPath = mapResourcesPath + "Common/";
        File file = new File(mapResourcesPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        mapsPath = mapResourcesPath + "Maps/";
        advisorResourcesPath = mapsPath + "Advisor/";
        // The language is fixed to "en" here, not taken from languageCode, and no slash is added
        // at the end.
        advisorConfigResourcesPath = advisorResourcesPath + "en" + "/advisor_configfiles";
        advisorVisualResourcesPath = advisorResourcesPath + "Visual/";
        // Resets the current style to day style (index 0), so any style chosen earlier is
        // replaced.
        setCurrentMapStyleFilesFolderPath(0);
        setCurrentMapStyleFileName(0);
    }

    /**
     * Sets the path to the SDK maps
     *
     * @param mapsPath
     */
    public void setMapsPath(String mapsPath) {
        this.mapsPath = mapsPath;
    }

    /**
     * Sets the online mode for the native engine
     *
     * @param onlineMode
     */
    public void setOnlineMode(boolean onlineMode) {
        this.onlineMode = onlineMode;
    }

    /**
     * Sets the path to a read only map resources
     *
     * @param readOnlyMapsPath
     */
    public void setReadOnlyMapsPath(String readOnlyMapsPath) {
        this.readOnlyMapsPath = readOnlyMapsPath;
    }

    /**
     * True if the map should show native SDK logs
     *
     * @param showLogs
     */
    public void setShowLogs(boolean showLogs) {
        this.showLogs = showLogs;
    }

}
