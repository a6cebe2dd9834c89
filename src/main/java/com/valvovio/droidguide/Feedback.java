/*
 * Builds a plain-text feedback report and hands it to a mail app through a chooser. giveFeedback
 * fills one StringBuilder in a fixed order: a greeting, system details (device build, memory,
 * storage, Google Play Services version), app details (version and last opened guide), the calling
 * activity's intent with its extras, then an optional message. Each add...To method only appends
 * to the builder the caller passes in, so callers can combine them in any order. sendEmail then
 * sends the text as a SEND intent, with a subject built from the package name and version.
 */
package com.valvovio.droidguide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.common.base.Strings;
import com.valvovio.droidguide.world.Analytics;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.Poi;
import com.valvovio.droidguide.world.locationstore.LocationStore;
import com.valvovio.droidguide.world.locationstore.LocationStoreInstaller;

public class Feedback {

	public static void addAppInfoTo(StringBuilder s) {
		s.append("\n");
		s.append("App version: ").append(getPackageNameAndVersion())
				.append("\n");
		s.append("Last opened guide: ");
		GuideManifest m = LocationStore.getLastUsedNonWorldGuide();
		// With no manifest, only the stored guide id is written, so the report still names the
		// guide.
		if (m == null) {
			s.append(LocationStore.getLastUsedNonWorldGuideId());
		} else {
			s.append(m);
		}
		s.append("\n");
	}

	public static void addIntentInfoTo(StringBuilder s, Intent intent) {
		if (intent != null) {
			s.append("\n");
			s.append("Intent:\n");
			// Requires an intent with an explicit component, since getComponent() is used without
			// a check.
			s.append("Package: ").append(intent.getComponent().getPackageName())
					.append("\n");
			s.append("Class: ").append(intent.getComponent().getClassName())
					.append("\n");

			s.append("\n");
			Bundle b = intent.getExtras();
			if (b != null) {
				for (String k : b.keySet()) {
					s.append(k).append(":");
					// A key named exactly "html" or containing "payment" has its value hidden,
					// e.g. "paymentToken:X".
					if ("html".equals(k) || k.contains("payment")) {
						// Do not send these to developers.
						s.append("X\n");
					} else {
						// String.valueOf writes "null" for an extra whose value is null.
						s.append(String.valueOf(b.get(k))).append("\n");
					}
				}
				if (b.containsKey("poi")) {
					String data = intent.getStringExtra("poi");
					String url = Poi.getWebsiteUrl(data);
					// No newline follows the URL, so whatever is appended next continues on the
					// same line.
					s.append("Feedback website URL: ").append(url);
				}
			}
		}
	}

	public static void addSystemInfoTo(StringBuilder s) {
		s.append("-------------------------------\n").append("\n");
		s.append("System info:\n");
		s.append("Model: " + Build.MODEL + "\n");
		s.append("Display: " + Build.DISPLAY + "\n");
		s.append("Release: " + Build.VERSION.RELEASE + "\n");
		s.append("Sdk: " + Build.VERSION.SDK_INT + "\n");

		Runtime rt = Runtime.getRuntime();
		// totalMemory is in bytes; dividing by 1024 gives kilobytes, e.g. 8388608 bytes becomes
		// "8192K".
		s.append("Total memory: " + (int) (rt.totalMemory() / 1024) + "K\n");
		s.append("Storage: " + LocationStoreInstaller.getHomeDirectory() + "\n");
		s.append("Storage state: " + Environment.getExternalStorageState()
				+ "\n");
		// Division binds before string concatenation, so the byte count is turned into kilobytes
		// before it is appended.
		s.append("Storage available: "
				+ LocationStoreInstaller
						.getAvailableStorageSizeBytes() / 1024 + "K\n");
		
		s.append("Google Play Services: " + getGooglePlayServicesVersion());
	}

	/**
	 * Each failure step returns its own code: -1 no context, -2 no package manager, -3 package not
	 * installed, -4 no package info.
	 */
	private static String getGooglePlayServicesVersion() {
		Context context = App.get();
		if (context == null) {
			return "-1";
		}
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return "-2";
		}
		PackageInfo pi;
		String gmsName = "com.google.android.gms";
		try {
			pi = pm.getPackageInfo(gmsName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "-3";
		}
		if (pi == null) {
			return "-4";
		} else {
			// A null versionName becomes empty, giving e.g. " 201000" instead of "null 201000".
			return Strings.nullToEmpty(pi.versionName) + " " + pi.versionCode;
		}
	}

	/**
	 * Recursively collects information about all exceptions.
	 */
	public static String getInfoAboutThrowable(Throwable t) {
		StringBuilder sb = new StringBuilder(t.getClass().getSimpleName());
		String message = t.getMessage();
		if (!Strings.isNullOrEmpty(message)) {
			sb.append("\n").append(message);
		}
		Throwable cause = t.getCause();
		// The cause != t check stops recursion on a throwable that is its own cause; each level
		// adds its class name and message on new lines.
		if (cause != null && cause != t) {
			sb.append("\n").append(getInfoAboutThrowable(cause));
		}
		return sb.toString();
	}

	public static String getPackageNameAndVersion() {
		return Analytics.getPackageShortName() + " "
				+ Analytics.getPackageVersion();
	}

	public static void giveFeedback(Activity activity) {
		giveFeedback(activity, null);
	}

	public static void giveFeedback(Activity activity, String message) {
		String pageName = "Feedback - " + getPackageNameAndVersion();
		// The blank lines after the greeting leave room for the user to type above the report.
		StringBuilder sb = new StringBuilder("Dear Tripsters,\n\n\n\n");
		addSystemInfoTo(sb);
		addAppInfoTo(sb);
		addIntentInfoTo(sb, activity.getIntent());
		if (message != null) {
			sb.append("\n\n").append(message);
		}
		Feedback.sendEmail(activity, pageName, sb.toString());
	}

	public static void sendEmail(Activity activity, String subject, String body) {
		// The mail activity is cleared from the task when the task is reset,
		// so relaunching the app does not return to it.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@travel-guide.example" });
		i.putExtra(Intent.EXTRA_TEXT, body);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.setType("message/rfc822");
		activity.startActivity(Intent.createChooser(i, "Send feedback using:"));
	}

}
