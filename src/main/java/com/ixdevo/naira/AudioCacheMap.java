/*
 * Holds cache entries keyed by source URI and maps each entry to a file in one external-storage
 * directory. For a null or unknown URI, readers get a fresh blank CacheItem rather than null,
 * while setters create the entry. write and read store the entries with DataOutputStream behind a
 * fixed header. setStatus and setFileName notify the optional listeners.
 */
package com.ixdevo.naira;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, by URI. The saver writes it on a worker thread while the
 * service changes it on the main thread, hence the concurrent map.
 */
class AudioCacheMap {

    interface OnDeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The first int of every file that write produces; read rejects a file that starts with
     * anything else.
     */
    private static final int HEADER = 0x4E414331;

    OnDeleteListener deleteListener;
    AudioCacheManager.AudioCacheListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Where both maps hold a URI, this map's entry wins; only URIs missing here are added, and
     * they share the same CacheItem objects as the other map.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    boolean hasEntry(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Returns a new blank item rather than null, so callers can read its fields directly;
        // changes made to that item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /**
     * Get-or-create, used by every setter and by read.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    void setCached(String fromUri, boolean cached) {
        entry(fromUri).cached = cached;
    }

    void setStatus(String fromUri, CacheItem.Status status) {
        entry(fromUri).status = status;
        // The listener hears every setStatus call, even when the status has not changed.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    /**
     * The app's own folder on external storage, which needs no permission to write.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixdevo.naira/files/audio").getPath();
    }

    /**
     * Names a file by the URI's hash in hex, appending -1, -2 and so on until the name is free.
     * Example: if the hash gives 1a2b and that name is taken, it tries 1a2b-1, then 1a2b-2.
     */
    String createFileName(String fromUri) {
        String base = Integer.toHexString(fromUri.hashCode());
        String fileName = base;
        for (int n = 1; isUsed(fileName); n++) {
            fileName = base + "-" + n;
        }
        return fileName;
    }

    /**
     * A name counts as used if any entry holds it or a file of that name already exists in the
     * directory.
     */
    private boolean isUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    void setFileName(String fromUri, String fileName) {
        CacheItem item = entry(fromUri);
        String oldName = item.fileName;
        item.fileName = fileName;
        // An empty old name means there was no file yet. A changed name deletes the old file, and
        // the delete listener hears only when that file existed.
        if (oldName.length() > 0 && !oldName.equals(fileName)) {
            File oldFile = new File(getDirectory(), oldName);
            if (oldFile.exists()) {
                boolean success = oldFile.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(fromUri, oldFile.getPath(), success);
                }
            }
        }
    }

    String getPath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        // Empty string when the entry has no file name, which includes unknown URIs.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    void write(Context context, String fileName) throws IOException {
        // Copies the entries first, so the loop works over a fixed set while the service keeps
        // changing the live map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(HEADER);
            // The count comes before the records so that read knows how many to loop over.
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                // The status is stored by enum name and read uses valueOf, so renaming a constant
                // makes old files fail with IllegalArgumentException.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads what write wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != HEADER) {
                throw new IOException(fileName + " is not an audio cache file");
            }
            for (int count = in.readInt(); count > 0; count--) {
                // Each record goes through entry, so a URI repeated in the file overwrites the
                // earlier record's fields.
                CacheItem item = map.entry(in.readUTF());
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
