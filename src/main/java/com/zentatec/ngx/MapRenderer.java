/*
 * Bridges an Android GL surface to a native map library: it loads the library, declares the native
 * entry points, and drives rendering, touch gestures and native callbacks. initializeMaps
 * registers this class's callback method names with the native side, then calls init and starts a
 * map version check. Touch handling, zoom and drag add pan, scale and rotation into shared delta
 * fields. onDrawFrame, on the GL thread, applies those deltas through transform, resets them, runs
 * any pending style switch or screen capture, renders, and records frame timing. Native callbacks
 * pass through the private lower-case methods to the listeners, so setMapView and the listeners
 * must be set before the surface callbacks and native events run.
 */
package com.zentatec.ngx;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.zentatec.ngx.listener.SKMapSurfaceListener;
import com.zentatec.ngx.listener.SKMapUpdateListener;
import com.zentatec.ngx.listener.SKNavigationListener;
import com.zentatec.ngx.listener.SKPOITrackerListener;
import com.zentatec.ngx.listener.SKRealReachListener;
import com.zentatec.ngx.listener.SKRouteListener;
import com.zentatec.ngx.listener.SKSearchListener;
import com.zentatec.ngx.model.SKExtendedRoutePosition;
import com.zentatec.ngx.model.SKPlace;
import com.zentatec.ngx.model.SKPointTypeName;
import com.zentatec.ngx.model.SKPosition;
import com.zentatec.ngx.model.SKRouteInfo;
import com.zentatec.ngx.model.SKRouteJsonAnswer;
import com.zentatec.ngx.model.SKTrackablePOIRule;
import com.zentatec.ngx.model.SKTrafficInfo;
import com.zentatec.ngx.model.SKTrailType;
import com.zentatec.ngx.model.SKVersionInformation;
import com.zentatec.ngx.settings.SKMapsInitSettings;
import com.zentatec.ngx.util.SKLibUtils;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.util.SKStreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Handles all native render and sets up navigation app this class should not be used
 * by client, use the map surface view instead
 * */
public final class MapRenderer implements GLSurfaceView.Renderer {

    /**
     * Passed to init as the mapsChunksUrl argument in initializeMaps.
     */
    public final static String MAPS_CHUNCKS_URL = "http://maps.example/ngxmaps/versioned/light/";

    private static final String TAG = "MapRenderer";

    static {
        // Runs once when the class is first loaded, so every native method below is bound before
        // any instance exists; if the library cannot be found, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("ngnative");
    }

    /**
     * Gets surface events from onDrawFrame, onSurfaceChanged, onSurfaceCreated, zoom, drag, touch
     * rotation and the download and metadata callbacks; most of these calls do not check it for
     * null.
     */
    private SKMapSurfaceListener mapSurfaceListener;

    private SKSearchListener searchListener;

    private SKRouteListener routeListener;

    private SKRealReachListener realReachListener;

    private SKMapUpdateListener mapUpdateListener;

    /**
     * Gets every navigation callback (free drive, route state, rerouting, speed, advice,
     * destination); none of them check it for null.
     */
    private SKNavigationListener navigationListener;

    private SKPOITrackerListener poiTrackerListener;

    /**
     * Window in milliseconds used in onTouchEvent: if the finger lifts within this time after a
     * second pointer lifted, the gesture counts as a pinch or rotate, not a pan.
     */
    private static final int TIMEOUT = 300;

    /**
     * class used to configure the map presented in the MapSurfaceView with various
     * configurations
     */
    private final SKMapsInitSettings mapInitSettings;

    /**
     * Distance in pixels between the first two pointers, taken when a second pointer goes down.
     */
    private float currentDistance;

    /**
     * Pinch midpoint given relative to the screen centre (m_originX/Y) and the centre itself
     * (m_centerX/Y), set on ACTION_POINTER_DOWN; zoom uses the origin to offset the pan.
     */
    private int m_originX, m_originY, m_centerX, m_centerY;

    /**
     * When false, two-finger moves never change deltaCourse, so the map cannot be rotated by
     * touch.
     */
    private boolean turnableMap = true;

    /**
     * Minimum two-pointer distance in pixels that a rotation needs; below it the rotation state
     * resets.
     */
    private float rotationLimit;

    /* frame stuff */
    private long mFrameStart;

    /**
     * Ring buffer of the last 12 frame durations in seconds, filled in onDrawFrame and averaged
     * for the debug info.
     */
    private double[] m_Frames = new double[12];

    /**
     * Next slot in m_Frames to overwrite; always kept in the range 0..11 by the modulo in
     * onDrawFrame.
     */
    private int m_Frameindex;

    /**
     * Running sum of all values in m_Frames, updated by subtracting the slot being replaced and
     * adding the new one, so no full re-sum is needed.
     */
    private double m_FrameValue;

    /**
     * Holds the last frame's duration for a moment, then the 12-frame average that goes to
     * onDebugInfo.
     */
    private double m_FrameTime;

    /**
     * Map centre and zoom from the previous frame; onDrawFrame compares them with the current ones
     * to decide whether to report a region change.
     */
    private double[] previousMapCenter;

    private float previousZoom;

    /**
     * Surface size in pixels from onSurfaceChanged; used for the viewport, the screen centre
     * during pinches and the capture buffer size.
     */
    private int width;

    private int height;

    /**
     * Set by requestCapture; the next onDrawFrame reads the pixels after rendering, clears this
     * flag and wakes threads waiting on the mapView monitor.
     */
    private boolean screenCaptureRequested;

    /**
     * Last captured frame, replaced on each capture and returned by getMapBitmap.
     */
    private Bitmap mapBitmap;

    /**
     * Animation type codes 1, 2 and 4 passed to the native inertia, speed factor, stopanimation
     * and notifytargettouch calls.
     */
    public static byte INERTIA_ANIMATION_PAN = 1;

    public static byte INERTIA_ANIMATION_ZOOM = 2;

    public static byte INERTIA_ANIMATION_ROTATE = 4;

    /**
     * Per-frame gesture increments: deltaX/deltaY in pixels divided by density, deltaScale as a
     * multiplier (1 means no change), deltaCourse in degrees. onDrawFrame applies them, then
     * resets them to 0 and 1. The Temp fields add up absolute rotation and scale since a pinch
     * began, so small rotations can be held back.
     */
    private float deltaX, deltaY, deltaCourse, deltaCourseTemp, deltaScale = 1.0f, deltaScaleTemp;

    /**
     * Angle in degrees of the line between the first two pointers on the last move; -360 means no
     * earlier angle, so the next move only records one.
     */
    private double currentAngle;

    /**
     * Screen density from the init settings; pixel deltas are divided by it before they go into
     * deltaX/deltaY.
     */
    private float density;

    /**
     * flag indicating if the initialization should take place or the surface is only
     * recreated due to a resume action
     */
    private boolean mInit = true;

    private boolean zoomInertialAnimationsEnabled = true;

    private boolean panInertialAnimationsEnabled = true;

    private boolean rotateInertialAnimationsEnabled = true;

    /**
     * True from a second pointer going down until the rotation threshold is passed or the finger
     * lifts; while it is true, onTouchEvent holds back rotation below the threshold.
     */
    private boolean touchRotationsStarted;

    private long lastDragTime;

    private long lastPointerUpTime;

    private float lastDeltaX, lastDeltaY;

    /**
     * Set on a touch down that is not part of a double tap; drag does nothing until it is set.
     */
    private boolean m_ContinueTouch;

    /**
     * True between reroutingcallback and the matching route-complete callback; while it is true,
     * route state updates are dropped and the next new route goes to the navigation listener.
     */
    private boolean reroutingStarted;

    /**
     * Whether the fast switch style is loaded on the native side; passed to reseteglcontext when
     * the GL context is rebuilt.
     */
    private boolean fastSwhichStyleLoaded = false;

    private boolean isOnlineMode;

    private boolean showBuldings;

