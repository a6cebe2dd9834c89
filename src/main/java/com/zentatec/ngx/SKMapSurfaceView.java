package com.zentatec.ngx;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import com.zentatec.ngx.listener.SKMapSurfaceListener;
import com.zentatec.ngx.listener.SKRealReachListener;
import com.zentatec.ngx.model.SKMapCustomPOI;
import com.zentatec.ngx.model.SKMapInfo;
import com.zentatec.ngx.model.SKPlace;
import com.zentatec.ngx.model.SKPosition;
import com.zentatec.ngx.model.SKTrailType;
import com.zentatec.ngx.settings.SKMapsInitSettings;
import com.zentatec.ngx.util.SKLogging;
import com.zentatec.ngx.util.SKStreamReader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * This is the class responsible for map view. This is where all map elements can be configured or customized.
 */
public final class SKMapSurfaceView extends GLSurfaceView implements GLSurfaceView.EGLConfigChooser {

	/**
	 * Day map mode.
	 */
	public static final byte DAY_STYLE = 0;

	/**
	 * Night map mode
	 */
	public static final byte NIGHT_STYLE = 1;

	/**
	 * Sunlight read map mode
	 */
	public static final byte OUTDOOR_STYLE = 2;

	/**
	 * Simple map mode
	 */
	public static final byte SIMPLE_STYLE = 3;

	/**
	 * Bicycle green map mode
	 */
	public static final byte BICYCLE_DAY_STYLE = 4;

	/**
	 * Bicycle dark map mode
	 */
	public static final byte BICYCLE_NIGHT_STYLE = 5;

	/**
	 * Bicycle white map mode
	 */
	public static final byte SKO_BICYCLE_STYLE = 6;

	/**
	 * Traffic map mode
	 */
	public static final byte TRAFFIC_STYLE = 7;
	/**
	 * Speedcam map mode
	 */
	public static final byte SPEEDCAM_STYLE = 8;

	/**
	 * Car related cursor
	 */
	public static final byte CCP_ARROW_3D = 0;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_ARROW = 1;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_BLUE_DOT = 2;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_ARROW_SMALL = 3;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_ARROW_MEDIUM = 4;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_NONE = 5;
	/**
	 * Car related cursor
	 */
	public static final byte CCP_TOTAL = 6;

	/**
	 * Route computations based on car.
	 */
	public static final byte VEHICLE_TYPE_CAR = 0;

	/**
	 * Route computations based on bicycle.
	 */
	public static final byte VEHICLE_TYPE_BICYCLE = 1;

	/**
	 * Route computations based on pedestrian.
	 */
	public static final byte VEHICLE_TYPE_PEDESTRIAN = 2;

	/**
	 * On board type of route.
	 */
	public static final byte ROUTE_ON_BOARD = 1;

	/**
	 * Hybrid type of route.
	 */
	public static final byte ROUTE_HYBRID = 2;

	/**
	 * No details in showing the route.
	 */
	public static final byte REAL_NAVIGATION_TYPE = 0;

	/**
	 * All details are shown(announcements, pop-ups, junction view etc).
	 */
	public static final byte FILE_NAVIGATION_TYPE = 1;

	/**
	 * No details and no gps signal strength.
	 */
	public static final byte SIMULATION_NAVIGATION_TYPE = 2;

	/**
	 * 2D map view.
	 */
	public static final int MAP_DISPLAY_2D = 0;

	/**
	 * 3D map view.
	 */
	public static final int MAP_DISPLAY_3D = 1;

	/**
	 * Strategy used to declare the unit of a given cost.
	 */
	public static final byte UNIT_SECOND = 0;

	/**
	 * Strategy used to declare the unit of a given cost.
	 */
	public static final byte UNIT_METER = 1;

	/**
	 * Strategy used to declare the unit of a given cost.
	 */
	public static final byte UNIT_WATT_HOURS = 2;

	/**
	 * Background map is fixed
	 */
	public static final byte MAP_FOLLOWER_MODE_NONE = 0;
	/**
	 * Map is centered on and follows the current position
	 */
	public static final byte MAP_FOLLOWER_MODE_POSITION = 1;
	/**
	 * Map is centered on and follows the current position and heading, heading triangle visible
	 */
	public static final byte MAP_FOLLOWER_MODE_POSITION_PLUS_HEADING = 2;

	/**
	 * Background map is moving and red dot ( current position) is fixed
	 */
	public static final byte MAP_FOLLOWER_MODE_NAVIGATION = 3;
	/**
	 * Background map is fixed and heading triangle visible
	 */
	public static final byte MAP_FOLLOWER_MODE_NONE_PLUS_HEADING_TRIANGLE = 4;

	/**
	 * Default zoom level.
	 */
	public static byte DEFAULT_ZOOM_LEVEL = 17;

	/**
	 * Minimum zoom level.
	 */
	public static byte MINIMUM_ZOOM_LEVEL = 19;

	/**
	 * Maximum zoom level.
	 */
	public static byte MAXIMUM_ZOOM_LEVEl = 1;

	/**
	 * The pin icon file id
	 */
	public static byte ADVICE_POINT_ICON_ID = 5;

	// poi id for zoom level independent markers
	public static byte ZOOM_LEVEL_INDEPENDENT_MARKERS = 5;

	public static byte SK_FAVORITE_CLUSTER_TEXTURE_ID = 40;

	public static byte SK_RECENT_CLUSTER_TEXTURE_ID = 41;

	public static byte SK_SEARCH_RESULTS_CLUSTER_TEXTURE_ID = 43;
	protected boolean afterDoubleTap;
	protected boolean	afterLongPress;
	protected boolean mapZooming;
	private static final String TAG = "SKMapSurfaceView";
	private static final int CHUNK_SIZE = 450;

	/**
	 * Value (in inches) from which a screen will most likely be used as a full screen.
	 */
	private static final double FULL_SCREEN_MINIMAL_SCREENSIZE = 3.85;
	MapRenderer mapRenderer;

	long mLastNonTapTouchEventTimeNS = 0;

	private SKMultisampleConfigChooser mConfigChooser;

	/**
	 * Map follower mode holder.
	 */
	private byte followerMode=0;

	/**
	 * Value identifying the device screen type.
	 */
	private int deviceType;

	private boolean realReachActive;

	/* Map surface listener */
	SKMapSurfaceListener mapSurfaceListener;

