/*
 * Keeps an in-memory map from audio URIs to cached files for one cache file at a time, starts
 * downloads, cache loads and cache saves in other services, and reports each outcome as a local
 * broadcast. startDownload marks an item QUEUED, raises activeDownloads, enters the foreground and
 * starts FileDownloader. The downloader's broadcasts come back to FileDownloaderReceiver, which
 * updates item status, the progress notification and the pending set; when the count falls to zero
 * it saves if dirty and leaves the foreground. Loads and saves run in AudioCacheLoader and
 * AudioCacheSaver and report back to their own receivers. The receivers coordinate through
 * currentFile, loadingFile, savingFile, the timestamps behind isDirty, and the static cacheMaps
 * registry, which outlives any one service instance. The four receivers are registered in onCreate
 * and unregistered in onDestroy, so results are handled only while the service is alive.
 */
package com.ixdevo.naira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service that serves AudioCacheManager calls by forwarding them to the active
 * cacheMap, with a fixed fallback result whenever that map is null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Assigned in onCreate; every broadcast method and receiver sends through it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to; an empty string means none. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE intents. It also tags each download, so the
     * downloader receiver can tell whether a result belongs to this map.
     */
    String currentFile = "";

    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * with a message on failure. Every map this service creates or adopts is given this listener.
     */
    private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener() {

        @Override
        public void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
            } else {
                AudioCacheService.this.broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener already has its value here.
     * statusCallback is declared further down and is still null at this point, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Both times start at 0, so isDirty stays false until the first status change or load.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started through startDownload that have not yet ended. It is lowered on
     * each end result, clamped at 0, and on reaching 0 the service saves if dirty and drops its
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created on first add and reset to null once
     * emptied, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file with a load in flight. loadFile refuses to start a second load of the
     * same name, and the loader receiver clears this to an empty string when the result arrives.
     */
    private String loadingFile;
    /**
     * Name of the cache file with a save in flight. saveCache refuses a second save of the same
     * name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * A non-empty value is loaded as soon as the current save ends, whether it succeeded, was
     * cancelled or failed.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional second listener; each status change is first broadcast and then passed to it when
     * it is set.
     */
    private AudioCacheManager.AudioCacheListener statusListener;
    /**
     * Registry of loaded maps keyed by cache file name. Because it is static, it survives service
     * restarts, and it lets the saver and the loader receiver find a map from nothing but the name
     * carried in an intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap does not accept null values. The registry is created on the first call
     * that has a usable name.
     */
    public static void putCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMap != null) {
                cacheMaps.put(fileName, audioCacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache call, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Reads the "notfound_" flag that markNotFound stores in the private "AudioCacheService"
     * preferences. It returns false when the name is empty or the flag was never set.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Stores the flag as true under "notfound_" plus the name; apply writes it to disk in the
     * background. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * lastUpdateTime is set on every status change and after each load; lastSaveTime is set only
     * when the saver confirms a save of savingFile, to the time that save was requested. Dirty
     * means a change came after the request of the last confirmed save.
     */
    private boolean isDirty() {
        return (this.lastUpdateTime > this.lastSaveTime);
    }

    /**
     * Saves under currentFile only when a change arrived after the last confirmed save request.
     * With no current file, saveCache does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFile);
        }
    }

    /**
     * Always saves the active cacheMap, even when fileName differs from currentFile. A SAVE_CACHE
     * intent with an explicit name therefore writes the current entries under that name.
     */
    void startSave(final String fileName) {
        saveCache(fileName, this.cacheMap);
    }

    /**
     * A second request for the name already in flight is dropped, while a different name replaces
     * savingFile. The saver receiver then only acknowledges the newest name. The timestamp goes
     * out with the request and returns with SAVED as the new lastSaveTime. Example: a request at
     * 1000, a status change at 1005, and then SAVED carrying 1000 leave 1005 > 1000, so the cache
     * is still dirty.
     */
    private void saveCache(final String fileName, final AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null) {
            if (!fileName.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver is started, because the
                // intent carries only the file name and no entries.
                putCache(fileName, audioCacheMap);
                intent.putExtra("com.ixdevo.naira.extra.FILENAME", fileName);
                intent.putExtra("com.ixdevo.naira.extra.TIMESTAMP", System.currentTimeMillis());
                this.savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Built once and reused for every download notification, using the channel id created in
     * onCreate. Later calls only change the text and progress on this same builder, so any value
     * they do not set keeps whatever an earlier call gave it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            String channelID = "audio_cache";
            String contentTitle = getString(R.string.status_downloading);
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    channelID)
                    .setContentTitle(contentTitle)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Called both when a download is started here and when the downloader reports DOWNLOADING. The
     * set keeps a single copy, so adding a URI twice has no effect.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no URI or message applies.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.naira.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The deleted path goes under the TO_PATH key, the same key that download broadcasts use for
     * the target path.
     */
    void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixdevo.naira.extra.TO_PATH", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the URI in FILE and adds a readable message.
     */
    void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixdevo.naira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.naira.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixdevo.naira.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI and whenever the pending set is null.
     */
    boolean isPending(String fromUri) {
        return (this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri));
    }

    /**
     * With no map registered under the name, an empty map is registered and filled asynchronously
     * by loadFile; the LOADED broadcast later comes back here. With a registered map, the
     * listeners move onto it and, if mergePartial is set, the entries of the replaced map are
     * merged into it. currentFile changes in both cases, before any load finishes.
     */
    void switchFile(String fileName, boolean mergePartial) {
        AudioCacheMap audioCacheMap = getCache(fileName);
        if (audioCacheMap == null) {
            // A fresh map gets only the delete listener from its constructor, so the status
            // callback is attached separately before the load fills it.
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.statusCallback;
            putCache(fileName, this.cacheMap);
            loadFile(fileName);
        }
        else {
            audioCacheMap.deleteListener = this.deleteListener;
            audioCacheMap.statusListener = this.statusCallback;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the active one.
            if (mergePartial && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.merge(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFile = fileName;
    }

    /**
     * Starts AudioCacheLoader with a plain startService call, unlike saves, which start in the
     * foreground. A repeat request for the name already loading is dropped. If the name was
     * waiting in pendingFile, it is cleared here, so the end of a save does not load it a second
     * time.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixdevo.naira.extra.FILENAME", fileName);
                this.loadingFile = fileName;
                startService(intent);
                if (fileName.equals(this.pendingFile)) {
                    this.pendingFile = "";
                }
            }
        }
    }

    /**
     * Sets up everything the receivers and broadcasts rely on: the broadcast manager, the
     * notification channel, the active map's status callback, and one registration for each
     * receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id must match the one used
        // in getNotificationBuilder. Low importance, hidden lock-screen content and no badge,
        // lights or vibration keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has usually set a map already; a fresh one is made only when it is
        // missing or is the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // Needed because statusCallback was still null when the field initializer built the map.
        this.cacheMap.statusListener = this.statusCallback;
        // Each receiver is registered only while its field is null, and onDestroy nulls the
        // fields, so one instance never registers the same receiver twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixdevo.naira.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixdevo.naira.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdevo.naira.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.naira.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // A new saver registration starts with no save in flight, so the first saveCache call
            // is not dropped as a repeat.
            this.savingFile = "";
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.naira.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            // Likewise, loads start from no in-flight name.
            this.loadingFile = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdevo.naira.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixdevo.naira.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first, then requests a final save, then detaches the listeners.
     */
    @Override // android.app.Service
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // savingFile is cleared before saveIfChanged, so the final save is not dropped as a
            // repeat. Its SAVED reply will not reach this instance, because the receiver is
            // already gone.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay in the static registry after the service is gone; detaching the
        // listeners stops it from calling back into this destroyed instance.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each bind gets a new binder wrapping this instance.
     */
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    /**
     * START does nothing beyond getting the service running, and SET_ITEM is accepted but ignored.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.ixdevo.naira.AudioCache.action.START")) {
            if (action.equals("com.ixdevo.naira.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                // An empty or missing name falls back to currentFile; if both are empty, saveCache
                // skips the request.
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
                // With ONLY_IF_CHANGED absent or false, the save always runs; with it true, the
                // save runs only when isDirty holds.
                if (!intent.getBooleanExtra("com.ixdevo.naira.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                    startSave(fileName);
                }
            } else if (action.equals("com.ixdevo.naira.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                    fileName = this.currentFile;
                }
                loadFile(fileName);
            } else if (!action.equals("com.ixdevo.naira.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ixdevo.naira.AudioCache.action.DOWNLOAD")) {
                    startDownload(
                            intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI"),
                            intent.getBooleanExtra("com.ixdevo.naira.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.ixdevo.naira.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.ixdevo.naira.extra.AUTOPLAY_INTENT")
                    );
                } else if (action.equals("com.ixdevo.naira.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                    delete(fromUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Plain download: reuse the cached copy, no autoplay and no play intent.
     */
    @Override
    public boolean download(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy still exists on disk, or
     * when a download was started. It returns false for a null map, an empty URI or no
     * connectivity. An entry marked cached whose file is gone falls through to a fresh download.
     */
    @Override
    public boolean startDownload(String fromUri, boolean replace, boolean playAfter, PendingIntent playAfterIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // replace only decides whether a cached copy may be reused here; the downloader is
            // always sent OVERWRITE false.
            if (!replace && this.cacheMap.isCached(fromUri)) {
                String filePath = this.cacheMap.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.ixdevo.naira.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixdevo.naira.extra.FROM_URI", fromUri);
                    intent.putExtra("com.ixdevo.naira.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityCheck.isAvailable()) {
                // Every download that is started raises the count and posts the notification
                // under one fixed id, so repeated calls update a single notification.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before the foreground call, and each later DOWNLOADED, CANCELLED
                // or ERROR for a pending URI lowers it again.
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                // The file name is created and stored before getPath is read, so TO_PATH points at
                // the new name.
                String fileName = this.cacheMap.createFileName(fromUri);
                this.cacheMap.setFileName(fromUri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixdevo.naira.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixdevo.naira.extra.TO_PATH", this.cacheMap.getPath(fromUri));
                intent.putExtra("com.ixdevo.naira.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixdevo.naira.extra.AUTOPLAY", playAfter);
                // The downloader echoes this tag back, so a result that arrives after switchFile
                // can still be sent to the cache file it was started for.
                intent.putExtra("com.ixdevo.naira.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.ixdevo.naira.extra.TIMESTAMP", System.currentTimeMillis());
                if (playAfterIntent != null) {
                    intent.putExtra("com.ixdevo.naira.extra.AUTOPLAY_INTENT", playAfterIntent);
                }
                intent.putExtra("com.ixdevo.naira.extra.OVERWRITE", false);
                ArrayList<String> mime = new ArrayList<>();
                mime.add("text/html");
                intent.putStringArrayListExtra("com.ixdevo.naira.extra.UNACCEPTABLE_MIME_TYPES", mime);
                startService(intent);
                // Marking the URI pending makes a repeat call return true at the top instead of
                // starting a second download.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is active.
     */
    @Override // com.ixdevo.naira.AudioCacheManager
    public CacheItem getItem(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override // com.ixdevo.naira.AudioCacheManager
    public boolean hasEntry(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    @Override // com.ixdevo.naira.AudioCacheManager
    public boolean isCached(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Falls back to an empty string when no map is active.
     */
    @Override // com.ixdevo.naira.AudioCacheManager
    public String getPath(String fromUri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Returns false unless a map is active, the URI is non-empty, connectivity is reported and the
     * entry is cached. It returns true when a file deletion starts, when the file is already
     * missing, or when the stored path is empty. The file is removed in the background, and only a
     * successful removal clears the cached flag, resets the status to READY and broadcasts
     * DELETED.
     */
    @Override // com.ixdevo.naira.AudioCacheManager
    public boolean delete(final String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityCheck.isAvailable() && this.cacheMap.isCached(fromUri)) {
            final String filePath = this.cacheMap.getPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener() {
                        @Override // com.ixdevo.naira.FileDeleteTask.OnFileDeleteListener
                        public void onFileDeleted(boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setCached(fromUri, false);
                                AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorFor(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    fileDeleteTask.execute(filePath);
                    return true;
                }
                // With the file already gone, only the entry is reset, and no DELETED broadcast is
                // sent.
                this.cacheMap.setCached(fromUri, false);
                this.cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    @Override // com.ixdevo.naira.AudioCacheManager
    public void setPinned(String fromUri, boolean pinned) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(fromUri, pinned);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Every status change from the active map stamps lastUpdateTime, which makes isDirty true
     * until a later save request is confirmed. It then broadcasts STATUS_CHANGE with the status
     * name and passes the change on to statusListener.
     */
    private AudioCacheManager.AudioCacheListener statusCallback = new AudioCacheManager.AudioCacheListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ixdevo.naira.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdevo.naira.extra.STATUS", status.name());
            intent.putExtra("com.ixdevo.naira.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Handles results from AudioCacheSaver. Results for any name other than savingFile come from a
     * superseded request and are ignored. Each of the three outcomes clears savingFile and then
     * starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.naira.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The stored time is the one sent with the request, not the time of arrival,
                    // so changes made while the save ran keep the cache dirty. A missing extra
                    // leaves lastSaveTime unchanged.
                    lastSaveTime = intent.getLongExtra("com.ixdevo.naira.extra.TIMESTAMP", lastSaveTime);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.ixdevo.naira.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.ixdevo.naira.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A plain load is acted on only for currentFile. A load
     * with MERGE_AND_DELETE absorbs the active map into another file's map, and only the not-found
     * flag of a merge load is recorded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean merged = false;
            if ("com.ixdevo.naira.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ixdevo.naira.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFile)) {
                            // Another cache file was loaded: merge the current cache into it,
                            // make it the current cache and delete its file
                            AudioCacheMap audioCacheMap = getCache(filename);
                            if (audioCacheMap != null) {
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = statusCallback;
                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    audioCacheMap.merge(cacheMap);
                                }
                                cacheMap = audioCacheMap;
                                AudioCacheService.putCache(currentFile, cacheMap);
                                File deleteFile = getFileStreamPath(filename);
                                final String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.OnFileDeleteListener() {
                                        @Override
                                        public void onFileDeleted(boolean result) {

                                        }
                                    });
                                    fileDeleteTask.execute(deletePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                cacheMaps.remove(filename);
                                merged = true;
                            }
                        }
                        // merged stays false when no map was registered under the name, and then no
                        // LOADED broadcast is sent.
                        if (merged) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The current audio cache has been loaded into memory, so notify any listeners.
                        switchFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamping the update time marks the freshly loaded map as dirty, so the
                        // next saveIfChanged writes it.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                // A cancel is reported only for the load still recorded as in flight.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ixdevo.naira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.naira.extra.MERGE_AND_DELETE", false);
                // A missing source for a merge load is only recorded as not found; no error is
                // broadcast and loadingFile is untouched.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdevo.naira.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.naira.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are ignored; only the tracked plain load reports an error
                // and clears loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles FileDownloader results. current is true when the download was tagged with
     * currentFile; otherwise an event updates the map only if the map already has an entry for the
     * URI. The download count is lowered only for results that are current or pending, so results
     * for downloads not started here leave it alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.ixdevo.naira.extra.AUDIO_CACHE_FILENAME");
            boolean current = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether exists in the cacheMap.
                    boolean exists = current || cacheMap.hasEntry(fromUri);
                    if (exists) {
                        String toPath = intent.getStringExtra("com.ixdevo.naira.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the URI here also marks downloads started elsewhere as pending,
                        // so their later result lowers the count.
                        addPending(fromUri);
                        Intent brIntent = new Intent();
                        brIntent.setAction("com.ixdevo.naira.AudioCache.broadcast.DOWNLOADING");
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        brIntent.putExtra("com.ixdevo.naira.extra.FROM_URI", fromUri);
                        brIntent.putExtra("com.ixdevo.naira.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(brIntent);
                    }
                }
            }
            if ("com.ixdevo.naira.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether exists in the cacheMap.
                    boolean exists = current || cacheMap.hasEntry(fromUri);
                    if (exists) {
                        String toPath = intent.getStringExtra("com.ixdevo.naira.extra.TO_PATH");
                        // The cached flag is set before the status change, so listeners told about
                        // DOWNLOADED already see the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.ixdevo.naira.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.ixdevo.naira.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled play intent is ignored, and the rest of the
                                    // bookkeeping still runs.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before the URI is removed from the pending set below, so a URI
                        // started here still counts. Example: two downloads started leave the
                        // count at 2, the first DOWNLOADED brings it to 1 with the notification
                        // kept, and the second brings it to 0, which saves if dirty and removes
                        // the notification.
                        exists = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (exists) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ixdevo.naira.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                // All of the downloader's extras are copied over, which carries
                                // the autoplay values that the updater receiver reads back later;
                                // KEY and PATH name the entry to update.
                                Intent brIntent = new Intent("com.ixdevo.naira.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                brIntent.putExtras(intent.getExtras());
                                brIntent.putExtra("com.ixdevo.naira.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                brIntent.putExtra("com.ixdevo.naira.extra.KEY", fromUri);
                                brIntent.putExtra("com.ixdevo.naira.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, brIntent);
                            }
                        }
                    }
                }
            }
            if ("com.ixdevo.naira.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether exists in the cacheMap.
                    boolean exists = current || cacheMap.hasEntry(fromUri);
                    if (exists) {
                        long bytesCompleted = intent.getLongExtra("com.ixdevo.naira.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.ixdevo.naira.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ixdevo.naira.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            // The name after the last '/', or after the last '\' when there is no
                            // '/'; a path with neither is used whole. Example: "/data/cache/a.mp3"
                            // becomes "a.mp3".
                            int partSign = path.lastIndexOf('/');
                            if (partSign < 0) {
                                partSign = path.lastIndexOf('\\');
                            }
                            if (partSign >= 0) {
                                fileName = path.substring(partSign + 1);
                            } else {
                                fileName = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) bytesTotal, (int) bytesCompleted, false)
                                .build();
                        // Posting under the id passed to startForeground replaces the foreground
                        // notification in place rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // CANCELLED and ERROR are handled alike. The status is set only when the map knows the
            // URI, while the count is lowered only when the download is current or pending.
            if ("com.ixdevo.naira.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether exists in the cacheMap
                    boolean exists = current || cacheMap.hasEntry(fromUri);
                    if (exists) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    exists = current || isPending(fromUri);
                    if (exists) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ixdevo.naira.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixdevo.naira.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether exists in the cacheMap.
                    boolean exists = current || cacheMap.hasEntry(fromUri);
                    if (exists) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixdevo.naira.extra.ERROR_MESSAGE");
                        // A download error with a message names the URI; one without a message
                        // falls back to the generic error broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    exists = current || isPending(fromUri);
                    if (exists) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a non-current cache file. Only a
     * result for a pending URI clears it from the pending set and lowers the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdevo.naira.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.naira.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixdevo.naira.extra.PATH");
                    // Check if it was meant to be autoplayed.
                    boolean autoplayed = intent.getBooleanExtra("com.ixdevo.naira.extra.AUTOPLAY", false);
                    if (autoplayed) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.ixdevo.naira.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is cleared and lowers the count; otherwise the result is only
                    // reported. In both cases DOWNLOADED is broadcast with the recorded path.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.naira.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdevo.naira.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixdevo.naira.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