    /**
     * Requests handled on the GL thread in onDrawFrame: activate loads the fast style, switchStyle
     * switches style (fast if fastSwitchStyleEnabled is set), deactivate unloads it; each flag is
     * cleared once it has been handled.
     */
    private boolean fastSwitchStyleEnabled;

    private boolean activateSwitchStyle;

    private boolean deactivateSwitchStyle;

    private boolean switchStyle;

    private int mapStyle;

    private SKMapSurfaceView mapView;

    private boolean isDirty;

    private long cacheLimit;

    private byte deviceType;

    private boolean internalCheckVersion;

    /**
     * Set through setmConfigChooser; when present and it uses coverage antialiasing, onDrawFrame
     * also clears the coverage buffer.
     */
    private SKMultisampleConfigChooser mConfigChooser;

    /**
     * Maps onscreen coordinates to objects "under" them, if any
     *
     * @param x x screen coordinate
     * @param y y screen coordinate
     * @param layerFilter layer filter
     * @param vectorialMode vectorial mode flag
     * */
    protected native int[] getobjectlocation(int x, int y, int layerFilter, boolean vectorialMode);

    protected native float existingtilespercentage(float mercatorX, float mercatorY,
            int zoomLevel, short style);

    /**
     * Initializes the map library with the resource paths, style files, density, language
     * and cache sizes.
     */
    private native void init(String commonResourcePath, String mapStyleFilesFolderPath, 
            String currentMapStyleFilePath, String styleFileName, String defaultMapStyleFileName,
            String mapsPath, String localMapsPath, String advisorConfigResourcesPath,
            String advisorResourcesPath, String advisorVisualResourcesPath, String mapsChunksUrl, 
            String redPinImageId, String greenClusterIconId, String greenDotImageId,
            float density, int is3DBuildingsUsed, int trialVersion, boolean shouldClearCache,
            int registerType, boolean isUpgrading, String settingsLanguage, int displayType,
            int textureCacheSize, int imageCacheSize, int tilePixels, String versionFileName);

    protected native boolean addpackage(String packageName, String filePath, int state);

    public native int nearbysearch(double longitude, double latitude, int radius, String searchTerm,
            int searchType, boolean fullSearchOnly, int searchSort, int[] categoryIds);

    public native byte[] getcurrentposition(boolean withTimestamp);

    protected native boolean enableproxy(int type, boolean enable);

    protected native boolean setproxy(int type, String host, int port);

    public native void setdisplaymaintrackonly(boolean display);

    public native byte[] getadvicelist(boolean advicePlainText);

    public native void setroutefromgpxfile(String gpxFilePath, int routeMode,
            boolean zoomToRouteAfter, boolean avoidTolls, boolean avoidHighways,
            boolean returnCountryCodes);

    public native void setroutefromgpxtrack(String trackName, String gpxFilePath, int routeMode,
            boolean zoomToRouteAfter, boolean avoidTolls, boolean avoidHighways,
            boolean returnCountryCodes);

    public native SKRouteInfo getrouteinfo(int routeId);

    protected native SKTrailType gettrailtype();

    protected native SKPosition[] gettrailpoints();

    public native SKPosition[] gettrackpoints(String filePath, String trackName);

    protected native void settrailpoints(double[] longitudes, double[] latitudes);

    public native void settrackpoints(double[] longitudes, double[] latitudes);

    public native void cleartracks();

    public native void allowrouterendering(boolean allow);

    protected native void cleartrail();

    protected native void showheadingtriangle(boolean visible);

    protected native void settrailtype(boolean dotted, float[] color, int size);

    protected native void showposition(boolean visible);

    protected native void setshowtrail(boolean show);

    protected native void showstreetnamesaspopups(boolean visible);

    protected native void show3dbuildings(boolean show);

    protected native void removeallobjects();

    protected native boolean removeobject(int objectId);

    protected native int addobjectcircle(double longitude, double latitude, float radius,
            int strokeStyle, float[] strokeColor, float[] fillColor, int layer,
            int zIndex, int screenLockType);

    protected native int addobjectmaskcircle(double longitude, double latitude, float radius,
            int strokeStyle, float[] strokeColor, float[] fillColor, int layer,
            float maskOpacity, int zIndex, int screenLockType);

    protected native int addobjectmaskpolygon(double[] longitudes, double[] latitudes,
            float[] fillStyle, float[] strokeStyle, int layer, float maskAlpha,
            int order, int screenLockType);

    protected native int addobjectpolygon(double[] longitudes, double[] latitudes,
            float[] fillStyle, float[] strokeStyle, int layer, int order, int screenLockType);

    protected native void setposition(double longitude, double latitude, float bearing,
            boolean keepZoomLevel);

    protected native double[] getposition();

    protected native void setheading(float heading, boolean useAnimation);

    protected native float getzoom();

    protected native double[] getboundingbox();

    protected native void fitrealreachinview(int topPadding, int leftPadding, int bottomPadding,
            int rightPadding, boolean animated);

    protected native int[] getrealreachboundingbox();

    protected native void setrealreach(byte reachStart, byte reachInterpolation,
            byte connectionMode, float reachExponent, int mercatorX, int mercatorY,
            float[] propColors, int reps, boolean reachShowPos1ForOverrouting, boolean showCenter,
            boolean isClockwise);

    protected native double[] getviewpositiongps();

    protected native void setmeasurementunit(int unitType);

    protected native int getmeasurementunit();

    protected native double[] gpstomercator(double longitude, double latitude);

    protected native double[] gpstoscreen(double longitude, double latitude);

    protected native double[] mercatortogps(double mercatorX, double mercatorY);

    protected native double[] mercatortoscreen(double mercatorX, double mercatorY);

    protected native double[] screentogps(double x, double y);

    protected native double[] screentomercator(double x, double y);

    protected native boolean checkPackage(String packageName, String localHashedMd5);

    protected native boolean deletepackage(String packageName);

    protected native String[] gettilesinboundingbox(int latmax, int lonmin,
            int latmin, int lonmax, int pagemin, int pagemax, int zoom,
            byte style);

    protected native String getspecifictile(int tileX, int tileY, int mapZoom,
            int style);

    protected native int getcustompoi(double latitude, double longitude);

    protected native void deletecustompoi(int id);

    protected native int[] getcustompois(double latitude, double longitude);

    protected native byte[] getclustercustompois(double x, double y);

    protected native int[] getclustercenterindex(double x, double y);

    protected native byte[] getclustermappois(double x, double y);

    protected native byte[] getmappoi(double latitude, double longitude);

    protected native byte[] getpoi(double x, double y);

    protected native void deselectclusterobjects();

    protected native void setactiveclusteritem(int uniqueId, int rasterBlockIndex, int rankingId,
            boolean drawOnTop);

    protected native void deletecustompois(int[] customPoiIdsArray);

    protected native void addcustompois(int[] uniqueIds, double[] mercatorsX, double[] mercatorsY,
            int[] textureIds, int[] mapTextureIds, int[] clusterTextureIds, String[] colors,
            int[] layers, int[] priorities, int[] zoomLevels, int[] xPixels, int[] yPixels);

    protected native void addcustompoi(int uniqueId, double mercatorX, double mercatorY,
            int textureId, int mapTextureId, int clusterTextureId, String color, int layer,
            int priority, int zoomLevel, int xPixels, int yPixels);

    protected native void deleteallcustompois();

    protected native void addscreenuserpoi(int uniqueId, String name, double x, double y,
            int userPoiTextureId, int iconId, int distanceToCenterIcon, int layer, int order);

    protected native void addcustompoiext(int id, double latitude, double longitude, int category,
            int subCategory, int rank, String name, int minZoom, int maxZoom, int groupIndex,
            int iconIndex, int spriteIndex, String extra);

    protected native void addgpsuserpoi(int uniqueId, String name, double longitude,
            double latitude, int userPoiTextureId, int iconId, int distanceTextureId, int layer,
            int order);

    protected native void addcustomicon(int uniqueId, double mercatorX, double mercatorY,
            int textureId);

