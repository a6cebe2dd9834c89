/*
 * Installs guide data on external storage and finds it again later. It copies the bundled asset
 * databases and manifest into a home directory, unpacks downloaded or expansion zip archives, and
 * works out which installed guide holds a given location. Every path starts from getBaseDir, which
 * picks a base directory once per process and caches it; buildHomeDirectoryPath then turns that
 * base into the home directory. The bundled guide's files sit directly in home, while each
 * downloaded guide gets its own folder under guides/<id>. A manifest copied into home marks the
 * bundled install, and isBundledGuideInstalled compares its timestamp with the bundled one.
 */
package com.valvovio.droidguide.world.locationstore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.valvovio.droidguide.world.App;
import com.valvovio.droidguide.world.expansion.Expansion;
import com.valvovio.droidguide.world.guidedownload.DownloadOnlineGuideActivity;
import com.valvovio.droidguide.world.guidedownload.GuideManifest;
import com.valvovio.droidguide.world.location.LocationSnippet;
import com.valvovio.droidguide.world.mapstore.MapStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A utility class for interacting with the file system.
 */
public class LocationStoreInstaller {
    /**
     * The guide, images and tiles databases are read from the guide asset folder, and the world
     * and fonts databases from the asset root. Each keeps the same file name in the home
     * directory.
     */
    private static final String GUIDE_DB_NAME = "guide.db";

    private static final String FONTS_DB_NAME = "fonts.db";

    private static final String WORLD_0_7_DB_NAME = "world_0_7.db";

    private static final String IMAGES_DB_NAME = "images.db";

    private static final String TILES_DB_NAME = "tiles.db";

    /**
     * Preference key holding an absolute path. A missing or empty value means getBaseDir picks the
     * directory itself.
     */
    private static final String CUSTOM_BASE_DIR_SETTING = "custom-home-dir";

    private static final String GUIDE_ROOT_DIRECTORY = "guide";

    private static final String MANIFEST_FILENAME = "manifest.json";

    /**
     * Cached result of hasBundledGuide. It stays null until the first call lists the assets.
     */
    private static Boolean withBundledGuide = null;
    /**
     * The bundled manifest, parsed lazily. These two references also serve as the locks in
     * getBundledGuideManifest and getBaseDir.
     */
    private static final AtomicReference<GuideManifest> bundledGuide = new AtomicReference<>();
    private static final AtomicReference<File> baseDir = new AtomicReference<>();

    /**
     * For example, "guide.db" becomes "guide/guide.db".
     */
    private static String guideAssetPath(String guideAssetName) {
        return GUIDE_ROOT_DIRECTORY + "/" + guideAssetName;
    }

    /**
     * Lists the guide asset folder only on the first call and caches whether guide.db is among the
     * names found.
     */
    public static boolean hasBundledGuide() throws IOException {
        if (withBundledGuide == null) {
            List<String> filesInGuideRoot = Lists.newArrayList(App.get().getAssets().list(GUIDE_ROOT_DIRECTORY));
            withBundledGuide = filesInGuideRoot.contains(GUIDE_DB_NAME);
        }
        return withBundledGuide;
    }

    /**
     * The manifest is written only after all three database copies succeed. Because the manifest's
     * timestamp is what marks the install as done, a failed copy never leaves a matching manifest
     * behind.
     */
    public static void installBundledGuide() throws IOException {
        copyBundledGuideToSdCard();
        saveManifestToRememberWhatHasBeenUnpacked();
    }

    /**
     * Runs off the main thread; the splash and the wait screen share it, one install at a time.
     */
    public static synchronized void installBundledGuideIfNeeded() throws IOException {
        // The check and the install both run under the class lock, so two callers cannot copy the
        // same files at once.
        if (!isBundledGuideInstalled()) {
            String bundledGuideId = getBundledGuideManifest().getId();
            Log.i("Valvovio", "Installing the bundled guide " + bundledGuideId);
            installBundledGuide();
            // The world and fonts databases come from the asset root, not the guide folder, so
            // they are copied in a separate step.
            installMapAssets();
            // Open the new files, not the ones an earlier store may hold.
            LocationStore.resetStore(bundledGuideId);
        }
    }