	float mScaleCounter;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	/**
	 * Last user position
	 */
	private SKPosition lastUserPosition;
	/**
	 * Flag to help determine if the user can do a tap an pin dropp event.
	 */
	private boolean canLongTap;
	public SKMapSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize();
	}

	public SKMapSurfaceView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * This method computes a device type called screen and layout size
	 * @param context current context
	 * @return a id value for the device type
	 */
	private static int getDeviceTypeScreen(Context context) {
		// Layout size is checked first, so a large or extra large layout reports 0 whatever its
		// physical size; only smaller layouts fall through to the inch test.
		if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			return 0;
		}
		// Screens under 3.85 inches diagonal report 1 and all others report 2, giving the values
		// listed on getDeviceScreenType.
		if (getDisplaySizeInches(context) < FULL_SCREEN_MINIMAL_SCREENSIZE) {
			return 1;
		}
		return 2;
	}

	/**
	 * Method used to get the size of the screen of a device in inches.
	 * @param context the application context
	 * @return a double value  representing the screen size as inches
	 */
	private static double getDisplaySizeInches(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width and height are turned into inches by dividing pixels by dpi before the diagonal is
		// taken. For example 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, so the diagonal is
		// sqrt(5.0625 + 16) ≈ 4.59 inches.
		double x = Math.pow((double) dm.widthPixels / dm.densityDpi, 2);
		double y = Math.pow((double) dm.heightPixels / dm.densityDpi, 2);
		return Math.sqrt(x + y);
	}

	/**
	 * This method is used for initializing the map view.
	 */
	private void initialize() {
		SKLogging.writeLog(TAG, "SKMapSurfaceView constructor", 0);
		// On these manufacturers and models the view uses its own chooseConfig with a fixed 8-8-8
		// color, 16-bit depth request; every other device uses the multisample chooser. The
		// chooser must be set before setRenderer, because GLSurfaceView rejects a config chooser
		// once a renderer is set.
		if (Build.MANUFACTURER.equals("samsung") || Build.MODEL.equals("Nexus 7") || Build.MODEL.equals("Nexus 4")) {
			setEGLConfigChooser(this);
		} else {
			mConfigChooser = new SKMultisampleConfigChooser();
			setEGLConfigChooser(mConfigChooser);
		}

		// The device type is computed once here and cached, so getDeviceScreenType does not follow
		// later configuration changes.
		deviceType = getDeviceTypeScreen(getContext());
		// The maps library has to be initialised before the shared renderer is fetched, because
		// the renderer comes from the SKMaps singleton.
		SKMaps.getInstance().initializeMapsWithSettings(SKMapsInitSettings.getInstance());
		mapRenderer = SKMaps.getInstance().getMapRenderer();
		mapRenderer.setMapView(this);
		// On the listed devices mConfigChooser stays null, so the renderer receives null here.
		mapRenderer.setmConfigChooser(mConfigChooser);
		setRenderer(mapRenderer);
		// In this mode frames are drawn only on request, which is why the public setters below
		// call requestRender after changing map state.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGestureDetector = new GestureDetector(getContext(), new GestureDetectorListener(this), null, false);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleDetectorListener(this));
	}

	/**
	 * This method is used for obtaining information of a place and populating an SKPlace object.
	 * @param nameLength the length of the name read below
	 * @param dataInputStream the input stream which contains the rest of the information for reading
	 * @return the SKPlace object instance built with the read data
	 */

	private SKPlace readPlaceInformation(int nameLength, DataInputStream dataInputStream) {
		int categoryID = 0;
		String name = null;
		double longitude = 0;
		double latitude = 0;
		double mercatorX = 0;
		double mercatorY = 0;
		SKPlace place = new SKPlace();
		try {
			// A name length of zero or less means no name bytes are read and the name stays null.
			// getMapInfoAt passes -1 on its tapped-POI path, so that place always has no name.
			if (nameLength > 0) {
				name = SKStreamReader.readString(dataInputStream, nameLength);
			}
			// Fields are read in a fixed order: category id, longitude, latitude, mercator x,
			// mercator y, then the parent count and parents. The order has to match how the buffer
			// was written.
			categoryID = SKStreamReader.readInt(dataInputStream);
			longitude = SKStreamReader.readDouble(dataInputStream);
			latitude = SKStreamReader.readDouble(dataInputStream);
			mercatorX = SKStreamReader.readDouble(dataInputStream);
			mercatorY = SKStreamReader.readDouble(dataInputStream);
			int parentLength = SKStreamReader.readInt(dataInputStream);
			SKPlace.readPlaceParents(dataInputStream, parentLength, place);
		} catch (IOException e) {
			e.printStackTrace();
		}

		place.setName(name);
		place.setCategoryID(categoryID);
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		place.setMercatorX(mercatorX);
		place.setMercatorY(mercatorY);
		place.setIsPoi(true);
		return place;
	}

	/**
	 * The method should be used when there are a lot of pois or all anotation data to be added but a single array can't be used.
	 * @param uniqueIDs an array of values representing the unique ids for the items
	 * @param mercatorsX an array of values containing the values of the mercator x coordinates for the item positions
	 * @param mercatorsY an array of values that can store either the mercator y coordinate or the y in pixels
	 * @param textureIDs an array of values containing the texture ids to be used for the center of the icon  (can be less than 0 for a default texture/pen )
	 * @param mapTextureIDs an array of values containing the texture ids to be used for  the map icon (can be less than 0 for a default texture/pen )
	 * @param clusterTextureIDs an array of values representing the cluster icon id( can be less than 0 for a default texture/pen)
	 * @param colors an array which contains the color values for the objects
	 * @param layers an array which contains the layer their custompois will be added
	 * @param priorities an array which contains the values of the priorites of the custompois  (this represents the order in which  the pois will be rendered)
	 * @param zoomLevels an array of values which contains the zoom level of each  custompoi
	 */
	private void splitAndAddCustomPois(int[] uniqueIDs, double[] mercatorsX, double[] mercatorsY, int[] textureIDs, int[] mapTextureIDs, int[] clusterTextureIDs, String[] colors,
			int[] layers, int[] priorities, int[] zoomLevels, int[] xPixels, int[] yPixels) {
		// Items are sent to the renderer in chunks of CHUNK_SIZE, followed by one call for the
		// remainder. For example 1000 items give two chunks of 450 and a remainder of 100.
		int iterations = uniqueIDs.length / CHUNK_SIZE;
		// The chunk arrays are allocated once and refilled on each pass, so the renderer receives
		// the same array objects on every call. Every input array must be at least as long as
		// uniqueIDs.
		double[] mercatorsYChunk = new double[CHUNK_SIZE];
		double[] mercatorsXChunk = new double[CHUNK_SIZE];
		int[] uniqueIDsChunk = new int[CHUNK_SIZE];
		int[] textureIDsChunk = new int[CHUNK_SIZE];
		int[] mapIcons = new int[CHUNK_SIZE];
		int[] clusterIcons = new int[CHUNK_SIZE];
		int[] layersChunk = new int[CHUNK_SIZE];
		int[] priorityChunk = new int[CHUNK_SIZE];
		int[] zoomChunk = new int[CHUNK_SIZE];
		int[] xPixelsChunk = new int[CHUNK_SIZE];
		int[] yPixelsChunk = new int[CHUNK_SIZE];
		String[] colorsChunk = new String[CHUNK_SIZE];
		for (int i = 0; i < iterations; i++) {
			System.arraycopy(uniqueIDs, i * CHUNK_SIZE, uniqueIDsChunk, 0, CHUNK_SIZE);
			System.arraycopy(mercatorsX, i * CHUNK_SIZE, mercatorsXChunk, 0, CHUNK_SIZE);
			System.arraycopy(mercatorsY, i * CHUNK_SIZE, mercatorsYChunk, 0, CHUNK_SIZE);
			System.arraycopy(textureIDs, i * CHUNK_SIZE, textureIDsChunk, 0, CHUNK_SIZE);
			System.arraycopy(mapTextureIDs, i * CHUNK_SIZE, mapIcons, 0, CHUNK_SIZE);
			System.arraycopy(clusterTextureIDs, i * CHUNK_SIZE, clusterIcons, 0, CHUNK_SIZE);
			System.arraycopy(colors, i * CHUNK_SIZE, colorsChunk, 0, CHUNK_SIZE);
			System.arraycopy(layers, i * CHUNK_SIZE, layersChunk, 0, CHUNK_SIZE);
			System.arraycopy(priorities, i * CHUNK_SIZE, priorityChunk, 0, CHUNK_SIZE);
			System.arraycopy(zoomLevels, i * CHUNK_SIZE, zoomChunk, 0, CHUNK_SIZE);
			System.arraycopy(xPixels, i * CHUNK_SIZE, xPixelsChunk, 0, CHUNK_SIZE);
			System.arraycopy(yPixels, i * CHUNK_SIZE, yPixelsChunk, 0, CHUNK_SIZE);
			mapRenderer.addcustompois(uniqueIDsChunk, mercatorsXChunk, mercatorsYChunk, textureIDsChunk, mapIcons, clusterIcons, colorsChunk, layersChunk, priorityChunk, zoomChunk, xPixelsChunk,
					yPixelsChunk);
		}

		int leftovers = uniqueIDs.length - iterations * CHUNK_SIZE;

		if (leftovers > 0) {

			double[] mercatorsYLeftovers = new double[leftovers];
			double[] mercatorsXLeftovers = new double[leftovers];
			int[] uniqueIDsLeftovers = new int[leftovers];
			int[] textureIDsLeftovers = new int[leftovers];
			int[] mapIconsLeftovers = new int[leftovers];
			int[] clusterIconsLeftovers = new int[leftovers];
			int[] layersBitsLeftovers = new int[leftovers];
			int[] priorityLeftovers = new int[leftovers];
			int[] zoomLeftovers = new int[leftovers];
			String[] colorsLeftovers = new String[leftovers];

			System.arraycopy(uniqueIDs, iterations * CHUNK_SIZE, uniqueIDsLeftovers, 0, leftovers);
			System.arraycopy(mercatorsX, iterations * CHUNK_SIZE, mercatorsXLeftovers, 0, leftovers);
			System.arraycopy(mercatorsY, iterations * CHUNK_SIZE, mercatorsYLeftovers, 0, leftovers);
			System.arraycopy(textureIDs, iterations * CHUNK_SIZE, textureIDsLeftovers, 0, leftovers);
			System.arraycopy(mapTextureIDs, iterations * CHUNK_SIZE, mapIconsLeftovers, 0, leftovers);
			System.arraycopy(clusterTextureIDs, iterations * CHUNK_SIZE, clusterIconsLeftovers, 0, leftovers);
			System.arraycopy(colors, iterations * CHUNK_SIZE, colorsLeftovers, 0, leftovers);
			System.arraycopy(layers, iterations * CHUNK_SIZE, layersBitsLeftovers, 0, leftovers);
			System.arraycopy(priorities, iterations * CHUNK_SIZE, priorityLeftovers, 0, leftovers);
			System.arraycopy(zoomLevels, iterations * CHUNK_SIZE, zoomLeftovers, 0, leftovers);
			// The pixel arrays are not cut to the remainder size. The renderer gets full
			// CHUNK_SIZE arrays, with only the first entries refreshed and the rest left from the
			// last full chunk or zero.
			System.arraycopy(xPixels, iterations * CHUNK_SIZE, xPixelsChunk, 0, leftovers);
			System.arraycopy(yPixels, iterations * CHUNK_SIZE, yPixelsChunk, 0, leftovers);
			mapRenderer.addcustompois(uniqueIDsLeftovers, mercatorsXLeftovers, mercatorsYLeftovers, textureIDsLeftovers, mapIconsLeftovers, clusterIconsLeftovers, colorsLeftovers,
					layersBitsLeftovers, priorityLeftovers, zoomLeftovers, xPixelsChunk, yPixelsChunk);
		}
	}

	/**
	 * Method used for adding a circle drawing on the map surface.
	 * @param position position in world coordinates of the centre (degrees)
	 * @param radius radius (meters or pixels depending on zoom level independence)
	 * @param strokeStyle array of stroke style:[0] (int) is the stroke style(0 : solid, 1 : LongDashes, 2 : Dash, 3 : Short dashes, 4 : Dot, 5 : Dots and dashes)
	 * @param strokeColor array of stroke color:[red gr bl alpha]
	 * @param fillColor array of filling color:[red gr bl alpha]
	 * @param layer determines in which layer (0 to 9) the object is drawn
	 * @param zIndex determines the position of the object in the z buffer of the layer ( >0 = above 0 = equal <0 = below)
	 * @param screenLockType is represented by the status of the zoom levels for which the circle has the same size on screen
	 * @return unique ID for the circle object (or -1 if error)
	 */
	public int addCircle(SKPosition position, float radius, int strokeStyle, float[] strokeColor,
			float[] fillColor, int layer, int zIndex, int screenLockType) {
		// SKPosition supplies longitude first here, matching the renderer's argument order.
		int retval = mapRenderer.addobjectcircle(position.getLongitude(), position.getLatitude(), radius, strokeStyle, strokeColor, fillColor, layer, zIndex, screenLockType);
		requestRender();
		return retval;
	}

	/**
	 * Adds a mask with circle shape on the map surface with the given properties.
	 * @param position position in world coordinates of the center (degrees)
	 * @param radius radius (meters or pixels depending on zoom level independence)
	 * @param strokeStyle stroke style of the mask :
	 * 0 : solid
	 * 			1 : LongDashes
	 * 			2 : Dash
	 * 			3 : Short dashes
	 * 			4 : Dot
	 * 			5 : Dots and dashes
	 * @param strokeColor stroke color( red gr bl alpha)
	 * @param fillColor fill color( red gr bl alpha)
	 * @param layer layer in which the circle mask is to be drawn, must be between 0 and 5
	 * @param maskOpacity opacity of the mask, must be between 0.0 and 1.0 , 0.0 for total transparency and 1.0 for total opacity
	 * @param zIndex determines the position of the object in the z buffer of the layer ( >0 = above 0 = equal <0 = below)
	 * @param screenLockType is represented by the status of the zoom levels for which the circle has the same size on screen
	 * @return the unique circle id
	 */
	public int addCircleMask(SKPosition position, float radius, int strokeStyle, float[] strokeColor,
			float[] fillColor, int layer, float maskOpacity, int zIndex, int screenLockType) {
		int retval = mapRenderer.addobjectmaskcircle(position.getLongitude(), position.getLatitude(), radius, strokeStyle,
				strokeColor, fillColor, layer, maskOpacity, zIndex, screenLockType);
		requestRender();
		return retval;
	}

	/**
	 * Method used for adding a custom icon marker on the map view.
	 * @param mapCustomPOI an instance of the SKMapCustomPOI class which contains the necessary data for a marker.
	 */
	public void addCustomIcon(SKMapCustomPOI mapCustomPOI) {
		mapRenderer.addcustomicon(mapCustomPOI.getUniqueID(), mapCustomPOI.getMercatorX(), mapCustomPOI.getMercatorY(), mapCustomPOI.getTextureID());
		requestRender();
	}

	/**
	 * Method for drawing a custom point of interest on the map view, this can include a cluster icon and a map icon.
	 * @param mapCustomPOI an instance of the SKMapCustomPOI class which contains the necessary data for a custom poi.
	 */
	public void addCustomPOI(SKMapCustomPOI mapCustomPOI) {
		SKLogging.writeLog(TAG, "Add custom POI ", 0);
		// Any POI with the same unique id is deleted first, so adding again replaces it instead of
		// duplicating it. The delete happens even when the method later returns early because
		// coordinates are missing.
		mapRenderer.deletecustompoi(mapCustomPOI.getUniqueID());
		// A mercator or GPS coordinate of exactly 0 counts as missing. A POI on the equator or the
		// prime meridian therefore cannot be placed through either pair alone.
		if (mapCustomPOI.getMercatorX() == 0 || mapCustomPOI.getMercatorY() == 0) {
			if (mapCustomPOI.getLatitude() == 0 || mapCustomPOI.getLongitude() == 0) {
				SKLogging.writeLog(TAG, "Please provider longitude and latitude or mercatorX and mercatorY ", 2);
				return;
			} else {
				double[] mercatorCoords = gpsToMercator(mapCustomPOI.getLongitude(), mapCustomPOI.getLatitude());
				// If the conversion returns null, the zero mercator values are kept and passed to
				// the renderer as they are.
				if (mercatorCoords != null) {
					mapCustomPOI.setMercatorX(mercatorCoords[0]);
					mapCustomPOI.setMercatorY(mercatorCoords[1]);
				}
			}
		}
		mapRenderer.addcustompoi(mapCustomPOI.getUniqueID(), mapCustomPOI.getMercatorX(), mapCustomPOI.getMercatorY(), mapCustomPOI.getTextureID(), mapCustomPOI.getMapTextureID(),
				mapCustomPOI.getClusterTextureID(), mapCustomPOI.getColor(), mapCustomPOI.getLayer(), mapCustomPOI.getPriority(), mapCustomPOI.getZoomLevel(),mapCustomPOI.getxPixels(),
				mapCustomPOI.getyPixels());
		requestRender();
	}

	/**
	 * Method for drawing an array of custom points of interest on the map view.
	 * @param customPOIList an instance of the SKMapCustomPOI class which contains the necessary data for a custom poi.
	 */
	public void addCustomPOIs(List<SKMapCustomPOI> customPOIList) {
		// A null or empty list is only logged, and nothing is sent to the renderer.
		if (customPOIList != null && customPOIList.size() > 0) {
			int[] uniqueIDs = new int[customPOIList.size()];
			int[] zoomLevels = new int[customPOIList.size()];
			int[] clusterIcons = new int[customPOIList.size()];
			int[] xPixels = new int[customPOIList.size()];
			int[] yPixels = new int[customPOIList.size()];
			double[] mercatorsX = new double[customPOIList.size()];
			double[] mercatorsY = new double[customPOIList.size()];
			int[] textureIDs = new int[customPOIList.size()];
			int[] mapIcons = new int[customPOIList.size()];
			String[] colors = new String[customPOIList.size()];
			int[] layerBits = new int[customPOIList.size()];
			int[] priorities = new int[customPOIList.size()];
			int i = 0;

			for (SKMapCustomPOI mapCustomPOI : customPOIList) {
				uniqueIDs[i] = mapCustomPOI.getUniqueID();
				zoomLevels[i] = mapCustomPOI.getZoomLevel();
				clusterIcons[i] = mapCustomPOI.getClusterTextureID();
				xPixels[i] = mapCustomPOI.getxPixels();
				yPixels[i] = mapCustomPOI.getyPixels();
				// Unlike addCustomPOI, there is no check that latitude and longitude are set. Zero
				// GPS values are converted as they are, and a null conversion leaves this item at
				// mercator 0,0.
				if (mapCustomPOI.getMercatorX() == 0 || mapCustomPOI.getMercatorY() == 0) {
					double[] mercatorCoords = gpsToMercator(mapCustomPOI.getLongitude(), mapCustomPOI.getLatitude());
					if (mercatorCoords != null) {
						mercatorsX[i] = mercatorCoords[0];
						mercatorsY[i] = mercatorCoords[1];
					}
				} else {
					mercatorsX[i] = mapCustomPOI.getMercatorX();
					mercatorsY[i] = mapCustomPOI.getMercatorY();
				}
				textureIDs[i] = mapCustomPOI.getTextureID();
				mapIcons[i] = mapCustomPOI.getMapTextureID();
				colors[i] = mapCustomPOI.getColor();
				priorities[i] = mapCustomPOI.getPriority();
				layerBits[i] = mapCustomPOI.getLayer();
				i++;
			}
			// splitAndAddCustomPois sends the items to the renderer in chunks; the view is redrawn
			// once after all chunks.
			splitAndAddCustomPois(uniqueIDs, mercatorsX, mercatorsY, textureIDs, mapIcons, clusterIcons, colors, layerBits, priorities, zoomLevels,xPixels,yPixels);
			requestRender();
		} else {
			SKLogging.writeLog(TAG, "No custom pois to add ", 2);
		}
	}

	/**
	 * Method used for adding a user point of interest using the select by gps mode, this will also result in the poi pin being drawn on the map surface.
	 * @param uniqueASCIIID an int value representing the unique ID of the poi
	 * @param name the name to be shown
	 * @param longitude the longitude of the poi ( the value must be between 0d and 180 ; if west longitudes, add -180d to the value)
	 * @param latitude the latitude of the poi ( the value must be between 0 and 90 if north latitude; if south latitude, add -90 to the value)
	 * @param userPOITextureID the cluster icon texture id
	 * @param iconID the icon that will be shown on the pin
	 * @param layerSentBits  the layer that the poi will be added on, valid values between 0 and 5
	 * @param order the order in which the poi will be drawn in case of more than 1 poi on  the same layer
	 */
	public void addGpsUserPOI(int uniqueASCIIID, String name, double longitude, double latitude, int userPOITextureID, int iconID, int distanceTextureID, int layerSentBits, int order) {
		SKLogging.writeLog(TAG, "Add GPS user POI " + name, 0);
		// No requestRender follows this call, so the new pin appears only on the next frame that
		// is requested by some other change.
		mapRenderer.addgpsuserpoi(uniqueASCIIID, name, longitude, latitude, userPOITextureID, iconID, distanceTextureID, layerSentBits, order);
	}

	/**
	 * Method used to add a polygon with fill area and border on the map surface.
	 * @param coordinates an array list of positions which contains the position of each edge of the polygon
	 * @param fillStyle array containing the fill style of the polygon (red, gr, bl and alpha)
	 * @param strokeStyle array containing the border style of the polygon(red gr bl and alpha)
	 * @param layer the layer that the polygon will be added on, valid values between 0 and 5
	 * @param order the order in which the poi will be drawn in case of more than 1 poi on  the same layer
	 * @return the unique ID of polygon object (or -1 if error)
	 */
	public int addPolygon(List<SKPosition> coordinates, float[] fillStyle, float[] strokeStyle, int layer, int order, int screenLockType) {
		// Positions are split into parallel longitude and latitude arrays, with the list order
		// kept as the vertex order.
		double[] longitudes = new double[coordinates.size()];
		double[] latitudes = new double[coordinates.size()];

		int i = 0;
		for (SKPosition skPosition : coordinates) {
			longitudes[i] = skPosition.getLongitude();
			latitudes[i] = skPosition.getLatitude();
			i++;
		}

		int retval = mapRenderer.addobjectpolygon(longitudes, latitudes, fillStyle, strokeStyle, layer, order, screenLockType);
		requestRender();
		return retval;
	}

	/**
	 * Adds a mask with polygon shape on the map surface with the given properties.
	 * @param coordinates an array list of positions which contains the position of each edge of the polygon
	 * @param fillStyle array containing the fill style of the polygon (red, gr, bl and alpha)
	 * @param strokeStyle array containing the border style of the polygon
	 * @param layer the layer that the polygon will be added on, valid values between 0 and 5
	 * @param maskAlpha opacity of the mask, must be between 0.0 and 1.0 , 0.0 for total transparency and 1.0 for total opacity
	 * @param order the order in which the poi will be drawn in case of more than 1 poi on  the same layer
	 * @return the unique ID of polygon mask(or -1 if error)
	 */
	public int addPolygonMask(List<SKPosition> coordinates, float[] fillStyle, float[] strokeStyle, int layer, float maskAlpha, int order, int screenLockType) {
		double[] longitudes = new double[coordinates.size()];
		double[] latitudes = new double[coordinates.size()];

		int i = 0;
		for (SKPosition skPosition : coordinates) {
			longitudes[i] = skPosition.getLongitude();
			latitudes[i] = skPosition.getLatitude();
			i++;
		}

		int retval = mapRenderer.addobjectmaskpolygon(longitudes, latitudes, fillStyle, strokeStyle, layer, maskAlpha, order, screenLockType);
		requestRender();
		return retval;
	}

	/**
	 * This method is used to add a user poi using the select by tapping on map mode,  in order to get the x and y, use gpstoScreen
	 * @param uniqueASCIIID an int value representing the unique ID of the poi
	 * @param name the name of the poi that will be shown on pop up
	 * @param x the x value of the user poi
	 * @param y the y value of the user poi
	 */
	public void addScreenUserPOI(int uniqueASCIIID, String name, double x, double y, int userPOITextureID, int iconID, int distanceToCenterIcon, int layerSentBits, int order) {
		SKLogging.writeLog(TAG, "Add screen user POI " + name, 0);
		// As with the GPS variant, no redraw is requested here.
		mapRenderer.addscreenuserpoi(uniqueASCIIID, name, x, y, userPOITextureID, iconID, distanceToCenterIcon, layerSentBits, order);
	}

	/**
	 * This method centers the map on the set position that was used in setPositionAsCurrent
	 */
	public void centerMapOnCurrentPosition() {
		mapRenderer.centeronposition();
		requestRender();
	}

	/**
	 * Map will be centered and animate to the specified position on map.
	 * @param longitude the longitue of the position, must be 0 <=l<= 180
	 * @param latitude the longitude of the position, must be 0 <=l<= 90
	 */
	public void centerMapOnPosition(double longitude, double latitude) {
		SKLogging.writeLog(TAG, "Center map on position " + longitude + " " + latitude, 0);
		// A running pan inertia animation is stopped first so that it cannot move the map away
		// from the new center.
		mapRenderer.stopanimation(MapRenderer.INERTIA_ANIMATION_PAN);
		mapRenderer.centeronuserposition(longitude, latitude);
		requestRender();
	}

	/*
	 * (non-Javadoc)
	 * @see android.opengl.GLSurfaceView.EGLConfigChooser#chooseConfig(javax.microedition.khronos.egl.EGL10, javax.microedition.khronos.egl.EGLDisplay)
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 theEgl, EGLDisplay theDisplay) {
		// This asks for at least 8 bits per color channel and a 16-bit depth buffer, with no alpha
		// or multisample request.
		int[] attributes = new int[] { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] result = new int[1];
		// Only one matching config is requested, and the first one EGL returns is used. If nothing
		// matches, configs[0] stays null.
		theEgl.eglChooseConfig(theDisplay, attributes, configs, 1, result);
		return configs[0];
	}

	/**
	 * Turns off the real reach display.
	 */
	public void clearRealReachDisplay() {
		// The flag is reset so that the next setRealReach switches the real reach display back on.
		realReachActive = false;
		mapRenderer.realreachswitch(false);
	}

	/**
	 * Remove the route trail.
	 */
	public void clearTrail() {
		mapRenderer.cleartrail();
		requestRender();
	}

	/**
	 * This method deletes the custom poi with the specified id.
	 * @param poiUniqueId the unique identifier of the poi
	 */
	public void deleteCustomPoi(int poiUniqueId) {
		mapRenderer.deletecustompoi(poiUniqueId);
		requestRender();
	}

	/**
	 * This method deletes a slist of custom pois.
	 * @param uniqueIds the list of ids of the pois that will be deleted
	 */
	public void deleteCustomPois(int[] uniqueIds) {
		if (uniqueIds != null && uniqueIds.length > 0) {
			// Same chunking as splitAndAddCustomPois: full 450-id batches that reuse one array,
			// then one exact-size array for the rest.
			int iterations = uniqueIds.length / CHUNK_SIZE;
			int[] uniqueIDsChunk = new int[CHUNK_SIZE];

			for (int i = 0; i < iterations; i++) {
				System.arraycopy(uniqueIds, i * CHUNK_SIZE, uniqueIDsChunk, 0, CHUNK_SIZE);
				mapRenderer.deletecustompois(uniqueIDsChunk);
			}

			int leftovers = uniqueIds.length - iterations * CHUNK_SIZE;

			if (leftovers > 0) {
				int[] uniqueIDsLeftovers = new int[leftovers];
				System.arraycopy(uniqueIds, iterations * CHUNK_SIZE, uniqueIDsLeftovers, 0, leftovers);
				mapRenderer.deletecustompois(uniqueIDsLeftovers);
			}
		} else {
			SKLogging.writeLog(TAG, "Please provide a list of pois to be deleted ", 2);
		}
	}

	/**
	 * This method is used to deselect the cluster objects from map view .
	 */
	public void deselectClusterObjects() {
		mapRenderer.deselectclusterobjects();
		requestRender();
	}

	/**
	 * Method used to enable or disable the panning inertial animations.  Use this method if you want to enable or disable all panning inertial animations.
	 * Disabling the panning inertial animations when finishing the panning gesture will prevent map to be moved after the panning is finished.
	 * By default panning inertial animations are enabled.
	 * @param enable  a boolean value which shows if inertial panning will be enabled or not
	 */
	public void enablePanInertialAnimations(boolean enable) {
		mapRenderer.enablePanInertialAnimations(enable);
	}

	/**
	 * Method used to enable or disable the rotation inertial animations.Use this method if you want to enable or disable all rotatation inertial animations.
	 * Disabling the rotation inertial animations when finishing the rotating gesture will prevent map to rotate itself more after rotation gesture finished.
	 * By default rotation inertial animations are enabled.
	 * @param enable a boolean value which shows if the rotation inertial animation will be enabled or not
	 */
	public void enableRotateInertialAnimations(boolean enable) {
		mapRenderer.enableRotateInertialAnimations(enable);
	}

	/**
	 * Method used to enable or disable the zoom inertial animations.Use this method if you want to enable or disable all zoom inertial animations.
	 * Disabling the zoom inertial animations when finishing the zoom gesture will prevent map to zoom itself more after finishing the zoom gesture.
	 * By default zoom inertial animations are enabled.
	 * @param enable a boolean value which shows if the zoom inertial animation will be enabled or not
	 */
	public void enableZoomInertialAnimations(boolean enable) {
		mapRenderer.enableZoomInertialAnimations(enable);
	}

	/**
	 * This method is used to finalize the library and should be called each time the library functionality is not needed.
	 * @return true if successful, false if not
	 */
	public boolean finalizeLibrary() {
		return mapRenderer.finalizelibrary();
	}

	/**
	 * This method is used to fit the calculated real reach boundaries in the current view.
	 * @param topPadding should be a value in pixels which will represent the padding from top from view bounds
	 * @param leftPadding should be a value in pixels which will represent the padding from left from view bounds
	 * @param bottomPadding should be a value in pixels which will represent the padding from bottom from view bounds
	 * @param rightPadding should be a value in pixels which will represent the padding from right from view bounds
	 * @param animated true if animation required, false if not
	 */
	public void fitRealReachInView(int topPadding, int leftPadding, int bottomPadding, int rightPadding, boolean animated) {
		mapRenderer.fitrealreachinview(topPadding, leftPadding, bottomPadding, rightPadding, animated);
	}

	/**
	 * Formats a distance (delivered in meters before) in a nice representation.
	 * @param distanceInMeters distance that must be formatted
	 * @return string representation of the distance
	 */
	public String formatDistance(int distanceInMeters) {
		return mapRenderer.formatdistancefordisplay(distanceInMeters);
	}

	/**
	 * Returns the bounding box containing the currently drawn routes.(latmin lonmin latmax lonmax in degrees)
	 * @return a list containing the arguments in this order : latmin lonmin latmax lonmax
	 */
	public double[] getBoundingBox() {
		return mapRenderer.getboundingbox();
	}

	/**
	 * Method for obtaining the current cache size for the viewed map area.
	 * @return the cache size value in KB(kilobytes)
	 */
	public double getCacheSize() {
		return mapRenderer.getcachesize();
	}

	/**
	 * Gets the locations of the POIs contained in the cluster object.
	 * @param addData always pass 0
	 * @param addType always pass false
	 * @return the cluster location as an array
	 */
	public int[] getClusterLocation(int uniqueId, int index, int addData, boolean addType) {
		// Per the documentation above, addData is expected to be 0 and addType false.
		return mapRenderer.getobjectlocation(uniqueId, index, addData, addType);
	}

	/**
	 * Returns the current speed shown on map screen (in km/h converted to user selected units).
	 * @return the current speed shown on map screen
	 */
	public double getCurrentSpeed() {
		return mapRenderer.getcurrentspeed();
	}

	/**
	 * Returns the difference in degrees between the current course (heading or GPS) and the heading reported
	 * @return difference of the headings
	 */
	public double getDeltaCourse() {
		return mapRenderer.getDeltaCourse();
	}

	/**
	 * This method is used for identifying the device type by returning a int value.
	 * 0 - large or extra large screen layout
	 * 1 - screen smaller than 3.85 inches
	 * 2 - any other screen
	 * @return an int value corresponding to the device type
	 */
	public int getDeviceScreenType() {
		return deviceType;
	}

	/**
	 * Method for obtaining the existing tiles in the cache memory.
	 * @return the number of existing tiles for the given style in the cache memory
	 */
	public float getExistingTilePercentage(double mcx, double mcy, int z, int style) {
		// Mercator coordinates are narrowed to float and the style to short before the call, so
		// precision is lost on large mercator values.
		return mapRenderer.existingtilespercentage((float) mcx, (float) mcy, z, (short) style);
	}

	/**
	 * Returns the index of the object that is most visible from the center of the cluster.
	 * @param x represents the x coordinate of the point in screen space
	 * @param y represents the y coordinate of the point in screen space
	 * @return an array containing the unique ID of the cluster and the index of the object
	 */
	public int[] getHighestPriorityIndexFromCluster(float x, float y) {
		return mapRenderer.getclustercenterindex(x, y);
	}

	/**
	 * Returns the map's rotation angle.
	 * @return the rotation angle of the map
	 */
	public float getMapAngle() {
		return mapRenderer.getangle();
	}

	/**
	 * Method used for obtaining the center of the map.
	 * @return an double array containing the longitude and latitude of the center of the map
	 */
	public double[] getMapCenter() {
		// The center is taken from the default display size, not from the view's own size, so it
		// is the view center only when the view fills the display.
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return screenToGPS(display.getWidth() / 2, display.getHeight() / 2);
	}
	/**
	 * Gets the map current set follower mode
	 * @return map follower mode byte
	 */
	public byte getMapFollowerMode() {
		return followerMode;
	}

	/**
	 * Returns the most specific map object/place from the (screen) specified point.
	 * @param x is the x value of the point for which you want to get the object
	 * @param y is the y value of the point for which you want to get the object
	 * @return information about the map if there is an object which can be returned to the user, or <code>null</code>
	 */
	public SKMapInfo getMapInfoAt(float x, float y) {
		SKMapInfo info = new SKMapInfo();
		info.setScreenX(x);
		info.setScreenY(y);
		// A tap within 40 pixels on both axes of the last user position returns type 4 before any
		// renderer lookup. This check is skipped in navigation follower mode and when no position
		// has been set.
		if (lastUserPosition != null && followerMode != MAP_FOLLOWER_MODE_NAVIGATION) {
			double[] coords = gpsToScreen(lastUserPosition.getLongitude(), lastUserPosition.getLatitude());
			if (Math.abs(x - coords[0]) < 40 && Math.abs(y - coords[1]) < 40) {
				SKPlace place = new SKPlace();
				place.setName("currentPosition");
				place.setLongitude(lastUserPosition.getLongitude());
				place.setLatitude(lastUserPosition.getLatitude());
				double[] mercatorCoords = gpsToMercator(lastUserPosition.getLongitude(), lastUserPosition.getLatitude());
				place.setMercatorX(mercatorCoords[0]);
				place.setMercatorY(mercatorCoords[1]);
				info.setType(SKMapInfo.USER_POSITION_TYPE);
				info.setPlace(place);
				return info;
			}
		}

		// Lookups run in priority order: map clusters (type 2), custom POI clusters (type 3), then
		// a single POI (types 0 and 1). The first one that finds something returns.
		byte[] poiBuffer = mapRenderer.getclustermappois(x, y);
		DataInputStream clusterMapPoisInputStream = new DataInputStream(new ByteArrayInputStream(poiBuffer));
		ArrayList<SKPlace> mapClusterPlaces = new ArrayList<>();
		try {
			int mapClustersSize = SKStreamReader.readInt(clusterMapPoisInputStream);
			// A count of zero or less falls through to the next lookup. A read failure is logged
			// and also falls through.
			if (mapClustersSize > 0) {
				for (int i = 0; i < mapClustersSize; i++) {
					int placeNameLength = SKStreamReader.readInt(clusterMapPoisInputStream);
					SKPlace place = readPlaceInformation(placeNameLength, clusterMapPoisInputStream);
					mapClusterPlaces.add(place);
				}
				info.setType(SKMapInfo.MAP_CLUSTER_TYPE);
				info.setMapClusterPlaces(mapClusterPlaces);
				return info;
			}

		} catch (IOException e) {
			e.printStackTrace();
			SKLogging.writeLog(TAG, "An error has occured while reading the map cluster info ", 2);
		}

		ArrayList<Integer> userClusterPoisIds = new ArrayList<>();
		byte[] customPoisClusterBuffer = mapRenderer.getclustercustompois(x, y);
		DataInputStream clusterCustomPoisInputStream = new DataInputStream(new ByteArrayInputStream(customPoisClusterBuffer));
		try {
			int userClusterPoisIdsSize = SKStreamReader.readInt(clusterCustomPoisInputStream);
			if (userClusterPoisIdsSize > 0) {
				for (int i = 0; i < userClusterPoisIdsSize; i++) {
					int poiID = SKStreamReader.readInt(clusterCustomPoisInputStream);
					userClusterPoisIds.add(poiID);
				}
				info.setType(SKMapInfo.CUSTOM_CLUSTER_TYPE);
				info.setCustomClusterPlacesIds(userClusterPoisIds);
				return info;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			SKLogging.writeLog(TAG, "An error has occured while reading the custom  cluster info ", 2);
		}

		poiBuffer = mapRenderer.getpoi(x, y);
		DataInputStream poiDataByteStream = new DataInputStream(new ByteArrayInputStream(poiBuffer));

		// -3 is the value used when the first int cannot be read; it reaches the final else
		// branch, so the method returns null.
		int length = -3;
		try {
			length = SKStreamReader.readInt(poiDataByteStream);
		} catch (IOException e) {
			e.printStackTrace();
			SKLogging.writeLog(TAG, " An error has occured while reading first byte for type of poi ", 2);
		}
		SKLogging.writeLog(TAG, " First byte=" + length, 0);
		// A length of 0 or more is the name length of a place (type 0). -1 marks a tapped POI
		// whose id comes next (type 1). Any other negative value returns null.
		if (length >= 0) {
			SKPlace place = readPlaceInformation(length, poiDataByteStream);
			info.setType(SKMapInfo.MAP_POI_TYPE);
			info.setPlace(place);
		} else if (length == -1) {
			int placeId = -1;
			try {
				placeId = SKStreamReader.readInt(poiDataByteStream);
			} catch (IOException e) {
				e.printStackTrace();
				SKLogging.writeLog(TAG, " An error has occured while reading tapped POI id ", 2);
			}
			SKLogging.writeLog(TAG, "Tapped POI id=" + placeId, 0);
			// length is -1 here, so readPlaceInformation reads no name.
			SKPlace place = readPlaceInformation(length, poiDataByteStream);
			place.setPlaceId(placeId);
			info.setType(SKMapInfo.CUSTOM_POI_TYPE);
			info.setPlace(place);
		} else {
			return null;
		}

		return info;
	}

	/**
	 * Returns the map coordinates of all corner points where the map should be displayed
	 * @return	an array of integers specifying the map coordinates
	 */
	public int[] getRealReachBoundingBox() {
		return mapRenderer.getrealreachboundingbox();
	}

	/**
	 * This method is used for obtaining the current map frame as  an android bitmap. In order to trigger the event, call the requestScreenshot method after the OnDrawFrame
	 * event has takes place.This is due to the fact that this event is called when the screen frame rendering is done and frame can be correctly captured
	 * @return a bitmap image of the screen
	 */
	public Bitmap getScreenshot() {
		return mapRenderer.getMapBitmap();
	}

	/**
	 * Returns the name of a specific tile file from the cache memory and downloads it if it is not existing. Used mainly for preloading tiles.
	 * @param tcx is the x coordinate of the specific tile
	 * @param tcy is the y coordinate of the specific tile
	 * @param z is the zoom level of the specific tile
	 * @param style is the style of the specific tile
	 * @return the name of the specific tile if it is in the cache area, otherwise an empty string
	 */
	public String getSpecificTile(int tcx, int tcy, int z, int style) {
		return mapRenderer.getspecifictile(tcx, tcy, z, style);
	}

	/**
	 * Recovers from the cached memory on the device, all the tiles that are found in the bounding box that is specified by the given latitudes and longitudes.
	 * @param latmax max latitude
	 * @param lonmin min longitudes
	 * @param latmin min latitudes
	 * @param lonmax max lonmax
	 * @param pagemin used for 3D tiles only
	 * @param pagemax used for 3D tiles only
	 * @param zoom setted current zoom level
	 * @param style defines the style of the tiles
	 * @return the list of strings containing the names of the tiles
	 */
	public List<String> getTilesInBoundingBox(int latmax, int lonmin, int latmin, int lonmax, int pagemin, int pagemax, int zoom, byte style) {
		// The returned list is backed by the renderer's array and has a fixed size, so adding to
		// it or removing from it throws.
		return Arrays.asList(mapRenderer.gettilesinboundingbox(latmax, lonmin, latmin, lonmax, pagemin, pagemax, zoom, style));
	}

	/**
	 * Gets the position array used for representing the points of the trail.
	 * @return a list of position objects representing the points of the trail
	 */
	public List<SKPosition> getTrailPoints() {
		return Arrays.asList(mapRenderer.gettrailpoints());
	}

	/**
	 * Gets the definition of the trail.
	 * @return an SKTrailType instance which contains the properties of the trail: dotted or line and/or color and/or size.
	 */
	public SKTrailType getTrailType() {
		return mapRenderer.gettrailtype();
	}

	/**
	 * Method for obtaining a place which contains the coordinates of the center of the view.
	 * @return an instance of the place which contains the gps and mercator coordinates of the center of the view
	 */
	public SKPlace getViewportCenter() {
		Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		SKPlace place = new SKPlace();
		double[] geoCoordinates = screenToGPS(display.getWidth() / 2, display.getHeight() / 2);
		place.setLongitude(geoCoordinates[0]);
		place.setLatitude(geoCoordinates[1]);
		double[] mercatorCoordinates = gpsToMercator(geoCoordinates[0], geoCoordinates[1]);
		// The mercator coordinates are rounded to whole numbers here, unlike the values returned
		// by gpsToMercator.
		place.setMercatorX(Math.round(mercatorCoordinates[0]));
		place.setMercatorY(Math.round(mercatorCoordinates[1]));
		return place;
	}

	/**
	 * Gets the current zoom level.
	 * @return Current Zoom Level(screen space independence zoom level).
	 */
	public float getZoomLevel() {
		return mapRenderer.getzoom();
	}

	/**
	 * This method can transform from gps coordinates to mercator ones
	 * @param longitude the longitude of the point to be converted(values must be between 0 and 180)
	 * @param latitude the latitude of the point to be converted, (values must be between 0 and 90)
	 * @return  a double array with the mercator x and y ( in that order)
	 */
	public double[] gpsToMercator(double longitude, double latitude) {
		return mapRenderer.gpstomercator(longitude, latitude);
	}

	/**
	 * Gets the map screen space coordinate form the gps coordinates.
	 * @param longitude the longitude of the coordinate
	 * @param latitude the latitude of the coordinate
	 * @return coordinates of the object as screen space coordinates as an array with 2 parameters
	 */
	public double[] gpsToScreen(double longitude, double latitude) {
		return mapRenderer.gpstoscreen(longitude, latitude);
	}

	/**
	 * Method used to check if current panning inertial animation setting is enabled or disabled.
	 * @return true if panning inertial animation are enabled, false if inertial animations are disabled
	 */
	public boolean isPanInertialAnimationsEnabled() {
		return mapRenderer.isPanInertialAnimationsEnabled();
	}

	/**
	 * Method used to check if current rotate inertial animation setting is enabled or disabled.
	 * @return true if rotate inertial animation are enabled, false if inertial animations are disabled
	 */
	public boolean isRotateInertialAnimationsEnabled() {
		return mapRenderer.isRotateInertialAnimationsEnabled();
	}

	/**
	 * Method used to check if current zoom inertial animation setting is enabled or disabled.
	 * @return true if zoom inertial animation are enabled, false if inertial animations are disabled
	 */
	public boolean isZoomInertialAnimationsEnabled() {
		return mapRenderer.isZoomInertialAnimationsEnabled();
	}

	/**
	 * This method can transform from mercator coordinates to gps ones
	 * @param mercatorX the x coordinate of the point to be converted.
	 * @param mercatorY the y coordinate of the  point to be converted.
	 * @return an double array with the latitude and longitude corresponding to the given mercator coordinates parameters must be between 0 and 180
	 */
	public double[] mercatorToGps(double mercatorX, double mercatorY) {
		return mapRenderer.mercatortogps(mercatorX, mercatorY);
	}

	/**
	 * Method used for translating a given point coordinates from mercator projection coordinates to screen coordinates.
	 * @param mercatorX x coordinate of the mercator projection point to be converted
	 * @param mercatorY y coordinate of the mercator projection point to be converted
	 * @return The x and y corresponding to the specified mercator coordinate considering the map state (including zoom,center, rotation angle, camera angle etc.)
	 */
	public double[] mercatorToScreen(double mercatorX, double mercatorY) {
		return mapRenderer.mercatortoscreen(mercatorX, mercatorY);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/* (non-Javadoc)
	 * @see android.opengl.GLSurfaceView#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The renderer is fetched from SKMaps again and rebound to this view, and the gesture
		// detectors are rebuilt.
		mapRenderer = SKMaps.getInstance().getMapRenderer();
		mapRenderer.setMapView(this);
		mapRenderer.setmConfigChooser(mConfigChooser);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGestureDetector = new GestureDetector(getContext(), new GestureDetectorListener(this), null, false);
		mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleDetectorListener(this));
	}

	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second finger cancels a long tap that is pending.
		if (canLongTap && event.getPointerCount() > 1) {
			canLongTap = false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			canLongTap = true; //user has just pressed the screen and can do a long tap
		}
		// Every event goes to the scale detector, then the gesture detector, then the renderer.
		// Returning true keeps this view receiving the rest of the gesture.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		mapRenderer.onTouchEvent(event);
		return true;
	}

	/**
	 * This method is used when an image is required to be captured faster than the normal style switch is producing the images.
	 */
	public void performeFastSwitchStyle() {
		mapRenderer.performeFastSwitchStyle();
	}

	/**
	 * Removes all the drawn 2D images from map view.
	 */
	public void removeAllObjects() {
		mapRenderer.removeallobjects();
	}

	/**
	 * This method is used to remove a 2D rendered object from map surface.
	 * @param skObjectUniqueId the unique id of the drawn 2D object
	 * @return true if the object was found and removed from the 3D render object list
	 */
	public boolean removeDrawnObject(int skObjectUniqueId) {
		return mapRenderer.removeobject(skObjectUniqueId);
	}

	/**
	 * This method is used to set the current position of the user on the map , this will result in the user position pin being drawn on this location on the map surface.
	 * @param position the user position object that contains the coordinates together with the speed and accuracy info
	 */
	public void reportNewGPSPosition(SKPosition position) {
		SKLogging.writeLog(TAG, " Report new gps position Latitude=" + position.getLatitude() + " ; Longitude=" + position.getLongitude(), 0);
		mapRenderer.reportnewposition(position.getLatitude(), position.getLongitude(), position.getBearing(), position.getSpeed(), position.getAccuracy());
	}

	/**
	 * Reports to map whenever an orientation change occurs. This will result in an irregular update of the map in the Heading to gps or fixed to gps user movements.
	 * @param heading the deviation from the North
	 */
	public void reportNewHeading(double heading) {
		mapRenderer.reportnewheading(heading);
	}

	/**
	 * This method is used to obtain the screenshot of the map view if the event OnDrawFrame is not used.
	 */
	public void requestScreenshot() {
		mapRenderer.requestCapture();
	}

	/**
	 * It returns an instance of SKPlace containing the address for the specified point (reverse geocoding). Returns NULL if something went wrong.
	 * @param x the x in screen space
	 * @param y the y in screen space
	 * @return an instance of the place which contains information about the address
	 */
	public SKPlace reverseGeocode(float x, float y) {
		SKLogging.writeLog(TAG, "Reverse geocoding " + x + " " + y, 0);
		SKPlace place = null;
		byte[] placeData= mapRenderer.reversegeocodeposition(x, y);
		// A null buffer, a result other than 1, or a read failure all give null.
		if (placeData != null) {
			DataInputStream locationInputStream = new DataInputStream(new ByteArrayInputStream(placeData));
			try {
				int result = SKStreamReader.readInt(locationInputStream);
				if (result == 1) {
					place = SKPlace.readFromInputStream(locationInputStream);
				}
			} catch (IOException e) {
			}
		}
		return place;
	}

	/**
	 * This method will rotate the map so that the true north is shown upwards(0 degrees).
	 */
	public void rotateTheMapToNorth() {
		// When the map is not turnable, the call does nothing and no redraw is requested.
		if (mapRenderer.isTurnableMap()) {
			mapRenderer.setangle(0);
			requestRender();
		}
	}

	/**
	 * This method is used to convert from the 2D space of the screen to the global world coordinate system. It can be used to translate touch events into world points.
	 * @param x the x coordinate to be transformed.
	 * @param y the y coordinate to be transformed.
	 * @return the longitude and latitude in that parameter order corresponding to the world point based on screen coordinates
	 */
	public double[] screenToGPS(double x, double y) {
		return mapRenderer.screentogps(x, y);
	}

	/**
	 * This method is used to convert from the 2D space of the screen to the mercator projection coordinate system.
	 * @param x the x coordinate to be transformed.
	 * @param y the y coordinate to be transformed.
	 * @return the x and y in that parameter order corresponding to the mercator coordinates based on screen coordinates
	 */
	public double[] screenToMercator(double x, double y) {
		return mapRenderer.screentomercator(x, y);
	}

	/**
	 * Handles the drawing order between the POIs that are contained in the cluster.
	 * @param rasterBlockIndex
	 *            the index of the rasterBlock that is involved in the object management
	 * @param rankingId
	 *            the rank of the current object (in the net list of objects)necessary for the correct management of clusters
	 * @param drawOnTop
	 *            the drawing style of the drawn object: true for drawing on top of the others
	 */
	public void setActiveElementInCluster(int uniqueId, int rasterBlockIndex, int rankingId, boolean drawOnTop) {
		mapRenderer.setactiveclusteritem(uniqueId, rasterBlockIndex, rankingId, drawOnTop);
		requestRender();
	}

	/**
	 * This method is used to set the location of the files that are required by the advisor ( hybrid reach) feature.
	 * @param advisorPath the path where the 3 files must be located.This must be the first API that must be used as without initialising the path, the feature will not work
	 */
	public void setAdvisorConfigPath(String advisorPath) {
		mapRenderer.setadvisorconfigpath(advisorPath);
	}

	/**
	 * Set the new bounding box for the map and rotation angle for it.
	 * @param latmin min longitude
	 * @param lonmin min latitude
	 * @param latmax max longitude
	 * @param lonmax max logitude
	 * @param angle angle in degrees for rotation
	 */
	public void setBoundingBox(final double latmin, final double lonmin, final double latmax, final double lonmax, final float angle) {
		// The bounding box is applied on the GL thread through queueEvent, so it takes effect
		// after this method returns.
		queueEvent(new Runnable() {

			@Override
			public void run() {
				mapRenderer.setboundingbox(latmin, lonmin, latmax, lonmax, angle);
				requestRender();
			}
		});
	}

	/**
	 * Sets the icon on the center of the map .
	 * 0 - 3D arrow
	 * 1 - arrow icon
	 * 2 - big blue dot
	 * 3 - small arrow
	 * 4 - medium size arrow
	 * 5 - no icon
	 * (use SKMapSurfaceView.CCP_ARROW_3D, SKMapSurfaceView.CCP_ARROW, SKMapSurfaceView.CCP_BLUE_DOT, SKMapSurfaceView.CCP_ARROW_SMALL ,SKMapSurfaceView.CCP_ARROW_MEDIUM ,
	 *  SKMapSurfaceView.CCP_NONE instead)
	 */
	public void setCCPIcon(int nIconID) {
		mapRenderer.setccpicon(nIconID);
		requestRender();
	}

	/**
	 * Sets the rotation angle. Works only with turnable maps.
	 * @param angle in degrees
	 */
	public void setMapAngle(float angle) {
		mapRenderer.setangle(angle);
		requestRender();
	}

	/**
	 * Used for setting the follower mode in the current map view.
	 * @param mode one of the MAP_FOLLOWER_MODE_* constants
	 */
	public void setMapFollowerMode(byte mode) {
		SKLogging.writeLog(TAG, "Set map follower mode " + mode, 0);
		// The mode is stored before the switch, so an unknown value is still returned by
		// getMapFollowerMode even though the renderer is left unchanged.
		followerMode = mode;
		switch (mode) {
		case MAP_FOLLOWER_MODE_NONE:
			mapRenderer.followpositions(false);
			mapRenderer.followheading(false);
			mapRenderer.showheadingtriangle(false);
			break;
		case MAP_FOLLOWER_MODE_POSITION:
			// The map is recentered on the position before following starts; navigation mode does
			// not recenter.
			mapRenderer.centeronposition();
			mapRenderer.followpositions(true);
			mapRenderer.followheading(false);
			mapRenderer.showheadingtriangle(false);

			break;
		case MAP_FOLLOWER_MODE_POSITION_PLUS_HEADING:
			mapRenderer.centeronposition();
			mapRenderer.followpositions(true);
			mapRenderer.followheading(true);
			mapRenderer.showheadingtriangle(true);

			break;
		case MAP_FOLLOWER_MODE_NAVIGATION:
			mapRenderer.followpositions(true);
			mapRenderer.followheading(true);
			mapRenderer.showheadingtriangle(false);
			break;
		case MAP_FOLLOWER_MODE_NONE_PLUS_HEADING_TRIANGLE:
			mapRenderer.followpositions(false);
			mapRenderer.followheading(false);
			mapRenderer.showheadingtriangle(true);
			break;
		default:
			break;
		}
	}

	/**
	 * This method is used to change the heading of the map in a turnable map instance.
	 * @param heading the east direction with north
	 * @param animated true if animation required, false if not
	 */
	public void setMapHeading(float heading, boolean animated) {
		mapRenderer.setheading(heading, animated);
		requestRender();
	}

	/**
	 * This method is used to define the language that will be used for displaying map street names and POI names on pop ups.
	 * @param language a valid language code to be used
	 * @return false if the language is not valid or it's not available, in this order.
	 */
	public boolean setMapLanguage(String language) {
		boolean check = mapRenderer.setlanguage(language);
		// When the language is rejected, "en" is applied as a fallback, but the original false
		// result is still returned.
		if (!check) {
			mapRenderer.setlanguage("en");
		}
		return check;
	}

	/**
	 * Sets the listener that receives the map surface events.
	 * @param listener the map surface listener
	 */
	public void setMapSurfaceListener(SKMapSurfaceListener listener) {
		this.mapSurfaceListener = listener;
		mapRenderer.setMapSurfaceListener(listener);

	}

	/**
	 * This method is used to set the current position of the user on the map , this will result in the user position pin being drawn on this location on the map surface.
	 * @param longitude the longitude where the position red dot will be set
	 * @param latitude the latitude  where the position red dot will be set
	 * @param bearing the angle between the direction your moving with the north direction( should be 360 degrees max)
	 * @param keepZoomLevel true if the zoom level should remain the same if not and the value is false the zoom will automatically become 17
	 */
	public void setPositionAsCurrent(double longitude, double latitude, float bearing, boolean keepZoomLevel) {
		mapRenderer.stopanimation(MapRenderer.INERTIA_ANIMATION_PAN);
		mapRenderer.setposition(longitude, latitude, bearing, keepZoomLevel);
		// SKPosition takes latitude first, the reverse of this method's parameters.
		SKPosition position =new SKPosition(latitude, longitude);
		// The bearing value is stored in the accuracy field of the saved position.
		position.setAccuracy(bearing);
		lastUserPosition = position;
	}

	/**
	 * this method is called to draw with recurrent data the reach polygon that will be drawn in the map view.
	 * @param reachStart 0 - stationary map display with all reach polygons visible and numbered
	 * 1 - moving map features interpolation between the polygons by reporting new positions
	 * 2 - moving map features interpolation between the polygons by reporting new headings
	 * @param reachInterpolation 0 - linear interpolation , based on the destination
	 * 1 - smooth interpolation, based on the change of the heading form the destination and a given exponent( 1.0 to 4.0, non fractionary values advised)
	 * @param reachExponent a value between 1.0 an 4.0, for the smooth interpolation
	 * @param longitude the longitude of the reach center
	 * @param latitude the latitude of the reach center
	 * @param propColorsArray1 the start proposal colors, array should contain 4 x number of proposals colors )
	 * @param reps1 number of proposals
	 * @param reachShowPos1ForOverrouting 0 - simple pin shown
	 * 1 - the overlapped reaches are shown (in case the real reach calculation did not succeed)
	 * @param isClockwise false if the proposal numbering must be inversed
	 */
	public void setRealReach(byte reachStart, byte reachInterpolation, float reachExponent, double longitude, double latitude, float[] propColorsArray1, int reps1,
			boolean reachShowPos1ForOverrouting, boolean isClockwise) {

		// The real reach display is switched on only on the first call after it was inactive.
		if (!realReachActive) {
			mapRenderer.realreachswitch(true);
			realReachActive = true;
		}
		double[] mercatorCoords = gpsToMercator(longitude, latitude);
		// Mercator coordinates are cast to int, so fractional parts are dropped.
		mapRenderer.setrealreach(reachStart, reachInterpolation, (byte) 1, reachExponent, (int) mercatorCoords[0], (int) mercatorCoords[1], propColorsArray1, reps1,
				reachShowPos1ForOverrouting, false, isClockwise);

	}

	/**
	 * Sets the listener through which the real reach related notifications are sent.
	 * @param listener the listener used for receiving the real reach notifications
	 */
	public void setRealReachListener(SKRealReachListener listener) {
		mapRenderer.setRealReachListener(listener);
	}

	/**
	 * Shows or hides the trail.
	 * @param show true if trail is to be shown, false if not
	 */
	public void setShowTrail(boolean show) {
		mapRenderer.setshowtrail(show);
		requestRender();
	}

	/**
	 * Method that sets the points of the trail.
	 * @param trail a list containing the coordinates of all points ordered from first to last
	 */
	public void setTrailPoints(List<SKPosition> trail) {
		double[] longitudes = new double[trail.size()];
		double[] latitudes = new double[trail.size()];

		int i = 0;
		for (SKPosition skPosition : trail) {
			longitudes[i] = skPosition.getLongitude();
			latitudes[i] = skPosition.getLatitude();
			i++;
		}

		mapRenderer.settrailpoints(longitudes, latitudes);
		requestRender();
	}

	/**
	 * Set the style (dotted line or dashed line), color and the size of the trail displayed for a selected tracked object.
	 * @param trailType an SKTrailType object which contains information about the style, size and color of the trail.
	 */
	public void setTrailType(SKTrailType trailType) {
		mapRenderer.settrailtype(trailType.isDotted(), trailType.getColor(), trailType.getSize());
	}

	/**
	 * Enables or disables the rotation ability of the map surface.
	 * @param turnableMap true or false
	 */
	public void setTurnableMap(boolean turnableMap) {
		mapRenderer.setTurnableMap(turnableMap);
	}

	/**
	 * Shows/hides terrain - this method requires the existence of some extra data files on the device and of a supported version/devices of NGXEngine library
	 * @param setViewTerrain true if to set, false if not
	 */
	public void setViewTerrain(boolean setViewTerrain) {
		mapRenderer.setviewterrain(setViewTerrain);
	}

	/**
	 * Sets the value of zoom.
	 * @param zoomLevel float type.
	 */
	public void setZoom(float zoomLevel) {
		mapRenderer.setzoom(zoomLevel);
		requestRender();
	}

	/**
	 * This method is used when a style switch is planned to occur. This is because the switch has the same behavior as the activation of a new style.
	 */
	public void shouldActivateFastSwitchStyle() {
		mapRenderer.shouldActivateFastSwitchStyle();
	}

	/**
	 * This method is used when noticing that a style switch is not happening anymore as the intentions are to change the style with
	 * which the current one was confused.
	 */
	public void shouldDeactivateFastSwitchStyle() {
		mapRenderer.shouldDeactivateFastSwitchStyle();
	}

	/**
	 * Shows 3D buildings (if available and enabled for the map style).
	 * @param show3d true for enabling and false for disabling
	 */
	public void show3dbuildings(boolean show3d) {
		mapRenderer.show3dbuildings(show3d);
		requestRender();
	}

	/**
	 * Used to show or hide the compass and set its location.
	 * @param visible the on/off state parameter, when true the compass will be shown otherwise will be disabled.
	 * @param x the location of the compass on the x axis, if the value is negative, the compass will be set in the North-East corner of the screen
	 * @param y the location of the compass on the y akis, if the value is negative, the compass will be set in the North-East corner of the screen
	 */
	public void showCompass(boolean visible, int x, int y) {
		mapRenderer.setnorthindicator(visible, x, y);
		requestRender();
	}

	/**
	 * This method shows the user position pin on the map surface.
	 * @param show true if to show, false if to hide
	 */
	public void showCurrentPosition(boolean show) {
		mapRenderer.showposition(show);
		requestRender();
	}

	/**
	 * Used to show or hide streetnames as popups on the map.
	 * @param visible a boolean value which represents the on/off state of the popups
	 */
	public void showStreetNamesAsPopups(boolean visible) {
		mapRenderer.showstreetnamesaspopups(visible);
		requestRender();
	}

	/**
	 * Method used for centering the map on the current position of the user.
	 * @param smoothModeEnabled  true for enabling and false for disabling the smooth mode
	 */
	public void smoothCenterMapOnCurrentPosition(boolean smoothModeEnabled) {
		mapRenderer.smoothcenteronposition(smoothModeEnabled);
		requestRender();
	}

	/**
	 * Using this method it can be switched between a flat turnable and a 3D camera based view.
	 * @param mode if true: the view will be 3D mode
	 * if false = 2D mode
	 */
	public void switchMode(boolean mode) {
		mapRenderer.switchview(mode);
		// 3D mode sets CCP_ARROW_3D (0) and 2D mode sets CCP_ARROW (1), replacing any icon chosen
		// before.
		setCCPIcon(mode ? CCP_ARROW_3D : CCP_ARROW);
		requestRender();
	}

	/**
	 * This method executes a reduced but fast target as well as zoom and rotation transform on the active map view.
	 * @param x this is the distance that is should be applied to the map on the horizontal axis.
	 * @param y this is the distance that is should be applied to the map on the vertical axis.
	 * @param scale a scale value  for the map with the value of 1 as initial value.
	 * @param rotationAngle an angle that will be applied in order to rotate the map in degrees.
	 * @return true if the movement can be performed without moving the map out of valid bounds
	 */
	public boolean transform(float x, float y, float scale, float rotationAngle) {
		return mapRenderer.transform(x, y, scale, rotationAngle);
	}

	/**
	 * This method is used to update the map style
	 * @param styleId zentatec id for the styles( 0-day style, 1- night style, 2- outdoor style, 3-simple style,4-bicycle day style, 5-bicycle night style)
	 */
	public void updateMapStyle(int styleId) {
		mapRenderer.switchMapStyle(styleId);
		// The style folder and file name in the shared settings follow the new style, so that a
		// later initialisation uses it.
		SKMapsInitSettings.getInstance().setCurrentMapStyleFilesFolderPath(styleId);
		SKMapsInitSettings.getInstance().setCurrentMapStyleFileName(styleId);
		requestRender();
	}

	/**
	 * This method will zoom in the map with an animation.
	 * @param longitude this is the longitude value of the point on which the zoom is applied.
	 * @param latitude this is the latitude value of the point on which the zoom is applied.
	 */
	public void zoomInAt(double longitude, double latitude) {

		// Zooms by a factor of 1.5 with animation over 500, and the listener is notified right
		// away, before the animation ends.
		mapRenderer.zoominat(longitude, latitude, 1.5f, true, 500);
		if (mapSurfaceListener != null) {
			mapSurfaceListener.onActionZoom();
		}

	}

}
