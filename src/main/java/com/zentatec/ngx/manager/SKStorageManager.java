package com.zentatec.ngx.manager;

import com.zentatec.ngx.MapRenderer;
import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.util.SKLogging;

/**
 * This class provides storage functionality. This class is used to interact with the available map storages on the device.
 */
public final class SKStorageManager {
    private static final String TAG = "SKStorageManager";

    /**
     * the object used to interact with the map rendering engine
     */
    private MapRenderer mapRenderer;

    /**
     * Creates a new instance of the storage manager class
     */
    public SKStorageManager() {
        // All storage operations go through the shared renderer from the SKMaps singleton.
        mapRenderer = SKMaps.getInstance().getMapRenderer();
    }

    /**
     * Adds a storage at specified path.
     *
     * @param path the file path of the storage location
     * @return the identifier of the newly added map storage
     */
    public int addStoragePath(String path) {
        // The id comes straight from the renderer and is logged; this method does not check
        // whether it reports success.
        int storageId = mapRenderer.addmapstorage(path);
        SKLogging.writeLog(TAG, "The id for new storage is = " + storageId, 0);
        return storageId;
    }

    /**
     * Changes the current map storage
     *
     * @param storageId the identifier of the map storage
     * @return true if the storage is correctly changed, false otherwise
     */
    public boolean changeStoragePath(int storageId) {
        boolean storageChanged = mapRenderer.changedefaultstorage(storageId);
        SKLogging.writeLog(TAG, "Storage change operation = " + storageChanged, 0);
        return storageChanged;
    }

    /**
     * Deletes a storage
     *
     * @param storageId the identifier of the map storage
     * @return true if the storage is correctly removed, false otherwise
     */
    public boolean removeStoragePath(int storageId) {
        // The renderer's result is returned unchanged after it is logged.
        boolean deleteStorage = mapRenderer.deletemapstorage(storageId);
        SKLogging.writeLog(TAG, "Storage delete operation = " + deleteStorage, 0);
        return deleteStorage;
    }
}