    /**
     * 
     * @param id the category id to be set
     * @param type the type of the poi which sets the category
     */
    protected native boolean setcustompoitype(int id, int type);

    protected native void setccpicon(int iconType);

    protected native String formatdistancefordisplay(int distance);

    protected native String getmapbaseurl();

    /**
     * @param cacheLimit the cacheLimit to set
     */
    protected native void setcachelimit(long cacheLimit);

    /**
     * @return the cache size
     */
    protected native double getcachesize();

    protected native void deletecacheolderthan(long timestamp);

    protected native int revisionnumber();

    private native int setpoitrackercallbacks(String pointsInRadiusCallbackMethod,
            String signalPoisCallbackMethod);

    public native void testcrash();
    
    private native void registercoredump(String coreDumpFilePath);

    /**
     * Registers the JNI class path and the names of the private callback methods below;
     * initializeMaps passes those names, so renaming a callback method breaks the native call to
     * it.
     */
    private native int setup(String advisorClassName, String refreshContentClassName,
            String routeComputationCompletedClassName, String downloadClassName,
            String searchFinishClassName, String requestDownloadClassName,
            String versionAvailableClassName, String serverLikeComputationCompletedClassName,
            String allRoutesComputationCompletedClassName, String newMetadataCallbackClassName,
            String fetchRealReachClassName, String needInternetConnectionClassName);

    /**
     * Sets the viewport of the screen.
     * 
     * @param x x coordinate of the view port
     * @param y y coordinate of the view port
     * @param width width of the viewport
     * @param height height of the viewport
     */
    private native int setviewport(int x, int y, int width, int height);

    /**
     * Called once per frame from onDrawFrame, after setviewport.
     */
    private native boolean render();

    /**
     * Applies pan, scale factor and rotation increments to the native view; onDrawFrame and the
     * surface setup calls pass the accumulated delta fields.
     */
    protected native boolean transform(float deltaX, float deltaY, float scale, float rotation);

    private native void setanimationspeedfactor(int animationType, float factor);

    private native void setinertiadeceleration(int animationType, float deceleration);

    protected native boolean setlanguage(String languageCode);

    /**
     * Registers the navigation callback method names of this class, as setup does for map events.
     */
    private native int setupnavigation(String className,
            String freeDriveCallbackClassName, String navigationCallbackClassName,
            String reroutingFinishClassName, String rerouteDestinationCallbackClassName,
            String speedExceededClassName, String signalNewAdviceClassName);

    protected native void setdeveloperkey(String publicKey);

    private native void initgl(boolean surfaceViewHidden, boolean mapCenterFirstValid,
            boolean showMap);

    protected native void setonline(boolean online);

    private native void setinitialspeedfactor(int animationType, float factor);

    private native void setdensity(float density);

    public native int getpositionerinuse();

    public native boolean selectpositioner(int positionerType);

    protected native void setnorthindicator(boolean visible, int x, int y);

    protected native void setviewterrain(boolean terrain);

    public native void switchview(boolean view);

    public native boolean setmatchedmode(boolean matched);

    protected native void smoothcenteronposition(boolean enabled);

    protected native void stopanimation(int animationType);

    private native int getupdatetime();

    private native void loadfaststyle();

    private native void unloadfaststyle();

    private native void fastswitchstyle(String mapStyleFilesFolderPath);

    private native void switchstyle(String mapStyleFilesFolderPath, String currentMapStyleFilePath,
            int deviceType);

    protected native void updateworldtextures();

    /**
     * Starts an inertia animation toward a target value; not called in the shown code.
     */
    private native void inertiatarget(int animationType, float zoom, float speedFactor);

    /**
     * Reports the current target value of a rotate or zoom gesture; up=true marks the release that
     * lets inertia run.
     */
    private native void notifytargettouch(int animationType, float value, boolean up);

    /**
     * Reports the single-finger position during a pan; up=true on release starts pan inertia.
     */
    private native void notifypositiontouch(int positionX, int positionY, boolean up);

    private native void inertiapan(double velocityX, double velocityY, float factor);

    public native float getangle();

    public native void setangle(float angle);

    public native void setautozoom(boolean autoZoom);

    protected native void centeronuserposition(double longitude, double latitude);

    protected native boolean followheading(boolean follow);

    protected native boolean followpositions(boolean follow);

    protected native boolean reportnewposition(double latitude, double longitude, double bearing,
            double speed, double accuracy);

    protected native boolean reportnewheading(double heading);

    public native boolean reportnewdeviceorientation(int orientation);

    public native boolean reportdevicemotion(double accelerationX, double accelerationY,
            double accelerationZ, double rotationX, double rotationY, double rotationZ);

    /**
     * Rebuilds native GL resources after the surface was recreated, keeping the fast style loaded
     * if the flag says so.
     */
    private native int reseteglcontext(boolean fastSwhchStyleLoaded);

    protected native void setzoom(float zoom);

    protected native void zoominat(double longitude, double latitude, float zoom,
            boolean useAnimation, int duration);

    protected native void setboundingbox(double latmin, double lonmin,
            double latmax, double lonmax, float angle);

    public native void centeronposition();

    public native void blockroads(double radius);

    public native void unblockallroads();

    public native boolean setcurrentroutebyuniqueid(int routeId);

    /**
     * Requests a route calculation between the given start and destination.
     */
    public native void setroute(double startLongitude, double startLatitude,
            double destinationLongitude, double destinationLatitude, int routeConnectionMode,
            int routeMode, boolean zoomToRoute, int routeCorridorWidthInMeters,
            boolean downloadRouteCorridor, boolean waitForCorridorDownload,
            boolean destinationIsPoint, boolean avoidTollRoads, boolean avoidHighways,
            int noOfRoutes, boolean returnCountryCodes, boolean returnExtendedPoints);

    public native void clearroutes(boolean clearAll);

    public native boolean navigate(boolean start);

    public native void zoomtoroute(float centerFactorX, float centerFactorY, int routeId,
            int topMargin, int horizontalMargin, int bottomMargin);

    public native void addauxroutegps(double[] points, int pointsCount, double[] otherPoints,
            int otherPointsCount, int firstValue, int secondValue, float width);

    public native void addauxroutemerc(int[] points, int pointsCount, int[] otherPoints,
            int otherPointsCount, int firstValue, int secondValue, float width);

    public native void clearauxroutes();

    public native void showauxroutes(boolean show);

    public native boolean setroutesimulationspeed(int value);

    public native boolean increaseroutesimulationspeed(int value);

    public native boolean decreaseroutesimulationspeed(int value);

    public native boolean startroutesimulation();

    public native boolean stoproutesimulation();

    /**
     * Pauses the simulation of the current route, if started.
     */
    public native boolean pauseroutesimulation();

    /**
     * Resumes the simulation of the current paused route, if started.
     */
    public native boolean resumeroutesimulation();

    public native boolean startpositionreplay(String routePointsString);

    public native boolean stoppositionreplay();

    public native boolean pausepositionreplay();

    public native boolean resumepositionreplay();
    
    public native double getcurrentspeed();

    public native void setspeedlimitincity(double speedLimit);

    public native void setspeedlimitoutsidecity(double speedLimit);
    
    /**
     * Start logging the positions at each interval of time specified.
     * 
     * @param logName
     * @param samplingRate
     * @return true if success, false otherwise
     */
    public native boolean startloggingpositions(String logName, int samplingRate);
    
    /**
     * Pause logging the positions, if started.
     * 
     * @param logId
     * @return true if success, false otherwise
     */
    public native boolean pauseloggingpositions(int logId);
    
    /**
     * Resume logging the positions, if started.
     * 
     * @param logId
     * @return true if success, false otherwise
     */
    public native boolean resumeloggingpositions(int logId);
    
    /**
     * Stop logging positions, if started.
     * 
     * @param logId
     * @return true if success, false otherwise
     */
    public native boolean stoploggingpositions(int logId);

    public native boolean settrackedpois(int[] itemIds, int[] types, double[] latitudes,
            double[] longitudes, double[] headings, String[] polygonPoints);

