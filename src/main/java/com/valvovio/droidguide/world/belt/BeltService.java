/*
 * Plays a short audio tone whose pitch tells the user which way to turn toward a target place.
 * vibrateTo stores the target and registers the shared singleton with the direction and location
 * sources. Location callbacks keep the latest position in gpsLocation and unregister everything
 * once the user is more than 10 km from the target. Compass callbacks, at most once every 3 s and
 * only after a position is known, turn the heading into an angle relative to the target. That
 * angle is mapped to a Direction, and a ramped sine wave at that Direction's frequency is played
 * through a fresh AudioTrack. vibrateTo must run before any callback arrives, because the
 * callbacks read target.
 */
package com.valvovio.droidguide.world.belt;

import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.valvovio.droidguide.sensors.DirectionRequester;
import com.valvovio.droidguide.sensors.LocationRequester;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.R;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.location.Place;

import java.util.Date;

/** Service that vibrates belt. */
public class BeltService implements DirectionRequester.Listener, LocationRequester.Listener {
	/**
	 * You need to a) know where the target is and b) be within 10km of it to
	 * vibrate.
	 */
	private static final int MAX_DISTANCE_TO_TARGET_METERS = 10000;

	/** Minimum pause between two signals. */
	private static final int PAUSE_BETWEEN_SIGNALS_MILLIS = 3000;

	/** Vibrating sound sample rate. */
	private static final int SAMPLE_RATE_HZ = 8000;

	/** Duration of one vibration. */
	private static final int SIGNAL_DURATION_MILLIS = 1000;

	/** Smooth start and end of vibration. */
	private static final int SIGNAL_RAMP_MILLIS = 50;

	/** The one vibration service object. */
	private static BeltService singleton;

	/** @see AudioTrack */
	private AudioTrack audioTrack = null;

	/** @see BeltService#vibrate(float) */
	private long timeLastVibrate = 0;

	/**
	 * The last significantly updated position.
	 * 
	 * @see #maybeVibrate(float)
	 */
	private Location gpsLocation = null;

	/**
	 * Supplies compass headings; this service registers on it in vibrateTo and unregisters in
	 * stop.
	 */
	private final DirectionRequester directionRequester = DirectionRequester.get();

	/**
	 * Supplies significant position changes; registered and unregistered together with
	 * directionRequester.
	 */
	private final LocationRequester locationRequester = LocationRequester.get();

	/** Target to vibrate towards. */
	private Place target;

	/**
	 * Lazily creates the one instance; synchronized so that two first calls cannot build two
	 * services.
	 */
	public static synchronized BeltService get() {
		if (singleton == null) {
			singleton = new BeltService();
		}
		return singleton;
	}

	/**
	 * Returns the device heading measured from the bearing to the target, in degrees. For example,
	 * heading 30 and bearing 350 give 30 - 350 = -320, which normalizes to 40. Callers must ensure
	 * gpsLocation and target are set.
	 */
	private float getShortestPathToDeviceDirectionAngle(float angleNorthToDeviceDirection) {
		Log.d("Valvovio", "angleNorthToDeviceDirection: " + angleNorthToDeviceDirection);

		float angleNorthToShortestPath = Direction.normalizeAngle(gpsLocation.bearingTo(target
				.getLocation()));
		Log.d("Valvovio", "angleNorthToShortestPath:    " + angleNorthToShortestPath);

		float anglePoiToDeviceDirection = Direction.normalizeAngle(angleNorthToDeviceDirection
				- angleNorthToShortestPath);
		Log.d("Valvovio", "anglePoiToDeviceDirection:   " + anglePoiToDeviceDirection);
		return anglePoiToDeviceDirection;
	}

	/**
	 * Throttles vibration; vibrates only once the user's location is known.
	 */
	private void maybeVibrate(float angleNorthToDeviceDirection) {
		// timeLastVibrate moves only when a tone is played, so for updates at 0, 1000 and 3000 ms,
		// tones play at 0 and 3000.
		long timeNow = new Date().getTime();
		if (timeNow - timeLastVibrate >= PAUSE_BETWEEN_SIGNALS_MILLIS && gpsLocation != null) {
			timeLastVibrate = timeNow;
			float anglePoiToDeviceDirection = getShortestPathToDeviceDirectionAngle(
					angleNorthToDeviceDirection);
			// Negating gives the target's angle relative to the device: facing east with the
			// target due north gives 90, and -90 maps to LEFT.
			vibrate(-anglePoiToDeviceDirection);
		}
	}