    /**
     * The expansion zip is extracted straight into home, and then the bundled manifest is written.
     * As a result, the bundled version counts as installed afterwards.
     */
    public static void installExpansionFile() throws IOException {
        unpackExpansion();
        saveManifestToRememberWhatHasBeenUnpacked();
    }

    public static void installMapAssets() throws IOException {
        AssetManager assetManager = App.get().getAssets();

        File home = getHomeDirectory();
        File worldDb = getWorld07DatabaseFile(home);
        // The name is passed without guideAssetPath, so the asset is read from the asset root.
        copyAssetToFileOrDelete(worldDb, WORLD_0_7_DB_NAME, assetManager);

        File fontDb = getFontsDatabaseFile(home);
        copyAssetToFileOrDelete(fontDb, FONTS_DB_NAME, assetManager);
    }

    /**
     * If any copy fails, only the file being written is deleted and the exception propagates.
     * Files copied before it stay in place.
     */
    private static void copyBundledGuideToSdCard() throws IOException {
        AssetManager assetManager = App.get().getAssets();
        File home = getHomeDirectory();

        File guideDb = getDatabaseFile(home);
        copyAssetToFileOrDelete(guideDb, guideAssetPath(GUIDE_DB_NAME), assetManager);

        File imagesDb = getImagesDatabaseFile(home);
        copyAssetToFileOrDelete(imagesDb, guideAssetPath(IMAGES_DB_NAME), assetManager);

        File tilesDb = getTilesDatabaseFile(home);
        copyAssetToFileOrDelete(tilesDb, guideAssetPath(TILES_DB_NAME), assetManager);
    }

    /**
     * Copies the manifest bytes from the APK unchanged and overwrites any earlier manifest in
     * home.
     */
    private static void saveManifestToRememberWhatHasBeenUnpacked() throws IOException {
        InputStream inputStream = getBundledGuideManifestRaw();
        File home = getHomeDirectory();
        File manifestFile = new File(home, MANIFEST_FILENAME);
        ByteStreams.copy(inputStream, new FileOutputStream(manifestFile));
    }

    /**
     * The partly written target is removed, so a truncated database is never left for a later
     * open. The original exception is then rethrown.
     */
    private static void copyAssetToFileOrDelete(File file, String asset, AssetManager assetManager)
            throws IOException {
        try {
            copyAssetToFile(file, asset, assetManager);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            throw e;
        }
    }

    /**
     * The output is opened first, so the target is created or truncated even if opening the asset
     * then fails. The copy runs in 10 KB chunks until read returns 0 or less.
     */
    private static void copyAssetToFile(File file, String asset, AssetManager assetManager)
            throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            byte buffer[] = new byte[10 * 1024];
            int read;
            InputStream dbInputStream = assetManager.open(asset);
            try {
                while ((read = dbInputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                dbInputStream.close();
            }
        } finally {
            output.close();
        }
    }

    /**
     * Passing null stores null, which clears the override. commit writes synchronously. getBaseDir
     * caches its result, so the new value is read only while that cache is empty.
     */
    public static void setBaseDir(Context ctx, File dir) {
        String dirName = dir == null ? null : dir.getAbsolutePath();
        getSharedPreferences(ctx).edit().putString(CUSTOM_BASE_DIR_SETTING, dirName).commit();
    }

    /**
     * Resolution order: a stored override is used as is, with no existence check. Next comes the
     * legacy path under external storage /Android/data/, if its home folder already exists.
     * Otherwise the choice is made among the app's external files directories. The result is
     * cached for the rest of the process.
     */
    public static File getBaseDir() {
        synchronized (baseDir) {
            if (baseDir.get() == null) {
                Context ctx = App.get();
                SharedPreferences prefs = getSharedPreferences(ctx);
                String existingBaseDirOverride = prefs.getString(CUSTOM_BASE_DIR_SETTING, null);

                File newPath;
                if (!Strings.isNullOrEmpty(existingBaseDirOverride)) {
                    newPath = new File(existingBaseDirOverride);
                } else {
                    // When the home folder under this legacy base already exists, data from an
                    // earlier install is kept there.
                    newPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/");
                    Function<File, File> getPathFunction = new Function<File, File>() {
                        @Override
                        public File apply(@Nullable File input) {
                            return buildHomeDirectoryPath(input);
                        }
                    };
                    if (!buildHomeDirectoryPath(newPath).exists()) {
                        // The returned array may hold null entries for volumes that are not
                        // mounted; the helper skips them.
                        File[] allExternalFilesDirs = ContextCompat.getExternalFilesDirs(ctx, null);
                        newPath = dirAlreadyUsedOrWithLargestAvailableSpace(
                                allExternalFilesDirs, getPathFunction, newPath);
                    }
                }
                baseDir.set(newPath);
            }
        }
        return baseDir.get();
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("location_store_installer", Context.MODE_PRIVATE);
    }