    public native int[] selectpoisfromtheroute(int[] itemIds, int[] types, double[] latitudes,
            double[] longitudes, double[] distances, int[] results);

    public native boolean reportreferenceheading(double heading);

    public native byte[] getpackagelist();

    public native int addmapstorage(String storagePath);

    public native boolean changedefaultstorage(int storageKey);

    public native boolean removerecursive(String path, boolean removeRoot);

    public native boolean setreplayrate(double rate);

    public native boolean debugpositions(boolean fromPositionManager, boolean fromPositionProcessor);

    public native int getgpsaccuracy();

    public native void setlogpath(String logPath);

    public native void enablelogcomponent(int component, int level, boolean toFile,
            boolean toConsole);

    public native void setadvisorconfigpath(String advisorConfigPath);

    public native boolean usepositionsmoothing(boolean value);

    protected native boolean finalizelibrary();

    public native int getdefaultmaprepokey();

    public native boolean deletemapstorage(int mapRepoKey);

    /**
     * Gets the GPS points of the main route
     */
    public native byte[] getrouteasgpspoints();

    /**
     * Gets the mercator points of the main route
     * 
     * @return the array of mercator points of the route
     */
    public native byte[] getrouteasmercatorpoints();

    public native SKExtendedRoutePosition[] getrouteasextendedpoints();

    /**
     * Gets the country codes traversed by a route
     */
    public native String[] getcountriestraversedbyroute(int route);

    public native byte[] getroutebyuniqueidasgpspoints(int uniqueIdentifier);

    /**
     * Returns the countries traversed by the route identified by the given unique id.
     */
    public native String[] getroutebyuniqueidastraversedcountries(int uniqueIdentifier);

    /**
     * Returns the GPS points of the route at the given index as extended points
     */
    public native SKExtendedRoutePosition[] getrouteasextendedpointsbyrouteindex(int routeIndex);

    /**
     * Returns the GPS points of the route with the given unique id as extended points
     */
    public native SKExtendedRoutePosition[] getroutebyuniqueidasextendedpoints(int uniqueIdentifier);

    public native byte[] getrouteasmercatorpoints(int routeIndex);

    /**
     * 
     * @return the number of routes calculated
     */
    public native int getnumberofroutes();

    public native int getcurrentrouteindex();

    public native int getrouteidfromindex(int index);

    public native int getroutedistance(int routeId);

    public native int getroutetime(int routeId);

    public native boolean getroutestatus(int routeId);

    public native void setroutewithdifferentmodes(double startLongitude,
                                                  double startLatitude,
                                                  double destinationLongitude,
                                                  double destinationLatitude,
                                                  int routeConnectionMode,
                                                  boolean zoomToRoute,
                                                  int routeCorridorWidthInMeters,
                                                  boolean downloadRouteCorridor,
                                                  boolean waitForCorridorDownload,
                                                  boolean destinationIsPoint,
                                                  boolean avoidTollRoads,
                                                  boolean avoidHighways,
                                                  byte[] routeModes,
                                                  boolean returnCountryCodes,
                                                  boolean returnExtendedPoints);

    /**
     * Used to check the installed versions against the remote versions
     */
    protected native boolean updatemapversion(int mode);

    /**
     * @return int updatemapversionstatus
     */
    protected native int updatemapversionstatus();

    /**
     * This method is used to return the actual version of the renderer map
     */
    protected native int getrenderermapversion();

    /**
     * This method is used to get the versions of Mapsets installed by SDK
     */
    protected native int[] getlocalmapversionlist();

    /**
     * This method is used to get the remote versions of the Mapsets
     */
    protected native SKVersionInformation[] getremotemapversionlist();

    /**
     * This method is used to get the local version of the Mapsets installed by SDK
     */
    protected native int getlocalmapversion();

    /**
     * This method is used in order to set the current maps version to the given remote
     * version
     */
    protected native boolean updatetoversion(int version);

    protected native void realreachswitch(boolean show);

    public native boolean forcerequestupdatetrackedpois();

    public native SKRouteJsonAnswer getonboardjsonanswer();

    public native void setroutebyonboardrequest(String jsonString);

    public native void addtrafficinfo(int[] tileNumbers, int[] segmentIndexes, boolean[] directions,
            int[] trafficClasses);

    public native void cleartrafficinfo();

    public native boolean inrixtrafficadapterinit(String path);

    public native SKTrafficInfo[] inrixtrafficadapterconvert(int index);

    public native void inrixtrafficadapterclear();

    public native int addresssearch(String countryCode, String state, String city,
            String street, String houseNumber, boolean fullSearchOnly);

    public native boolean categorysearch(String category, double latitude, double longitude,
            int radius);

    public native int onelinesearch(String searchTerm, String sortType, boolean fullSearchOnly);

    public native boolean multistepsearch(String categoryId, long mapObjectUniqueId,
            String filter, short searchType);

    public native boolean getautocompletelist(String countryCode, String state, String city,
            String street, String houseNumber, int listLevel);

    public native void cancelsearch();

    public native void setsearchfromfiles(boolean fromFiles);

    public native void setsearchmaxresultnumber(int maxResults);

    public native byte[] reversegeocodeposition(float x, float y);

    public native byte[] reversegeocodemercatorposition(float x, float y);

    /**
     * Native callbacks are registered before init so that events raised during init and the
     * version check find their handlers. internalCheckVersion is set before updatemapversion so
     * that newversioncallback treats the result as the startup check, where it may pin the local
     * map version.
     */
    protected void initializeMaps() {
        setup("com/zentatec/ngx/MapRenderer", "refreshcallback", "routecompletecallback",
                "downloadcallback", "searchfinishcallback", "requestdownloadcallback",
                "newversioncallback", "serverlikecomputationcompletecallback",
                "allroutescompletedcallback", "metadatacallback", "realreachcallback",
                "needinternetconnectioncallback");
        setupnavigation("com/zentatec/ngx/MapRenderer", "updatefreedrivestatecallback",
                "updateroutestate", "reroutingcallback", "destinationreached", "speedexceeded",
                "signalnewadvice");
        setpoitrackercallbacks("updatepoisinradiuscallback", "signalpoiscallback");
        SKLogging.writeLog(TAG, " INITIALIZE SK MAPS WITH SETTINGS ", 0);
        // A core dump path is registered only when one is configured.
        final String coreDumpPath = SKMapsInitSettings.getInstance().getCoreDumpPath();
        if (coreDumpPath != null) {
            registercoredump(coreDumpPath);
        }
        SKLogging.writeLog(TAG, "versionFileName = " + "version_valvovio_android.txt", 0);
        // The speed camera style folder and file are passed as init's styleFileName and
        // defaultMapStyleFileName arguments, while the current style folder and file fill the
        // earlier path arguments.
        final String mapStyleFilesFolderPath = mapInitSettings
                .getMapStyleFilesFolderPath(SKMapSurfaceView.SPEEDCAM_STYLE);
        final String mapStyleFilePath = mapStyleFilesFolderPath
                + mapInitSettings.getStyleFileName(SKMapSurfaceView.SPEEDCAM_STYLE);
        // density is stored because the touch and zoom code divide pixel deltas by it.
        density = mapInitSettings.getDensity();
        SKLogging.writeLog(TAG, "Json file " + mapInitSettings.getCurrentMapStyleFilesFolderPath()
                + mapInitSettings.getCurrentMapStyleFileName(), 0);
        // The numeric literals near the end go, by position, to the registerType,
        // textureCacheSize, imageCacheSize and tilePixels parameters.
        init(mapInitSettings.getCommonResourcesPath(),
                mapInitSettings.getCurrentMapStyleFilesFolderPath(),
                mapInitSettings.getCurrentMapStyleFilesFolderPath()
                + mapInitSettings.getCurrentMapStyleFileName(), mapStyleFilesFolderPath,
                mapStyleFilePath, mapInitSettings.getMapsPath(), mapInitSettings.getReadOnlyMapsPath(),
                mapInitSettings.getAdvisorConfigResourcesPath(),
                mapInitSettings.getAdvisorResourcesPath(), mapInitSettings.getAdvisorVisualResourcesPath(),
                MAPS_CHUNCKS_URL, "", "", 
                "", density, 0, 0, true, 7,
                true, mapInitSettings.getLanguageCode(), SKLibUtils.getDeviceType(),
                16777216, 33554432,
                4194304, "version_valvovio_android.txt");
        setcachelimit(mapInitSettings.getCacheLimit());
        setonline(mapInitSettings.isOnlineMode());
        setlanguage(mapInitSettings.getLanguageCode());
        internalCheckVersion = true;
        updatemapversion(3);
    }
    