	/**
	 * Builds 16-bit mono PCM of a sine wave with linear fade-in and fade-out. With the defaults,
	 * 1000 ms at 8000 Hz is 8000 samples (16000 bytes), and a 50 ms ramp is 400 samples at each
	 * end.
	 */
	private void vibrate(double freqOfTestHz, int duration, int sigRampMillis) {
		int numSamples = duration * SAMPLE_RATE_HZ / 1000;
		int sigRampSamples = sigRampMillis * SAMPLE_RATE_HZ / 1000;
		int flatStart = sigRampSamples;
		int flatEnd = numSamples - sigRampSamples;
		byte[] generatedSnd = new byte[2 * numSamples];
		int idx = 0;
		for (int i = 0; i < numSamples; ++i) {
			double amplitude = Math.sin(freqOfTestHz * 2 * Math.PI * i / SAMPLE_RATE_HZ);
			if (i < flatStart) {
				// Fade-in factor rises from 0 at i = 0 to 399/400 at i = 399.
				amplitude *= (double) i / sigRampSamples;
			} else if (i < flatEnd) {
				// signal is at full amplitude between the specified ramp up and ramp down intervals
			} else {
				// Fade-out factor falls to 1/400 at the last sample.
				amplitude *= (double) (numSamples - i) / sigRampSamples;
			}
			// Scales [-1, 1] to the short range and stores the low byte before the high byte, the
			// little-endian order the PCM_16BIT track reads.
			short amplitudeInt = (short) (amplitude * Short.MAX_VALUE);
			generatedSnd[idx++] = (byte) (amplitudeInt & 0xff);
			generatedSnd[idx++] = (byte) ((amplitudeInt & 0xff00) >>> 8);
		}

		// The previous track is released before a new one replaces it; pause can throw on a track
		// that is not playing, and catching that lets flush and release still run.
		if (audioTrack != null) {
			try {
				audioTrack.pause();
			} catch (IllegalStateException e) {
				// Ignore.
			}
			audioTrack.flush();
			audioTrack.release();
		}

		// MODE_STATIC with a buffer exactly the size of the sound, so the single write holds the
		// whole tone and play outputs it once.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE_HZ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, numSamples * 2,
				AudioTrack.MODE_STATIC);

		audioTrack.write(generatedSnd, 0, generatedSnd.length);
		try {
			audioTrack.play();
		} catch (IllegalStateException e) {
			// Ignore.
		}
	}

	/**
	 * Picks the nearest of the four directions and plays that direction's frequency for the fixed
	 * duration and ramp.
	 */
	private void vibrate(float anglePoiToDeviceDirection) {
		Direction dir = Direction.getClosestTo(anglePoiToDeviceDirection);
		double freqOfTestHz = dir.getFrequencyHz();
		Log.d("Valvovio", dir.toString());
		vibrate(freqOfTestHz, SIGNAL_DURATION_MILLIS, SIGNAL_RAMP_MILLIS);
	}

	@Override
	public void directionUpdated(float angleNorthToDeviceDirection) {
		maybeVibrate(angleNorthToDeviceDirection);
	}

	@Override
	public void onLocationUpdatedSignificantly(Location loc) {
		// Null fixes are ignored. A fix beyond 10 km shows a toast and unregisters the listeners,
		// but the position is still stored.
		if (loc != null) {
			if (loc.distanceTo(target.getLocation()) > MAX_DISTANCE_TO_TARGET_METERS) {
				Toast.makeText(App.get(), R.string.too_far_from_target, Toast.LENGTH_LONG).show();
				stop();
			}
			gpsLocation = loc;
		}
	}

	/** Stops vibrations. */
	public void stop() {
		// Only ends the callbacks; audioTrack is left as it is.
		directionRequester.removeListener(this);
		locationRequester.removeListener(this);
	}

	/** Starts vibrations for the given location. */
	public void vibrateTo(Place newTarget, LocationSnippet parentLocation) {
		Preconditions.checkNotNull(newTarget);

		// Unregistering before switching the target means the next target replaces the old one.
		// gpsLocation and timeLastVibrate keep their earlier values.
		stop();

		this.target = newTarget;

		directionRequester.addListener(this);
		locationRequester.addListener(this, parentLocation);
	}
}