    /**
     * Appends "<package>/files" unless the path already contains it. For example,
     * /sdcard/Android/data/ becomes /sdcard/Android/data/<package>/files. An app-specific
     * directory such as .../Android/data/<package>/files is returned unchanged.
     */
    private static File buildHomeDirectoryPath(File path) {
        String guidePath = App.get().getPackageName() + "/files";
        if (!path.getAbsolutePath().contains(guidePath)) {
            path = new File(path, guidePath);
        }
        return path;
    }

    /**
     * Returns null for a null base. Otherwise it creates the home folder if it is missing and
     * throws IOException when that fails.
     */
    public static File getAndTestHomeDirectory(File baseDir) throws IOException {
        if (baseDir == null) {
            return null;
        }
        File sdCardDir = buildHomeDirectoryPath(baseDir);
        if (!sdCardDir.exists()) {
            if (!sdCardDir.mkdirs()) {
                throw new IOException("Could not create directory: " + sdCardDir);
            }
        }
        return sdCardDir;
    }

    /**
     * The first directory whose home folder already exists is returned at once, so existing data
     * is reused. Otherwise the directory on the largest volume wins; for example, 32 GB beats 8
     * GB. The comparison uses total volume size (block count × block size, or getTotalBytes on API
     * 18+). The default is returned only when the array is null or all its entries are null.
     */
    @Nonnull
    private static File dirAlreadyUsedOrWithLargestAvailableSpace(
            @Nullable File[] allPossibleDirs, Function<File, File> getPath,
            @Nonnull File defaultPath) {
        File dirWithLargestAvailableSpace = null;
        // Starting at Long.MIN_VALUE means the first non-null directory is chosen even if its size
        // reads as 0.
        long availableSpace = Long.MIN_VALUE;
        if (allPossibleDirs != null) {
            for (File dir : allPossibleDirs) {
                if (dir == null) {
                    continue;
                }
                if (getPath.apply(dir).exists()) {
                    return dir;
                }

                StatFs stat = new StatFs(dir.getAbsolutePath());
                long currentSize;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    @SuppressWarnings("deprecation") long blockCount = stat.getBlockCount();
                    @SuppressWarnings("deprecation") long blockSize = stat.getBlockSize();
                    currentSize = blockCount * blockSize;
                } else {
                    currentSize = stat.getTotalBytes();
                }
                if (currentSize > availableSpace) {
                    availableSpace = currentSize;
                    dirWithLargestAvailableSpace = dir;
                }
            }
            if (dirWithLargestAvailableSpace != null) {
                return dirWithLargestAvailableSpace;
            }
        }
        return defaultPath;
    }

    /**
     * Free space on the base directory's volume, computed as available blocks × block size. For
     * example, 1000 blocks × 4096 bytes gives 4,096,000.
     */
    public static long getAvailableStorageSizeBytes()  {
        StatFs stat = new StatFs(getBaseDir().getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        return availableBlocks * blockSize;
    }

    /**
     * Creates the home folder on each call if it is missing. The checked IOException becomes the
     * unchecked SdCardNotAvailableException, so callers need no throws clause.
     */
    @Nonnull
    public static File getHomeDirectory() {
        File home = null;
        try {
            home = getAndTestHomeDirectory(getBaseDir());
        } catch (IOException e) {
            throw new SdCardNotAvailableException(e);
        }
        Preconditions.checkNotNull(home);
        return home;
    }

    /**
     * This getter and the ones below only join a name onto the given folder; none of them checks
     * that the file exists.
     */
    public static File getDatabaseFile(File guideHomeDir) {
        return new File(guideHomeDir, GUIDE_DB_NAME);
    }

    public static File getWorld07DatabaseFile(File guideHomeDir) {
        return new File(guideHomeDir, WORLD_0_7_DB_NAME);
    }

    public static File getFontsDatabaseFile(File guideHomeDir) {
        return new File(guideHomeDir, FONTS_DB_NAME);
    }

    public static File getImagesDatabaseFile(File guideHomeDir) {
        return new File(guideHomeDir, IMAGES_DB_NAME);
    }

    public static File getTilesDatabaseFile(File guideHomeDir) {
        return new File(guideHomeDir, TILES_DB_NAME);
    }

    /**
     * Parsed once from the asset and then reused. An IOException becomes a RuntimeException, so
     * callers have no checked exception to handle.
     */
    public static GuideManifest getBundledGuideManifest() {
        synchronized (bundledGuide) {
            if (bundledGuide.get() == null) {
                try {
                    bundledGuide.set(GuideManifest.fromJson(getBundledGuideManifestRaw()));
                } catch (IOException e) {
                    throw new RuntimeException("Cannot get the bundled guide manifest", e);
                }
            }
        }
        return bundledGuide.get();
    }

    private static InputStream getBundledGuideManifestRaw() throws IOException {
        AssetManager assetManager = App.get().getAssets();
        return assetManager.open(guideAssetPath(MANIFEST_FILENAME));
    }

    /**
     * Returns null when home has no manifest, meaning the bundled guide was never fully installed
     * there.
     */
    @Nullable
    public static GuideManifest getInstalledGuideManifest() throws IOException {
        File home = getHomeDirectory();
        File manifestFile = new File(home, MANIFEST_FILENAME);
        if (!manifestFile.exists()) {
            return null;
        }
        return GuideManifest.fromJson(manifestFile);
    }

    /**
     * All three conditions must hold: the installed manifest's timestamp equals the bundled one,
     * images.db exists, and the corruption probe passes. Because of the short-circuit, the probe
     * opens the database only when the first two are true.
     */
    public static boolean isBundledGuideInstalled() throws IOException {
        boolean manifestExists = false;
        GuideManifest installedGuideManifest = getInstalledGuideManifest();
        if (installedGuideManifest != null) {
            GuideManifest bundledGuideManifest = getBundledGuideManifest();
            manifestExists = installedGuideManifest.getTimestamp() == bundledGuideManifest.getTimestamp();
        }
        File home = getHomeDirectory();
        File imagesDb = getImagesDatabaseFile(home);
        boolean imagesDbExist = imagesDb.exists();
        return manifestExists && imagesDbExist && !isBundledDatabaseCorrupt();
    }

    /**
     * The probe reads the root location, checks its image and opens the map store. Only an
     * IllegalStateException or SQLiteException counts as corruption; other exceptions propagate. A
     * null root location is treated as not corrupt.
     */
    private static boolean isBundledDatabaseCorrupt() {
        LocationStore locationStore = LocationStore.getBundledStore();
        RuntimeException maybeException = null;
        try {
            LocationSnippet rootLocation = locationStore.getRootLocation();
            if (rootLocation == null) {
                return false;
            }
            locationStore.imageExists(rootLocation.getImageId());
            MapStore.getStore();
        } catch (IllegalStateException | SQLiteException e) {
            maybeException = e;
        }
        boolean databaseCorrupted = maybeException != null;
        if (databaseCorrupted) {
            Log.w("Valvovio", "Database is missing or corrupt", maybeException);
        }
        return databaseCorrupted;
    }

    /**
     * Any existing copy of the guide is deleted first. The archive is extracted into a fresh
     * tmp/guide_<id> folder and only then renamed into place, so a half-extracted guide never sits
     * in the final folder. The downloaded zip is removed at the end.
     */
    public static void unpack(GuideManifest manifest) throws IOException {
        deleteGuide(manifest.getId());
        File guideDir = getGuideDir(manifest.getId());
        File tempGuideDir = getGuideTempDir(manifest.getId());
        tempGuideDir.mkdirs();

        File downloadedFile = getGuideDownloadFile(manifest);
        unzipFileToDir(downloadedFile, tempGuideDir);

        Log.d("Valvovio", "Renaming tmp guide dir: " + tempGuideDir);
        tempGuideDir.renameTo(guideDir);
        downloadedFile.delete();
    }

    private static void unpackExpansion() throws IOException {
        File expansionFile = Expansion.getExpansionFile();
        File tempGuideDir = getHomeDirectory();
        tempGuideDir.mkdirs();
        unzipFileToDir(expansionFile, tempGuideDir);
    }

    /**
     * An entry whose canonical path does not start with the target path plus a separator, such as
     * "../x", aborts with IOException. Entries extracted before it are kept.
     */
    private static void unzipFileToDir(File file, File targetDir) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(targetDir, entry.getName());
                // Reject entries that would be written outside the target directory.
                if (!entryDestination.getCanonicalPath()
                        .startsWith(targetDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                // Directory entries are created as directories. Every other entry gets its parent
                // directories created and is written as a file.
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                    continue;
                }
                Files.createParentDirs(entryDestination);
                InputStream in = zipFile.getInputStream(entry);
                try {
                    OutputStream out = new FileOutputStream(entryDestination);
                    try {
                        ByteStreams.copy(in, out);
                    } finally {
                        // Errors on closing the output are rethrown so a failed final write is
                        // reported. Errors on closing the input, at 420, are swallowed.
                        Closeables.close(out, false);
                    }
                } finally {
                    Closeables.close(in, true);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * The zip is named <id>-<timestamp>.zip inside downloads. For example, id "paris" with
     * timestamp 123 gives downloads/paris-123.zip.
     */
    public static File getGuideDownloadFile(GuideManifest manifest) {
        File tmpdDownloadDir = new File(getHomeDirectory(), "downloads");
        if (!tmpdDownloadDir.exists() && !tmpdDownloadDir.mkdirs()) {
            throw new SdCardNotAvailableException("Could not create directory: " + tmpdDownloadDir);
        }
        return new File(tmpdDownloadDir,
                manifest.getId() + "-" + manifest.getTimestamp() + ".zip");
    }

    /**
     * A null id or the bundled guide's id maps to home itself. Any other id maps to guides/<id>;
     * only the guides parent folder is created, not the guide's own folder.
     */
    public static File getGuideDir(@Nullable String guideId) {
        File guideDir;
        if (guideId == null || getBundledGuideManifest().getId().equals(guideId)) {
            guideDir = getHomeDirectory();
        } else {
            guideDir = new File(getHomeDirectory(), "guides");
            if (!guideDir.exists() && !guideDir.mkdirs()) {
                throw new SdCardNotAvailableException("Could not create directory: " + guideDir);
            }
            guideDir = new File(guideDir, guideId);
        }
        return guideDir;
    }

    /**
     * Each entry name under guides counts as a guide id, except those in IGNORED_GUIDE_IDS. When
     * the folder is missing, listFiles returns null and the result is an empty list.
     */
    public static List<String> downloadedGuides() {
        File guidesBaseDir = new File(getHomeDirectory(), "guides");
        File[] guideDirs = guidesBaseDir.listFiles();
        List<String> guideIds;
        if (guideDirs == null) {
            guideIds = Collections.emptyList();
        } else {
            guideIds = Lists.newArrayListWithExpectedSize(guideDirs.length);
            for (File guideDir : guideDirs) {
                String guideId = guideDir.getName();
                if (!LocationStore.IGNORED_GUIDE_IDS.contains(guideId)) {
                    guideIds.add(guideId);
                }
            }
        }
        return guideIds;
    }

    /**
     * Creating the File also creates the online folder, as getOnlineDatabaseFile does.
     */
    public static boolean isOnlideGuideDownloaded(String rootLocationId) {
        return getOnlineDatabaseFile(rootLocationId).exists();
    }

    public static File getTilesDatabaseFileForGuideId(String guideId) {
        return LocationStoreInstaller.getTilesDatabaseFile(
                LocationStoreInstaller.getGuideDir(guideId));
    }

    // Deletes this file or directory recursively. If it does not exist nothing happens.
    private static void delete(File directory) throws IOException {
        Log.d("Valvovio", "Deleting dir: " + directory);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                File[] subDirs = directory.listFiles();
                for (File subDir : subDirs) {
                    delete(subDir);
                }
            }
            if (!directory.delete()) {
                throw new IOException("Could not delete " + directory);
            }
        }
    }

    /**
     * Deletes the guide's folder recursively and fails with IOException if any file cannot be
     * removed.
     */
    public static void deleteGuide(String rootLocationId) throws IOException {
        delete(getGuideDir(rootLocationId));
        uninstallMapboxTiles(rootLocationId);
    }

    private static void uninstallMapboxTiles(String rootLocationId) {
    }

    @SuppressWarnings("unused")
    private static void move(File fromDir, File toDir) {
        Log.d("Valvovio", "Moving contents of: " + fromDir + " to: " + toDir);
        Preconditions.checkArgument(fromDir.isDirectory());
        //noinspection ResultOfMethodCallIgnored
        toDir.mkdirs();
        for (File f : fromDir.listFiles()) {
            File toF = new File(toDir, f.getName());
            if (f.isDirectory()) {
                move(f, toF);
            } else {
                f.renameTo(toF);
            }
        }
    }

    /**
     * A leftover folder from an earlier attempt is deleted, so extraction starts empty. mkdirs
     * must then succeed, since the folder was just removed.
     */
    public static File getGuideTempDir(String rootLocationId) throws IOException {
        Preconditions.checkNotNull(rootLocationId);
        File tmpGuideDir = new File(getTempDir(), "guide_" + rootLocationId);
        if (tmpGuideDir.exists()) {
            Log.w("Valvovio", "Deleting temp dir: " + tmpGuideDir);
            delete(tmpGuideDir);
        }
        if (tmpGuideDir.mkdirs()) {
            return tmpGuideDir;
        } else {
            throw new SdCardNotAvailableException("Could not create directory: " + tmpGuideDir);
        }
    }

    /**
     * The tmp folder under home is created on demand and reused if present.
     */
    public static File getTempDir() {
        File tmpdDownloadDir = new File(getHomeDirectory(), "tmp");
        if (tmpdDownloadDir.exists() || tmpdDownloadDir.mkdirs()) {
            return tmpdDownloadDir;
        } else {
            throw new SdCardNotAvailableException("Could not create directory: " + tmpdDownloadDir);
        }
    }

    @Nullable
    public static GuideManifest getDownloadedGuideManifest(String guideId) throws IOException {
        File guideDir = getGuideDir(guideId);
        File manifestFile = new File(guideDir, MANIFEST_FILENAME);
        if (!manifestFile.exists()) {
            return null;
        }
        return GuideManifest.fromJson(manifestFile);
    }

    /**
     * Both guide.db and a manifest must exist in the guide's folder. A manifest that cannot be
     * read counts as not installed.
     */
    public static boolean isInstalled(String rootLocationId) {
        File guideDir = getGuideDir(rootLocationId);
        File databaseFile = getDatabaseFile(guideDir);
        try {
            return databaseFile.exists() && getDownloadedGuideManifest(rootLocationId) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lookup order: the bundled manifest first, then a downloaded manifest on disk, and last the
     * record kept in the bundled store.
     */
    @Nullable
    public static GuideManifest getGuideManifest(@Nonnull String guideId) throws IOException {
        GuideManifest bundledGuideManifest = getBundledGuideManifest();
        if (guideId.equals(bundledGuideManifest.getId())) {
            return bundledGuideManifest;
        }
        GuideManifest downloadedGuideManifest = getDownloadedGuideManifest(guideId);
        if (downloadedGuideManifest != null) {
            return downloadedGuideManifest;
        }
        return LocationStore.getBundledStore().getGuideManifest(guideId);
    }

    /**
     * An offline guide is preferred. Failing that, an online database named after the location id
     * itself is used, and that id then serves as the guide id.
     */
    @Nullable
    public static String getGuideContaining(String locationId) {
        String offlineGuideContaining = getOfflineGuideContaining(locationId);
        if (!Strings.isNullOrEmpty(offlineGuideContaining)) {
            return offlineGuideContaining;
        }
        if (isOnlideGuideDownloaded(locationId)) {
            return locationId;
        }
        return null;
    }

    @Nullable
    public static String getOfflineGuideContaining(String locationId) {
        // In world mode the location's stub is looked up in the bundled store, and the location's
        // ancestry is then searched for an installed guide. In any other mode only the bundled
        // store is checked.
        if (isWorldGuide()) {
            LocationStore locationStore = LocationStore.getBundledStore();
            LocationSnippet snippet = locationStore.getLocationStub(locationId);
            if (snippet != null) {
                return getOfflineGuideContaining(snippet);
            }
            return null;
        }
        LocationStore locationStore = LocationStore.getBundledStore();
        if (locationStore.containsLocation(locationId)) {
            return locationStore.getGuideId();
        }
        return null;
    }

    @Nullable
    public static String getOfflineGuideContaining(LocationSnippet location) {
        if (isWorldGuide()) {
            // After the location is appended and the list reversed, the location itself is tried
            // first, then its parents in reverse of getParents order. The first installed guide
            // that holds the location wins.
            List<LocationSnippet> parents = Lists.newArrayList(location.getParents());
            parents.add(location);
            Collections.reverse(parents);

            for (LocationSnippet snippet : parents) {
                if (isInstalled(snippet.getId())) {
                    LocationStore store = LocationStore.getStore(snippet.getId());
                    if (store.containsLocation(location.getId())) {
                        return snippet.getId();
                    }
                }
            }
        } else {
            LocationStore store = LocationStore.getBundledStore();
            if (store.containsLocation(location.getId())) {
                return store.getGuideId();
            }
        }
        return null;
    }

    /**
     * World mode applies when the bundled manifest's id is "world".
     */
    public static boolean isWorldGuide() {
        return "world".equals(getBundledGuideManifest().getId());
    }

    public static File getOnlineDatabaseFile(String rootLocationId) {
        File onlineDir = new File(getHomeDirectory(), "online/urchin_5");
        onlineDir.mkdirs();
        return new File(onlineDir, rootLocationId + ".db");
    }

    /**
     * Outside world mode the intent is always tagged with the bundled guide id. In world mode it
     * is tagged with the resolved guide. If no guide is found, the intent is wrapped inside an
     * intent for the download screen, with the location id as its guide.
     */
    public static Intent getGuideGuaranteedIntent(String locationId, Intent intent, Context ctx) {
        if (!isWorldGuide()) {
            intent.putExtra("guide", getBundledGuideManifest().getId());
        } else {
            String guideId = getGuideContaining(locationId);
            if (Strings.isNullOrEmpty(guideId)) {
                // No guide available for this location yet: go through the download screen first
                intent.putExtra("guide", locationId);
                Intent downloadIntent = new Intent(ctx, DownloadOnlineGuideActivity.class);
                downloadIntent.putExtra("intent", intent);
                return downloadIntent;
            }
            intent.putExtra("guide", guideId);
        }

        return intent;
    }

    public static File getMapboxDir() {
        return new File(getHomeDirectory(), "Mapbox");
    }

    public static File getZentatecDir() {
        return new File(getHomeDirectory(), "Zentatec2");
    }

    /**
     * The asset tiles/<level>/<x>/<y>.pbf is tried first, then the same relative path under
     * getMapboxDir. For example, level 3, x 4, y 2 gives tiles/3/4/2.pbf. Returns null if neither
     * can be read.
     */
    @Nullable
    public static byte[] readOfflineMapboxTile(String level, String x, String y) {
        AssetManager assetManager = App.get().getAssets();
        try {
            return ByteStreams.toByteArray(assetManager.open(String.format("tiles/%s/%s/%s.pbf", level, x, y)));
        } catch (IOException e) {
            File offlineTileFile = new File(String.format("%s/%s/%s/%s.pbf", getMapboxDir(), level, x, y));
            try {
                return Files.toByteArray(offlineTileFile);
            } catch (IOException e1) {
                return null;
            }
        }
    }
}