    /**
     * This method is used to set up the tracking of pois.
     * 
     * @param maxNoOfRegisteredPois : maximum number of pois to be tracked
     * @param radius : the radius
     */
    public native void setuppoitracker(int maxNoOfRegisteredPois, double radius);
    
    /**
     * This method is used to set a kind of rules for tracking a poi type
     * 
     * @param scpRule : contains the data about the rules
     * @param typeCode : code of the poi type
     */
    public native boolean setrulesforpoitype(SKTrackablePOIRule scpRule, int typeCode);
    
    /**
     * This method is used to get a kind of rules from a poi type
     * 
     * @param typeCode : code of the POI type
     * 
     * @return Rules for the given POI type
     */
    public native SKTrackablePOIRule getrulesforpoitype(int typeCode);

    /**
     * This method is used to enable/disable the POI tracker.
     * 
     * @param enable true=enable false=disable
     */
    public native boolean usepoitracker(boolean enable);

    public native boolean loadtracksfromfile(String path, int fileType);

    public native boolean setmaintrack(String gpxName, String trackName);

    public native SKPointTypeName[] getcurrenttracktypesandnames();

    public native boolean showloadedtrack(int duration, String fileName, String trackName,
            boolean showArrows, boolean showPointsOfInterests);
    
    public native boolean showloadedtracks(int duration, String[] fileNames, String[] trackNames,
            boolean showArrows, boolean showPointsOfInterests);

    public native void showtrackflags(boolean show);

    public native void fittrackinview(boolean useAnimation);

    /**
     * start switch style request
     * 
     */
    protected void shouldActivateFastSwitchStyle() {
        activateSwitchStyle = true;
    }

    /**
     * deactivate switch style request
     * 
     */
    protected void shouldDeactivateFastSwitchStyle() {
        deactivateSwitchStyle = true;
    }

    /**
     * perform fast switch style call
     * 
     */
    protected void performeFastSwitchStyle() {
        fastSwitchStyleEnabled = true;
    }

    /**
     * Multiplies deltaScale, so several calls before a frame add up: 1.2 then 1.5 gives 1.8.
     * Outside navigation follower mode it also pans by the pinch origin times (1 - zoom): origin
     * (100, 0), zoom 2, density 2 gives tempx -100 and deltaX -50. A zoom of exactly 1 changes
     * nothing and does not request a render.
     */
    protected void zoom(float zoom) {
        deltaScale = deltaScale * zoom;

        if (zoom != 1.0) {
            if (mapView.getMapFollowerMode() != SKMapSurfaceView.MAP_FOLLOWER_MODE_NAVIGATION) {
                final int tempx = (int) (m_originX * (1.0f - zoom));
                final int tempy = (int) (m_originY * (1.0f - zoom));
                this.deltaX += tempx / density;
                this.deltaY += tempy / density;
            }
            mapView.requestRender();
            mapSurfaceListener.onActionZoom();
        }
    }

