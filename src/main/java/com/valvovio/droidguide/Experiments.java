package com.valvovio.droidguide;

import android.os.Build;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Tells whether this build runs experiments: either the bundled properties
 * mark it as experimental or it runs on an emulator.
 */
public class Experiments {
	public static boolean isInExperiment() {
		Properties p = new Properties();
		try {
			InputStream in = Experiments.class
					.getResourceAsStream("/com/valvovio/droidguide/experiments.properties");
			if (in != null) {
				p.load(in);
			}
			Closeables.close(in, true);
		} catch (IOException e) {
			// Non-critical.
		}
		// The properties flag counts only when its value is exactly "true"; a missing file or
		// failed load leaves the default "false", so emulator builds still report true.
		return "true".equals(p.getProperty("experimental", "false"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| "sdk".equals(Build.PRODUCT);
	}
}
