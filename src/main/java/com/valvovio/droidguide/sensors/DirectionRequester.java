package com.valvovio.droidguide.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.belt.Direction;

import java.util.concurrent.CopyOnWriteArraySet;

public class DirectionRequester {
	private static DirectionRequester singleton;
	private static final float MIN_DELTA_DEGREES = 1.0f;

	private final CopyOnWriteArraySet<Listener> listeners;
	private final SensorManager sensorManager;
	protected final Display display;

	/**
	 * Receive updates from us.
	 */
	public static interface Listener {

		/**
		 * Gets the direction in which the user is looking.
		 * 
		 * @param directionDegrees
		 *            - 0 is north, 180 is south.
		 */
		void directionUpdated(float directionDegrees);
	}

	/**
	 * Only the sensor callback reads and writes this field.
	 */
	private Float currentDirection = null;
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Adds the screen rotation to the sensor azimuth so the heading follows the screen
			// rather than the device's natural orientation.
			int deviceOrientation = display.getRotation();
			float rotationSurface = event.values[0];
			switch (deviceOrientation) {
			case Surface.ROTATION_270:
				rotationSurface += 270;
				break;
			case Surface.ROTATION_180:
				rotationSurface += 180;
				break;
			case Surface.ROTATION_90:
				rotationSurface += 90;
				break;
			case Surface.ROTATION_0:
				break;
			}
			// Additions can exceed 360, for example 300 plus 90 gives 390, so the sum is
			// normalized again.
			rotationSurface = Direction.normalizeAngle(rotationSurface);
			updateDirection(rotationSurface);
		}

	};

	public DirectionRequester() {
		listeners = new CopyOnWriteArraySet<Listener>();
		Context ctx = App.get();
		sensorManager = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);
		display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
	}

	public static synchronized DirectionRequester get() {
		if (singleton == null) {
			singleton = new DirectionRequester();
		}
		return singleton;
	}

	private void start() {
		Sensor sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// If this call fails there is nothing that can be done.
		sensorManager.registerListener(sensorListener, sensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	private void stop() {
		sensorManager.unregisterListener(sensorListener);
	}

	private void updateDirection(float current) {
		// Changes under one degree are dropped to limit listener calls; the first reading always
		// passes. A jump from 359.5 to 0.2 counts as 359.3 degrees.
		if (currentDirection == null
				|| Math.abs(currentDirection - current) >= MIN_DELTA_DEGREES) {
			currentDirection = current;
			for (Listener l : listeners) {
				l.directionUpdated(current);
			}
		}
	}

	/**
	 * Start listening for updates to magnetic north. Be careful when using this
	 * method, because if you forget to remove the listener, it will cause your
	 * app to continue using power.
	 */
	public void addListener(Listener l) {
		// Every add registers the sensor listener again, even when it is already running.
		synchronized (listeners) {
			listeners.add(l);
			start();
		}
	}

	/**
	 * Stop listening for direction updates.
	 */
	public void removeListener(Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
			// The sensor is released only once the last listener is removed.
			if (listeners.isEmpty()) {
				stop();
			}
		}
	}
}