    /**
     * Returns the pixel distance between pointers 0 and 1, or 0 with fewer than two pointers; for
     * (0,0) and (3,4) it returns 5.
     */
    private float calcDistance(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt(x * x + y * y);
        } else {
            return 0.0f;
        }
    }

    protected void enablePanInertialAnimations(boolean enable) {
        this.panInertialAnimationsEnabled = enable;
    }

    protected void enableRotateInertialAnimations(boolean enable) {
        this.rotateInertialAnimationsEnabled = enable;
    }

    protected void enableZoomInertialAnimations(boolean enable) {
        this.zoomInertialAnimationsEnabled = enable;
    }

    /**
     * Only acts after a touch down has set m_ContinueTouch. A non-zero move is kept as
     * lastDeltaX/Y; with add=false the render and pan event still fire but the map does not move.
     * Deltas are divided by density, so 30 px at density 1.5 adds 20.
     */
    protected void drag(float x, float y, boolean add) {
        if (m_ContinueTouch) {
            if (x != 0 || y != 0) {
                lastDeltaX = x;
                lastDeltaY = y;
            }
            if (add) {
                deltaX += x / density;
                deltaY += y / density;
            }

            lastDragTime = System.currentTimeMillis();
            mapView.requestRender();
            mapSurfaceListener.onActionPan();
        }
    }

    /**
     * initgl must run first, because the later calls change native view and inertia state. The
     * current centre and zoom are saved so that the first frame compares against them. Pan inertia
     * gets factor 30 and deceleration 0.85; rotate and zoom get 60 and 0.6. Any deltas that built
     * up before the surface existed are applied at the end.
     */
    private void setInitSurfaceSetup() {
        initgl(false, true, false);
        previousMapCenter = mapView.getMapCenter();
        previousZoom = getzoom();
        switchview(false);
        setTurnableMap(turnableMap);
        setviewterrain(false);
        showstreetnamesaspopups(true);
        setinitialspeedfactor(INERTIA_ANIMATION_PAN, 30f);
        setinertiadeceleration(INERTIA_ANIMATION_PAN, 0.85f);
        setinitialspeedfactor(INERTIA_ANIMATION_ROTATE, 60f);
        setinertiadeceleration(INERTIA_ANIMATION_ROTATE, 0.6f);
        setinitialspeedfactor(INERTIA_ANIMATION_ZOOM, 60f);
        setinertiadeceleration(INERTIA_ANIMATION_ZOOM, 0.6f);
        transform(deltaX, deltaY, deltaScale, deltaCourse);
    }

    protected double getDeltaCourse() {
        return deltaCourse;
    }

    protected boolean isZoomInertialAnimationsEnabled() {
        return zoomInertialAnimationsEnabled;
    }

    protected boolean isPanInertialAnimationsEnabled() {
        return panInertialAnimationsEnabled;
    }

    protected boolean isRotateInertialAnimationsEnabled() {
        return rotateInertialAnimationsEnabled;
    }

    protected boolean isTurnableMap() {
        return turnableMap;
    }

    protected void setTurnableMap(boolean turnableMap) {
        this.turnableMap = turnableMap;
    }

    /**
     * Tells if the given map region is equal with the previously set one, within a small
     * tolerance.
     * 
     * @param firstLatitude The first latitude of the upper left point.
     * @param firstLongitude The first longitude of the upper left point.
     * @param secondLatitude The second latitude of the upper left point.
     * @param secondLongitude The second longitude of the upper left point.
     * @param firstZoom The map zoom scale factor.
     * @param secondZoom The map zoom scale factor.
     * @return <code>true</code> if the two regions are equal, <code>false</code> if not
     */
    private boolean isMapRegionEqual(double firstLatitude, double firstLongitude,
            double secondLatitude, double secondLongitude, double firstZoom, double secondZoom) {
        // Equal only if each compared coordinate and zoom difference is at most 0.000001; a
        // latitude change of 0.00001 makes it false.
        boolean equal = false;
        if (Math.abs(firstLatitude - secondLatitude) <= 0.000001d) {
            if (Math.abs(firstLongitude - secondLongitude) <= 0.000001d) {
                if (Math.abs(previousZoom - secondZoom) <= 0.000001d) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    protected MapRenderer(SKMapsInitSettings mapInitSettings) {
        this.mapInitSettings = mapInitSettings;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.opengl.GLSurfaceView$Renderer#onDrawFrame(javax.microedition.khronos.
     * opengles.GL10)
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // The colour and depth buffers are cleared every frame unless the manufacturer and model
        // strings match the one pair tested here.
        if (!(Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("Nexus 4")
                && !Build.MODEL.equals("Nexus 7"))) {
            int mask = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;
            if (mConfigChooser != null) {
                // The extra coverage bit is set only when the chosen EGL config uses coverage
                // antialiasing.
                if (mConfigChooser.usesCoverageAa()) {
                    // coverage buffer bit (GL_COVERAGE_BUFFER_BIT_NV)
                    mask |= 0x8000;
                }
            }
            gl.glClear(mask);
        }
        // Style requests run in the order load, switch, unload, so a load and a switch requested
        // before the same frame both run before rendering.
        if (activateSwitchStyle) {
            SKLogging.writeLog("MapRenderer onDrawFrame", "LOAD FAST SWITCH STYLE ", 0);
            loadfaststyle();
            fastSwhichStyleLoaded = true;
            activateSwitchStyle = false;
        }
        if (switchStyle) {
            String mapStyleFilesFolderPath = mapInitSettings.getCurrentMapStyleFilesFolderPath();
            String currentMapStyleFileName = mapInitSettings.getCurrentMapStyleFileName();
            if (fastSwitchStyleEnabled) {
                SKLogging.writeLog(TAG, "FAST SWITCH STYLE ", 0);
                fastswitchstyle(mapStyleFilesFolderPath);
                fastSwitchStyleEnabled = false;
            } else {
                SKLogging.writeLog(TAG, " SWITCH STYLE ", 0);
                switchstyle(mapStyleFilesFolderPath,
                        mapStyleFilesFolderPath + currentMapStyleFileName, deviceType);
            }
            switchStyle = false;
        }
        if (deactivateSwitchStyle) {
            SKLogging.writeLog("MapRenderer onDrawFrame", "UNLOAD FAST SWITCH STYLE ", 0);
            unloadfaststyle();
            fastSwhichStyleLoaded = false;
            deactivateSwitchStyle = false;
        }
        // Pending gesture deltas are applied before inertia targets and the region check read the
        // new zoom, angle and centre.
        transform(deltaX, deltaY, deltaScale, deltaCourse);
        if (rotateInertialAnimationsEnabled && deltaCourse != 0) {
            // The rotation target is the negated native angle, the same sign used on touch
            // release.
            notifytargettouch(INERTIA_ANIMATION_ROTATE, -getangle(), false);
        }
        if (zoomInertialAnimationsEnabled && deltaScale != 1) {
            notifytargettouch(INERTIA_ANIMATION_ZOOM, getzoom(), false);
        }
        // Region changes are not reported in navigation follower mode; otherwise any non-zero
        // delta or a moved centre or zoom triggers onMapRegionChanged.
        if (mapView.getMapFollowerMode() != SKMapSurfaceView.MAP_FOLLOWER_MODE_NAVIGATION) {
            final double[] mapCenter = mapView.getMapCenter();
            double zoom = getzoom();
            boolean mapRegionEqual = isMapRegionEqual(previousMapCenter[0], previousMapCenter[1],
                    mapCenter[0], mapCenter[1], previousZoom, zoom);

            if (deltaX != 0 || deltaY != 0 || deltaCourse != 0 || deltaScale != 1
                    || !mapRegionEqual) {
                mapSurfaceListener.onMapRegionChanged(mapCenter[0], mapCenter[1]);
            }
            previousMapCenter = mapCenter;
            previousZoom = (float) zoom;
        }
        // The deltas are increments for one frame, so they are reset here; without this, each
        // frame would apply the same gesture again.
        deltaX = 0.0f;
        deltaY = 0.0f;
        deltaScale = 1.0f;
        deltaCourse = 0f;
        setviewport(0, 0, width, height);
        render();
        // The capture runs after render so the pixels show this frame; notifyAll wakes any thread
        // waiting on mapView for the bitmap.
        if (screenCaptureRequested) {
            buildBitmap(gl);
            screenCaptureRequested = false;
            synchronized (mapView) {
                mapView.notifyAll();
            }
        }
        // Running average over 12 frames: subtract the old value in the slot, store and add the
        // new one, move the index on modulo 12, divide by 12. Until 12 frames have been stored,
        // the empty slots count as zero in the average.
        final long nowFrame = System.currentTimeMillis();
        final long frameElapsedTime = nowFrame - mFrameStart;
        mFrameStart = nowFrame;
        m_FrameTime = frameElapsedTime / 1000.0;
        m_FrameValue -= m_Frames[m_Frameindex];
        m_Frames[m_Frameindex++] = m_FrameTime;
        m_FrameValue += m_FrameTime;
        m_Frameindex = m_Frameindex % 12;
        m_FrameTime = m_FrameValue / 12.0f;
        // The native update time is converted from milliseconds to seconds for the debug info.
        double sync = getupdatetime() / 1000.0f;
        float zoomLevel = getzoom();
        mapSurfaceListener.onDebugInfo(m_FrameTime, zoomLevel, sync, currentAngle);
    }
    
    /**
     * Reads the framebuffer as RGBA into an int array, swaps the byte in bits 16-23 with the byte
     * in bits 0-7 while keeping the others, and writes each row i to row height-1-i, because GL
     * rows start at the bottom. For example 0xFF112233 becomes 0xFF332211. It needs width*height
     * ints twice, so large surfaces use a lot of memory.
     */
    private void buildBitmap(GL10 gl) {
        final int b[] = new int[width * height];
        final int bt[] = new int[width * height];
        final IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        for (int i = 0, k = 0; i < height; i++, k++) {
            // swap red and blue
            for (int j = 0; j < width; j++) {
                int pix = b[i * width + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(height - k - 1) * width + j] = pix1;
            }
        }
        mapBitmap = Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
    }

    protected Bitmap getMapBitmap() {
        return mapBitmap;
    }

    /**
     * Only sets a flag; the capture happens on the GL thread in the next onDrawFrame.
     */
    protected void requestCapture() {
        screenCaptureRequested = true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.opengl.GLSurfaceView$Renderer#onSurfaceChanged(javax.microedition.khronos
     * .opengles.GL10, int, int)
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        SKLogging.writeLog(TAG, "onSurfaceChanged", 0);
        SKLogging.writeLog(TAG, "width = " + width + " height= " + height, 0);
        this.width = width;
        this.height = height;
        transform(deltaX, deltaY, deltaScale, deltaCourse);
        mapSurfaceListener.onScreenOrientationChanged();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.opengl.GLSurfaceView$Renderer#onSurfaceCreated(javax.microedition.khronos
     * .opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        SKLogging.writeLog(TAG, "onSurfaceCreated", 0);
        if (SKLibUtils.isDestroyActivitySettingOn(mapView.getContext())) {
            setInitSurfaceSetup();
        } else {
            if (mInit) {
                SKLogging.writeLog(TAG, " INIT", 0);
                setInitSurfaceSetup();
                mInit = false;
            } else {
                SKLogging.writeLog(TAG, "Reset gl context ", 0);
                reseteglcontext(fastSwhichStyleLoaded);
            }
        }
        SKLogging.writeLog(TAG,
                "Map follower mode " + (int) mapView.getMapFollowerMode(),
                0);
        if (mapView.getMapFollowerMode() == SKMapSurfaceView.MAP_FOLLOWER_MODE_NAVIGATION) {
            setmatchedmode(true);
        } else {
            setmatchedmode(false);
        }
        usepositionsmoothing(true);
        mapSurfaceListener.onSurfaceCreated();
    }

    protected boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so pointer-down and pointer-up events for any
        // finger reach the right case.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerNumber = event.getPointerCount();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down that follows a double tap only clears that flag; otherwise all inertia
                // stops and a new gesture starts with no earlier rotation angle.
                if (!mapView.afterDoubleTap) {
                    stopanimation(INERTIA_ANIMATION_PAN);
                    stopanimation(INERTIA_ANIMATION_ZOOM);
                    stopanimation(INERTIA_ANIMATION_ROTATE);
                    m_ContinueTouch = true;
                    currentAngle = -360;
                } else {
                    mapView.afterDoubleTap = false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The time is recorded only when at least two pointers were down; ACTION_UP
                // compares against it to tell pinch releases from pans.
                if (pointerNumber >= 2) {
                    lastPointerUpTime = System.currentTimeMillis();
                }
                deltaX = 0.0f;
                deltaY = 0.0f;
                deltaScale = 1.0f;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Pinch origin is the midpoint of the first two pointers relative to the screen
                // centre: (100,200) and (300,400) on 720x1280 give midpoint (200,300) and origin
                // (-160,-340).
                currentDistance = calcDistance(event);
                if (pointerNumber >= 2) {
                    float x0 = event.getX(0);
                    float x1 = event.getX(1);
                    float y0 = event.getY(0);
                    float y1 = event.getY(1);
                    m_originX = (int) ((x0 + x1) / 2.0f);
                    m_originY = (int) ((y0 + y1) / 2.0f);
                    m_centerX = width / 2;
                    m_centerY = height / 2;
                    m_originX -= m_centerX;
                    m_originY -= m_centerY;
                    touchRotationsStarted = true;
                    deltaScaleTemp = 0.0f;
                    deltaCourseTemp = 0.0f;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerNumber >= 2 && turnableMap) {
                    double angle;
                    // The angle of the pointer line comes from atan2 in degrees, range -180..180.
                    // The change is added only if a previous angle exists and the jump is under 90
                    // degrees, which skips the jump at the ±180 wrap: 30 then 25 adds 5 to
                    // deltaCourse, while 179 then -179 adds nothing.
                    if (calcDistance(event) > rotationLimit) {
                        angle = Math.toDegrees(Math.atan2((event.getY(0) - event.getY(1)),
                                (event.getX(0) - event.getX(1))));
                        if (currentAngle != -360 && Math.abs(currentAngle - angle) < 90) {
                            deltaCourse += currentAngle - angle;
                        }
                        currentAngle = angle;
                    } else {
                        currentAngle = -360;
                        deltaCourse = 0;
                    }
                } else {
                    currentAngle = -360;
                }
                // Only single-finger moves report a pan position for inertia.
                if (panInertialAnimationsEnabled && pointerNumber == 1) {
                    notifypositiontouch((int) event.getX(0), (int) event.getY(0), false);
                }
                // Rotation is held back until the accumulated absolute course reaches 10 degrees,
                // or 15 when the map angle is 0. Once it does, rotation passes freely for the rest
                // of the gesture. A scale change that adds up to more than 0.2 resets both
                // counters, so a clear pinch holds back rotation again.
                if (touchRotationsStarted) {
                    deltaCourseTemp += Math.abs(deltaCourse);
                    deltaScaleTemp += Math.abs(deltaScale - 1);
                    float thresholdAngle = 10.0f;
                    if (getangle() == 0) {
                        thresholdAngle = 15;
                    }
                    if (deltaCourseTemp < thresholdAngle) {
                        deltaCourse = 0;
                    } else {
                        touchRotationsStarted = false;
                        deltaCourseTemp = 0.0f;
                    }
                    if (deltaScaleTemp > 0.2f) {
                        deltaCourseTemp = 0.0f;
                        deltaScaleTemp = 0f;
                    }

                    this.mapView.requestRender();
                    if (deltaCourse != 0) {
                        mapSurfaceListener.onRotateMap(deltaCourse);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release more than TIMEOUT after a second pointer lifted, and not after a long
                // press, ends a pan and starts pan inertia. A release within TIMEOUT ends a pinch
                // or rotate and hands the final zoom and angle to inertia. Otherwise, which means
                // a long press, pan inertia is stopped.
                if (System.currentTimeMillis() - lastPointerUpTime > TIMEOUT
                        && !mapView.afterLongPress) {
                    if (panInertialAnimationsEnabled) {
                        this.notifypositiontouch((int) event.getX(0), (int) event.getY(0), true);
                    }
                } else {
                    if (System.currentTimeMillis() - lastPointerUpTime <= TIMEOUT) {
                        if (zoomInertialAnimationsEnabled) {
                            notifytargettouch(INERTIA_ANIMATION_ZOOM, getzoom(), true);
                        }
                        if (rotateInertialAnimationsEnabled) {
                            notifytargettouch(INERTIA_ANIMATION_ROTATE, -getangle(), true);
                        }
                    } else if (panInertialAnimationsEnabled) {
                        stopanimation(INERTIA_ANIMATION_PAN);
                    }
                }
                // All gesture state is reset so that the next touch starts from zero deltas and
                // unit scale.
                mapView.afterLongPress = false;
                lastDeltaX = 0.0f;
                lastDeltaY = 0.0f;
                deltaX = 0.0f;
                deltaY = 0.0f;
                deltaScale = 1.0f;
                touchRotationsStarted = false;
                mapView.mapZooming = false;
                break;
            default:
                break;
        }
        return true;
    }

    protected void setRealReachListener(final SKRealReachListener realReachListener) {
        this.realReachListener = realReachListener;
    }

    public void setPoiTrackerListener(final SKPOITrackerListener poiTrackerListener) {
        this.poiTrackerListener = poiTrackerListener;
    }

    protected void setMapSurfaceListener(final SKMapSurfaceListener mapSurfaceListener) {
        this.mapSurfaceListener = mapSurfaceListener;
    }

    protected void setMapUpdateListener(final SKMapUpdateListener mapUpdateListener) {
        this.mapUpdateListener = mapUpdateListener;
    }

    protected void setInternalCheckVersion(final boolean internalCheckVersion) {
        this.internalCheckVersion = internalCheckVersion;
    }

    protected void setmConfigChooser(final SKMultisampleConfigChooser mConfigChooser) {
        this.mConfigChooser = mConfigChooser;
    }

    public void setSearchListener(final SKSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setRouteListener(final SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void setReroutingFinished() {
        reroutingStarted = false;
    }

    /**
     * The style is switched on the GL thread in the next onDrawFrame, from the current style
     * folder and file in the init settings.
     */
    protected void switchMapStyle(int mapStyle) {
        switchStyle = true;
        this.mapStyle = mapStyle;
    }

    protected void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public void setNavigationListener(SKNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }


    /**
     * 3D MAP CALLBACKS, invoked from native code by the names registered in
     * initializeMaps
     */
    private void refreshcallback() {
        if (mapView != null) {
            mapView.requestRender();
        }
    }

    /**
     * Forwarded to the navigation listener without a null check.
     */
    private void destinationreached() {
        navigationListener.onDestinationReached();
    }

    /**
     * Sets the rerouting flag before notifying, so route state updates are dropped and the next
     * new route goes to onReroutingFinished.
     */
    private void reroutingcallback() {
        reroutingStarted = true;
        navigationListener.onReRoutingStarted();
    }

    private void speedexceeded(String[] nearbySpeedCameras, final boolean far) {
        navigationListener.onSpeedExceeded(nearbySpeedCameras, far);
    }

    /**
     * Always reports the advice as handled by returning true to the native caller.
     */
    private boolean signalnewadvice(String[] advices, boolean isLastAdvice) {
        navigationListener.onSignalNewAdvice(advices, isLastAdvice);
        return true;
    }

    /**
     * Needs at least two entries in texts and numbers and one in values; note that texts[1] is
     * passed before texts[0].
     */
    private void updatefreedrivestatecallback(String[] texts, int[] values, double[] numbers) {
        SKLogging.writeLog(TAG, "update free drive state callback", 0);
        navigationListener.onFreeDriveUpdated(texts[1], texts[0], values[0], numbers[0],
                numbers[1]);
    }

    private void updateroutestate(String[] firstTexts, String[] secondTexts, int[] values,
            double[] numbers) {
        // route state updates are ignored while a rerouting is in progress
        if (!reroutingStarted) {
            navigationListener.onUpdateRoutesState(firstTexts, secondTexts, values, numbers);
        }
    }

    private void updatepoisinradiuscallback(double latitude, double longitude, int radius) {
        poiTrackerListener.onUpdatePOIsInRadius(latitude, longitude, radius);
    }

    /**
     * extraValues is not forwarded to the listener.
     */
    private void signalpoiscallback(int[] trackedIds, int[] trackedTypes, int[] extraValues) {
        poiTrackerListener.onReceivedPOIs(trackedIds, trackedTypes);
    }

    private void requestdownloadcallback(String uri, final String hash) {
    }

    /**
     * Does nothing until both the view and the surface listener are set. downloading picks between
     * the start and finish events; a failure is reported as well.
     */
    private void downloadcallback(final boolean downloading, final boolean downloadFailed) {
        if (mapView != null && mapSurfaceListener != null) {
            if (downloading) {
                mapSurfaceListener.onDownloadTiles();
            } else {
                mapSurfaceListener.onDownloadTilesFinished();
            }
            if (downloadFailed) {
                mapSurfaceListener.onDownloadFail();
            }
        }
    }

    /**
     * A new route that arrives during rerouting ends the rerouting and goes to the navigation
     * listener; any other result, including one with newRouteAdded false during rerouting, goes to
     * the route listener.
     */
    private void routecompletecallback(final int id, int type, int distance, int steps,
            boolean newRouteAdded) {
        SKLogging.writeLog(TAG, "RouteCompleteCallback Distance=" + distance + " Status=" + id
                + " CompleteRoute=" + newRouteAdded + " " + type, 0);
        // If this call back was for re-routing we'll forward it to the third party app
        if (reroutingStarted && newRouteAdded) {
            navigationListener.onReroutingFinished(distance, steps, id);
            reroutingStarted = false;
        } else {
            routeListener.onRouteCalculationCompleted(id, distance, steps, newRouteAdded, type);
        }
    }

    /**
     * this callback is called when the routes calculation is complete for a specific set
     * of options
     */
    private void allroutescompletedcallback() {
        routeListener.onAllRoutesCompleted();
    }

    private void serverlikecomputationcompletecallback(int id, int number) {
        routeListener.onServerLikeRouteCalculationCompleted(id);
    }
    
    private void metadatacallback(int result) {
        mapSurfaceListener.onMetaDataDownloadFinished(result);
    }

    public native byte[] getsearchresults();

    /**
     * The native result is read as an int count followed by that many places; places that read as
     * null are skipped. On an IOException the stack trace is printed and the listener is not
     * called, so a short or damaged buffer produces no results event.
     */
    private void searchfinishcallback() {
        SKLogging.writeLog(TAG, "Search finish callback called  ", 0);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(getsearchresults()));
        try {
            int num = SKStreamReader.readInt(is);
            SKLogging.writeLog(TAG, "Search finish callback elements " + num, 0);
            List<SKPlace> results = new ArrayList<SKPlace>();
            for (int i = 0; i < num; i++) {
                final SKPlace place = SKPlace.readFromInputStream(is);
                if (place != null) {
                    results.add(place);
                }
            }
            searchListener.onReceivedSearchResults(results);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * real reach callback when realreach computation finishes
     * 
     * @param startPositionX start position X coordinate
     * @param endPositionX end position X coordinate
     * @param startPositionY start position Y coordinate
     * @param endPositionY end position Y coordinate
     */
    private void realreachcallback(int startPositionX, int endPositionX, int startPositionY,
            int endPositionY) {
        realReachListener.onRealReachCalculationCompleted(startPositionX, endPositionX,
                startPositionY, endPositionY);
    }

    /**
     * Called when the map version file update requested with updatemapversion finishes.
     */
    private void newversioncallback() {

        // Status values as logged: 0 success, 1 in process, -1 nothing to update, -2 timeout.
        int mapsVersionStatus = updatemapversionstatus();
        SKLogging.writeLog(TAG, " newversioncallback updatemapversionstatus="
                + mapsVersionStatus, 0);

        if (mapsVersionStatus == 0) {
            SKLogging.writeLog(TAG, "Version file update status = 0  success ", 0);

        } else if (mapsVersionStatus == 1) {
            SKLogging.writeLog(TAG, "Version file update status = 1 in process", 0);

        } else if (mapsVersionStatus == -1) {
            SKLogging.writeLog(TAG, "Version file update status = -1 nothing to update", 0);
        } else if (mapsVersionStatus == -2) {
            SKLogging.writeLog(TAG, "Version file update status = -2 timeout ", 0);
        }

        // For the startup check, statuses 0, -1 and -2 finish it; status 1 leaves
        // internalCheckVersion set, so a later callback handles it. A local version of 0 is set to
        // the first remote entry, which this code treats as the latest. Then, if that entry
        // differs from the local version, a new version is reported.
        if (internalCheckVersion) {
            SKLogging.writeLog(TAG, "Request done at  startup ", 0);
            if (mapsVersionStatus == 0 || mapsVersionStatus == -1 || mapsVersionStatus == -2) {
                int localVersionId = getlocalmapversion();
                SKLogging.writeLog(TAG, "Current version is " + localVersionId, 0);
                boolean mapVersionSet = false;
                // a local version of 0 means that no maps version was set yet
                if (localVersionId == 0) {
                    SKLogging
                            .writeLog(
                                    TAG,
                                    "Current maps version is 0 => must update it to the last remote maps version",
                                    0);
                    // set the maps version to the latest maps version from the list of
                    // remote versions
                    SKVersionInformation[] versionList = getremotemapversionlist();
                    if (versionList != null && versionList.length > 0) {
                        mapVersionSet = updatetoversion(versionList[0].versionNumber);
                        SKLogging.writeLog(TAG, " Map was updated to remote version  = "
                                + versionList[0].versionNumber + " mapVersionSet="
                                + mapVersionSet, 0);
                    }
                } else {
                    mapVersionSet = true;
                    SKLogging.writeLog(TAG, " Map has a version  = " + localVersionId
                            + " mapVersionSet =true", 0);
                }
                SKVersionInformation[] versionList = getremotemapversionlist();
                if (versionList != null && versionList.length > 0) {
                    int latestVersion = versionList[0].versionNumber;
                    if (latestVersion != getlocalmapversion()) {
                        SKLogging.writeLog(TAG, "A new map version was detected "
                                + latestVersion, 0);
                        mapUpdateListener.onNewVersionDetected(latestVersion);
                    }
                }
                if (mapVersionSet) {
                    if (mapUpdateListener != null)
                        mapUpdateListener.onMapVersionSet();
                }
                // Cleared only after a final status, so later callbacks take the non-startup path.
                internalCheckVersion = false;
            }
        } else {

            SKLogging.writeLog(TAG, "Request was NOT done at startup ", 0);

            // Outside startup, status 0 reports the first remote version as new, or no new version
            // if the list is empty. Status 1 reports nothing.
            if (mapsVersionStatus == 0) {
                SKVersionInformation[] versionList = getremotemapversionlist();
                if (versionList != null && versionList.length > 0) {
                    int latestVersion = versionList[0].versionNumber;
                    SKLogging.writeLog(TAG, "A new map version was detected " + latestVersion, 0);
                    mapUpdateListener.onNewVersionDetected(latestVersion);
                } else {
                    SKLogging.writeLog(TAG, " No version detected  could not get remote versions ", 0);
                    mapUpdateListener.onNoNewVersionDetected();
                }
            } else if (mapsVersionStatus == -2) {
                SKLogging.writeLog(TAG, " Timeout for downloading the version file ", 0);
                mapUpdateListener.onVersionFileDownloadTimeout();
            } else if (mapsVersionStatus == -1) {
                SKLogging.writeLog(TAG, " No version detected  status = -1 ", 0);
                mapUpdateListener.onNoNewVersionDetected();
            }

        }
    }

    private void needinternetconnectioncallback() {

    }
}
