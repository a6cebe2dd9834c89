package com.zentatec.ngx.util;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class used for file handling operations
 */
public class SKFileUtils {

    /**
     * Tag used for logging
     */
    private final static String TAG = "SKFileUtils";

    /**
     * Method used to copy files from assets to the application dir
     *
     * @param assetManager
     * @param assetsFolderPath
     * @param fileDestination
     * @param fileNames
     * @throws IOException
     */
    public static void copyAsset(AssetManager assetManager, String assetsFolderPath, String fileDestination,
                                 String... fileNames) throws IOException {
        for (String fileName : fileNames) {
            // Both streams are opened before the try block, so if open() fails, the output file
            // stays created but is not closed.
            OutputStream out = new FileOutputStream(new File(fileDestination + "/" + fileName));
            InputStream in = assetManager.open(assetsFolderPath + "/" + fileName);
            try {
                ByteStreams.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * Method used to copy files from a folder in the assets to the application dir
     *
     * @param assetManager
     * @param assetsFolderPath
     * @param fileDestination
     * @throws IOException
     */
    public static void copyAssetsToFolder(AssetManager assetManager, String assetsFolderPath, String fileDestination)
            throws IOException {
        SKLogging.writeLog(TAG, "Copy assets to folder " + assetsFolderPath + "  " + fileDestination, 0);
        // Only the direct entries of the folder are copied, with no recursion, so a subfolder
        // entry would fail when opened as a file.
        String[] assets = assetManager.list(assetsFolderPath);
        File folder = new File(fileDestination);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        copyAsset(assetManager, assetsFolderPath, fileDestination, assets);
    }

}
