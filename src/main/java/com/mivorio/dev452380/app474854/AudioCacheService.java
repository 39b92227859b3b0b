/*
 * Keeps one in-memory audio cache map for a named cache file and connects it to the background
 * services that load it, save it, update it and download its items. Work goes out as intents to
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader. Results come back as
 * local broadcasts to four inner receivers. The receivers update the shared state and re-send the
 * outcome under this service's own BROADCAST_ actions. That state is currentFileName,
 * loadingFileName, savingFileName, pendingFileName, the pending download set and the foreground
 * download count. Maps pass between this service and the loader and saver through the static
 * caches table, keyed by cache file name, while intents carry only names. onCreate must run first,
 * since it creates the broadcast manager and registers every receiver.
 */
package com.mivorio.dev452380.app474854;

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
 * Implements CacheConnection by passing each item query or update to cacheMap. Every such method
 * checks cacheMap for null first and returns an empty default, because onDestroy sets the field to
 * null.
 */
public class AudioCacheService extends Service implements CacheConnection {

	/**
	 * Handles loader results of two kinds. Runs started by mergeCache carry MERGE_AND_DELETE set
	 * to true and are never tracked by loadingFileName. Ordinary loads count only when their file
	 * name equals loadingFileName, so the result of a load that was replaced by a newer one is
	 * dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0)) {
					if (intent.getBooleanExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE", false)) {
						// Returns false when no map was stored in caches under this name, or when
						// the name is the current file; in that case nothing is stamped or
						// broadcast.
						final boolean successful = AudioCacheService.this.mergeAndDeleteCache(filename);
						if (successful) {
							// Stamping the change time makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged map under the current file name.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.loadingFileName)) {
						// loadingFileName still equals filename at this point and is cleared only
						// afterwards. If switchCache finds no stored map and calls loadCache, that
						// call is therefore skipped as a duplicate instead of starting the same
						// load again.
						AudioCacheService.this.switchCache(filename, true);
						if (filename.equals(AudioCacheService.this.pendingFileName))
							AudioCacheService.this.pendingFileName = "";
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A cancellation is reported only for the load in flight; a stale cancellation
				// leaves loadingFileName alone.
				if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge run, the missing file is recorded in preferences so that later
				// mergeCache calls skip it. For the tracked load, a generic error with an empty
				// EXTRA_FILE is broadcast instead.
				if (intent.getBooleanExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge runs are ignored entirely; only an error for the tracked
				// ordinary load is reported and clears loadingFileName.
				if (!intent.getBooleanExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE", false) && (filename != null) && (filename.equals(AudioCacheService.this.loadingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles saver results. Each of SAVED, CANCELLED and ERROR is accepted only for the file in
	 * savingFileName. Each clears that name so the same file can be saved again, then starts the
	 * load held in pendingFileName if one is waiting. Only SAVED moves lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
					// Changes stamped before this moment count as saved. For example, a change at
					// 100 ms and a SAVED broadcast at 150 ms make hasUnsavedChanges false until
					// the next change.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						// pendingFileName is cleared after loadCache. loadCache also clears it
						// when the names match, so both paths leave it empty.
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(AudioCacheService.this.savingFileName))) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which records downloads in a cache file other than
	 * the current one; this service requests those runs in the downloader receiver. The item is
	 * identified by the KEY extra rather than FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					final String path = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.PATH");
					final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent travels inside the forwarded extras; a cancelled
					// PendingIntent is skipped silently.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// no handling
							}
						}
					}
					// Only a key still in the pending set lowers activeDownloads, so a key already
					// settled by the downloader receiver is not counted twice. DOWNLOADED is
					// broadcast in both branches.
					if (AudioCacheService.this.isPending(key)) {
						AudioCacheService.this.pendingDownloads.remove(key);
						// The set goes back to null once empty; isPending treats null as
						// containing nothing.
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
						AudioCacheService.this.broadcastDownloaded(key, path);
						decrementDownloading();
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.KEY");
				// A cancelled or failed update only releases its pending slot and its share of the
				// download count; no broadcast is sent for it.
				if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					decrementDownloading();
				}
			} else if ("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.KEY");
				if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty())
							AudioCacheService.this.pendingDownloads = null;
					}
					decrementDownloading();
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. An event is acted on when the download was started for the
	 * current cache file, which is what sameFile means, or when the current map already holds the
	 * URI. Events for other cache files are otherwise ignored, except the DOWNLOADED forwarding
	 * below.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.mivorio.dev452380.app474854.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while "a" was current carries "a". If "b" has since
			// become current, sameFile is false, and the event still applies when "b"'s map
			// contains the same URI.
			final boolean sameFile = (cacheFilename != null) && cacheFilename.equals(AudioCacheService.this.currentFileName);
			if ("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(fromURI)) {	// This file is in our current cache
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// Marking the URI pending here means that a later DOWNLOADED, CANCELLED or
						// ERROR event for it lowers activeDownloads.
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
						AudioCacheService.this.addPending(fromURI);
						AudioCacheService.this.broadcastDownloading(fromURI, toPath);
					}
				}
			}
			if ("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(fromURI)) {	// This file is in our current cache
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The has-file flag is set before the status becomes DOWNLOADED, so
						// listeners reacting to the status already find the file recorded.
						AudioCacheService.this.cacheMap.setHasFile(fromURI, true);
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

						final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// no handling
								}
							}
						}

						// Computed before the pending entry is removed below, because removing it
						// would make isPending false.
						final boolean wasDownloading = sameFile || AudioCacheService.this.isPending(fromURI);
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromURI);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
								AudioCacheService.this.pendingDownloads = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromURI, toPath);

						if (wasDownloading)
							decrementDownloading();
					}

					// This also runs when the block above already updated the current map because
					// that map happened to contain the URI.
					if (!sameFile) {
						// the download belongs to another cache file, so let the updater record it there
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// All three values must be non-empty, or the updater request is not sent.
						if ((cacheFilename != null) && !cacheFilename.isEmpty() &&
								(fromURI != null) && !fromURI.isEmpty() &&
								(toPath != null) && !toPath.isEmpty()) {
							// The downloader's extras are copied first and then three of them are
							// overwritten, so the updater receives the original autoplay flag and
							// intent plus the key and path. Its outcome returns through
							// AudioCacheUpdaterReceiver.
							final Intent updaterIntent = new Intent(ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev452380.app474854.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.mivorio.dev452380.app474854.extra.KEY", fromURI);
							updaterIntent.putExtra("com.mivorio.dev452380.app474854.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.mivorio.dev452380.app474854.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(fromURI)) {	// This file is in our current cache
						final long progressBytes = intent.getLongExtra("com.mivorio.dev452380.app474854.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.mivorio.dev452380.app474854.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The title is the last path segment. For example, "/music/ep1.mp3" gives
						// "ep1.mp3". A backslash is used as the separator only when the path has
						// no '/', and a path with neither separator is shown whole.
						String title = "";
						if (toPath != null) {
							title = toPath;
							int separatorIndex = title.lastIndexOf('/');
							if (separatorIndex < 0) {
								separatorIndex = title.lastIndexOf('\\');
							}
							if (separatorIndex >= 0) {
								title = title.substring(separatorIndex + 1);
							}
						}
						// The builder is shared with startDownload, so this also replaces the
						// empty text it set. Both long counts default to 0 and are narrowed to int
						// for setProgress.
						final Notification note = getNotificationBuilder().setContentText(title).setProgress((int) totalBytes, (int) progressBytes, false).build();
						// This uses the same id as the foreground notification, so the progress
						// updates that notification in place instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			} else if ("com.mivorio.dev452380.app474854.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(fromURI)) {	// This file is in our current cache
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
						// The slot is released only for downloads this service counted, that is,
						// the current file's downloads or URIs in the pending set.
						if (sameFile || AudioCacheService.this.isPending(fromURI)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromURI);
								if (AudioCacheService.this.pendingDownloads.isEmpty())
									AudioCacheService.this.pendingDownloads = null;
							}
							decrementDownloading();
						}
					}
				}
			} else if ("com.mivorio.dev452380.app474854.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromURI != null) && (fromURI.length() > 0)) {
					if (sameFile || AudioCacheService.this.cacheMap.contains(fromURI)) {	// This file is in our current cache
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
						// The downloader's message is placed in the EXTRA_FILE slot of
						// BROADCAST_ERROR. Without a message, broadcastError sends an empty
						// EXTRA_FILE.
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
							AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (sameFile || AudioCacheService.this.isPending(fromURI)) {
							if (AudioCacheService.this.pendingDownloads != null) {
								AudioCacheService.this.pendingDownloads.remove(fromURI);
								if (AudioCacheService.this.pendingDownloads.isEmpty())
									AudioCacheService.this.pendingDownloads = null;
							}
							decrementDownloading();
						}
					}
				}
			}
		}
	}

	/**
	 * Actions that onStartCommand dispatches on. ACTION_START and ACTION_SET_ITEM reach empty
	 * branches there, and ACTION_SET_DOWNLOADED is sent to AudioCacheUpdater instead.
	 */
	public static final String ACTION_START = "com.mivorio.dev452380.app474854.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev452380.app474854.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev452380.app474854.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev452380.app474854.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev452380.app474854.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev452380.app474854.AudioCache.action.DELETE";
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev452380.app474854.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Outcomes re-sent through LocalBroadcastManager, so they reach only receivers in this app
	 * process. Each carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev452380.app474854.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev452380.app474854.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev452380.app474854.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev452380.app474854.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev452380.app474854.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.mivorio.dev452380.app474854.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev452380.app474854.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev452380.app474854.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev452380.app474854.AudioCache.broadcast.STATUS_CHANGE";

	public static final String EXTRA_FILENAME = "com.mivorio.dev452380.app474854.extra.FILENAME";
	public static final String EXTRA_FILE = "com.mivorio.dev452380.app474854.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app474854.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app474854.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app474854.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev452380.app474854.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev452380.app474854.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app474854.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev452380.app474854.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app474854.extra.ERROR_MESSAGE";

	public static final String EXTRA_STATUS = "com.mivorio.dev452380.app474854.extra.STATUS";

	/**
	 * Name of the private preferences file that holds the not-found flags; each flag's key is
	 * PREF_NOTFOUND_PREFIX followed by the cache file name.
	 */
	private static final String PREF_TAG = "AudioCacheService";
	private static final String PREF_NOTFOUND_PREFIX = "notfound_";

	public static final int DEFAULT_CACHE_SIZE = 1024;


	/**
	 * Null until onCreate; every broadcast helper and receiver registration depends on it being
	 * set.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives service instances and lets loader and saver exchange maps by file
	 * name. It is created lazily on the first put. ConcurrentHashMap rejects null keys and values,
	 * so the guards below keep both out.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * An empty or null name is ignored, and a null map removes the entry. Startup, save and merge
	 * paths all register the current map here before handing its name to another service.
	 */
	public static void putCacheMap(String filename, AudioCacheMap newMap) {
		if ((filename == null) || (filename.length() <= 0))
			return;
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches == null)
			return;

		if (newMap != null)
			caches.put(filename, newMap);
		else
			caches.remove(filename);
	}

	/**
	 * Returns null for an empty name, before any map was put, or when none is stored under that
	 * name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if ((filename == null) || (filename.length() <= 0))
			return null;
		if (caches == null)
			return null;
		return caches.get(filename);
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Names of the save and load in flight, or "" when none is. Results for any other name are
	 * ignored, and a repeat request for the same name is dropped until its result arrives.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * "" means no cache file has been chosen yet; setCurrentFile then switches without saving
	 * anything first.
	 */
	private String currentFileName = "";
	/**
	 * A cache file to load once the running save reports back; each saver outcome starts it and
	 * clears it.
	 */
	private String pendingFileName = "";
	/**
	 * URIs whose completion must lower activeDownloads; kept as null instead of an empty set.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of startDownload calls still holding the foreground notification;
	 * decrementDownloading keeps it from going below 0.
	 */
	private int activeDownloads;

	static int getDefaultCacheSize() {
		return AudioCacheService.DEFAULT_CACHE_SIZE;
	}

	/**
	 * Millisecond timestamps compared by hasUnsavedChanges. Both start at 0, so a fresh service
	 * has nothing to save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Optional extra observer, called after each status broadcast when non-null.
	 */
	private CacheConnection.StatusListener listener;
	/**
	 * Given to every map this service adopts. It turns a map's deletion result into a DELETED
	 * broadcast with key and path, or into an error broadcast carrying an "unable to delete"
	 * message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(final String key, final String path, final boolean success) {
			if (success) {
				final Intent intent = new Intent();
				intent.setAction(AudioCacheService.BROADCAST_DELETED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * This field is declared after deleteListener, so the listener is already assigned when the
	 * initial map is built.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Every status change stamps lastChangeTime, so status updates alone make the cache count as
	 * unsaved, and each change is broadcast before the optional listener is told.
	 */
	private CacheConnection.StatusListener statusListener = new CacheConnection.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	public AudioCacheService() {
		super();
	}

	/**
	 * The set ignores a key that is already in it, so a URI is tracked once however often it is
	 * added.
	 */
	private void addPending(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * Returns false for a null key or when nothing is pending.
	 */
	final boolean isPending(final String key) {
		return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
	}
	/**
	 * The status is sent as its enum constant name, and the item key travels in EXTRA_FILE.
	 */
	private void broadcastStatusChange(final String key, CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastDownloading(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloaded(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(final String key, final String path) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Used for both load and save cancellations; the cache file name goes in EXTRA_FILENAME.
	 */
	void broadcastCancelled(final String key) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, key);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends no message, and EXTRA_FILE is the empty string.
	 */
	void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * The message goes in EXTRA_ERROR_MESSAGE and the item key in EXTRA_FILE.
	 */
	void broadcastErrorMessage(final String key, final String message) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are initialised before anything else, since deleteItem and startDownload
		// read the cache-enabled setting from them.
		CachePreferences.init(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android O on, notifications need a channel. Its id "audio_cache" must match the id
		// used in getNotificationBuilder, and the channel is low importance, silent and hidden on
		// the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final CharSequence channelName = getString(R.string.audio_manager_notification_channel);
			final String channelId = "audio_cache";
			final NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}

		// The map is rebuilt when it is null or the EMPTY sentinel, so the service always starts
		// with a real map to attach the status listener to.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only when its field is null; onDestroy nulls the fields
		// again after unregistering.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app474854.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting to "" together with registration means no save is considered in flight
				// when the service starts.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev452380.app474854.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no late result changes state while the service
		// shuts down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFileName was cleared just above, so a save still in flight for the current file
		// does not block this final save.
		saveIfChanged();
		// Listeners are detached so the map, which may still be held in caches, no longer calls
		// into this destroyed service. Afterwards every CacheConnection method returns its empty
		// default.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. Save and load fall back to currentFileName when the FILENAME
		// extra is empty.
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (((fileName == null) || (fileName.length() == 0)) &&
					(currentFileName != null) && (currentFileName.length() > 0)){
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is greater than
			// lastSaveTime. For example, a change at 500 ms and a save at 400 ms cause a save,
			// while change 300 and save 400 cause none.
			final boolean changedOnly = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!changedOnly || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (((fileName == null) || (fileName.length() == 0)) &&
					(currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			loadCache(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromURI, overwrite, autoPlay, pendingIntent);
		} else if (action.equals(ACTION_DELETE)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromURI);
		}

		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;	// return true to be notified when rebound
	}

	@Override
	public String getCacheDirectory() {
		// Returns "" when no map is held, which happens after onDestroy.
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	/**
	 * Records that a cache file is missing, so that isNotFound makes mergeCache skip it. apply
	 * writes the preference in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A save is started only after a change newer than the last save. startSaver drops it when
	 * currentFileName is empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Registers the map under the current name, then saves it; setCurrentFile calls this before
	 * leaving a file.
	 */
	private void saveCurrent() {
		putCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// The request is refused for an empty name, a null map, or a file whose save is already in
		// flight. The map itself is handed over through caches, and the intent carries only the
		// name.
		if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			saverIntent.putExtra(EXTRA_FILENAME, filename);
			savingFileName = filename;
			// Started as a foreground service so it may run while the app is in the background.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * True only when the last change is strictly newer than the last completed save.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Reads the flag set by markNotFound; an empty or null name is never flagged.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
			}
		}
		return notFound;
	}

	// Asks the loader to read the given cache file so that it can be merged into the current one and deleted
	public final void mergeCache(final String filename) {
		// The filename must be non-null. Files flagged as not found and the current file are
		// skipped. The result arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
		if ((filename.length() > 0) && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loaderIntent.putExtra("com.mivorio.dev452380.app474854.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * Given a map that the loader stored in caches, this merges it with the current map through
	 * oldCache.merge(cacheMap) and adopts it in place of the current map. It registers the result
	 * under the unchanged currentFileName, deletes the merged file's storage, flags the file as
	 * not found and drops its entry from caches. Returns true only when such a map existed.
	 */
	boolean mergeAndDeleteCache(final String filename) {
		boolean deleted = false;
		if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFileName)) {
			AudioCacheMap oldCache = getCacheMap(filename);
			if (oldCache != null) {
				oldCache.deleteListener = deleteListener;
				oldCache.statusListener = statusListener;
				if ((oldCache != cacheMap) && (cacheMap != null)) {
					oldCache.merge(cacheMap);
				}
				cacheMap = oldCache;
				putCacheMap(currentFileName, cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory.
				final File cacheFile = getFileStreamPath(filename);
				final String path = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
						}
					})).execute(path);
				}
				// The flag is set even when the file was already gone, so the same file is never
				// merged twice.
				markNotFound(this, filename);
				if (caches != null)
					caches.remove(filename);
				deleted = true;
			}
		}
		return deleted;
	}

	final void loadCache(String filename) {
		// A second request for the load already in flight is dropped. The loader gets only the
		// name, and its result returns through AudioCacheLoaderReceiver.
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
			final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * If caches already holds a map for the file, that map becomes current, first merged with the
	 * current map when mergeWithPrevious is true. Otherwise a fresh map is registered and a load
	 * is started to fill it. currentFileName changes in both cases.
	 */
	private void switchCache(final String filename, final boolean mergeWithPrevious) {
		AudioCacheMap oldCache = getCacheMap(filename);
		if (oldCache == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			loadCache(filename);
		} else {
			oldCache.deleteListener = deleteListener;
			oldCache.statusListener = statusListener;
			if (mergeWithPrevious && (cacheMap != null) && (oldCache != cacheMap)) {
				oldCache.merge(cacheMap);
			}
			cacheMap = oldCache;
		}
		currentFileName = filename;
	}

	@Override
	public void setCurrentFile(final String filename) {
		// The filename must be non-null, and an empty one is ignored. Example: with no current
		// file, choosing "a" switches while merging in the items collected so far. With "a"
		// current, choosing "b" saves "a" and switches without merging. Choosing "a" again returns
		// at once.
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {		// already current
					return;
				} else if ((currentFileName == null) || (currentFileName.length() <= 0)) {	// no previous cache to save
					switchCache(filename, true);
					return;
				}
				saveCurrent();
			}
			// Also reached when cacheMap is null, where there is nothing to save or merge.
			switchCache(filename, false);
		}
	}

	@Override
	public boolean hasFile(String key) {
		boolean has = false;
		// The query methods below each return false, an empty item or "" when no map is held.
		if (cacheMap != null)
			has = cacheMap.hasFile(key);
		return has;
	}
	@Override
	public boolean isCached(String key) {
		boolean cached = false;
		if (cacheMap != null)
			cached = cacheMap.contains(key);
		return cached;
	}
	@Override
	public CacheItem getItem(String key) {
		CacheItem item = CacheItem.empty();
		if (cacheMap != null)
			item = cacheMap.getItem(key);
		return item;
	}

	@Override
	public String getFilePath(final String key) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(key);
		}
		return path;
	}

	@Override
	public String getFileName(final String key) {
		String fileName = "";
		if (cacheMap != null) {
			fileName = cacheMap.getFileName(key);
		}
		return fileName;
	}

	@Override
	public void setItemProgress(String key, int progress, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress, status);
	}
	@Override
	public void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setStatus(key, status);
	}
	@Override
	public void setItemFlag(String key, boolean hasFile) {
		if (cacheMap != null)
			cacheMap.setHasFile(key, hasFile);
	}
	@Override
	public void setItemPriority(String key, int priority) {
		if (cacheMap != null)
			cacheMap.setPriority(key, priority);
	}

	@Override
	public boolean downloadItem(String key) {
		// A plain request: no overwrite and no autoplay intent.
		return startDownload(key, false, false, null);
	}

	@Override
	public void cancelDownload(final String key) {
		// A cancel request is sent only for items in the QUEUED or DOWNLOADING state. It goes to
		// FileDownloader with the current file name and a timestamp, and local state is not
		// changed here.
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cacheMap.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				final Intent cancelIntent = new Intent("com.mivorio.dev452380.app474854.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, key);
				cancelIntent.putExtra("com.mivorio.dev452380.app474854.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.mivorio.dev452380.app474854.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public boolean deleteItem(final String key) {
		boolean started = false;
		// An item qualifies only when the cache is enabled and its has-file flag is set. The
		// return value then says a deletion was attempted, even if the stored path turns out to be
		// empty.
		if ((cacheMap != null) && (key != null) && (key.length() > 0) && (CachePreferences.isCacheEnabled()) && cacheMap.hasFile(key)) {
			started = true;
			final String path = cacheMap.getPath(key);
			if ((path != null) && (path.length() > 0)) {

				final File file = new File(path);
				if (file.exists()) {
					final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// On success the item returns to READY without a file and DELETED
								// is broadcast; on failure the flags stay as they were and an
								// error message is broadcast.
								cacheMap.setHasFile(key, false);
								cacheMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// When the file is already absent from disk, the flags are cleared at once and
					// no broadcast is sent.
					cacheMap.setHasFile(key, false);
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
		}
		return started;
	}

	/**
	 * A URI already pending returns true without starting a second download. Otherwise the
	 * foreground notification is raised before any check, and lowered again when no download
	 * starts: a file already present is reported as ALREADY_IN_CACHE unless overwrite is set, and
	 * false is returned when the cache is disabled or the URI is empty.
	 */
	public boolean startDownload(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
		// use cacheMap and currentFileName
		if (isPending(fromURI))
			return true;

		{
			// Entering the foreground also increments activeDownloads, so every exit below that
			// starts no download calls decrementDownloading to give that share back.
			final Notification note = getNotificationBuilder().setContentText("").build();
			showForegroundNotification(note);
		}

		if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
			// The shortcut needs both the has-file flag and an existing file. If the flag is set
			// but the file is gone, the item is downloaded again.
			if (!overwrite && cacheMap.hasFile(fromURI)) {
				final String path = cacheMap.getPath(fromURI);
				final File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(fromURI, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromURI, path);
					decrementDownloading();
					return true;
				}
			}
			if (CachePreferences.isCacheEnabled()) {
				cacheMap.setStatus(fromURI, CacheItem.CacheState.QUEUED);
				(new File(cacheMap.getDirectory())).mkdirs();
				// The new path is stored in the map first and then read back for the intent, so
				// the downloader and the map agree on the target.
				final String toPath = cacheMap.createPath(fromURI);
				cacheMap.setPath(fromURI, toPath);
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromURI);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
				// Only audio is requested, and an HTML response is listed as unacceptable.
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				downloadIntent.putExtra("com.mivorio.dev452380.app474854.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.mivorio.dev452380.app474854.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
				// The downloader always receives overwrite false; the overwrite parameter only
				// decides whether the already-cached shortcut above is skipped.
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev452380.app474854.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				// The URI is marked pending only after the downloader has been started; from then
				// on, repeat calls return early at the isPending check.
				addPending(fromURI);
				return true;
			}
		}
		decrementDownloading();
		return false;
	}

	private void showForegroundNotification(Notification note) {
		// Each call adds one to the count. All calls reuse one notification id, so the same
		// notification is replaced rather than stacked.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, note);
	}

	/**
	 * Every startDownload call that gets past the pending check raises activeDownloads and enters
	 * the foreground, and each finished, cancelled or failed pending download, or a call that
	 * starts none, lowers it here. At zero the count is clamped, unsaved changes are written and the
	 * notification is removed, so the service only leaves the foreground once the last tracked
	 * download ends.
	 */
	private void decrementDownloading() {
		activeDownloads--;
		// Clamping keeps extra decrements from driving the count negative. For example, a count of
		// 1 with two decrements ends at 0, not -1, so the next download starts again from 1.
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so content text and progress set by one caller stay until another
		// caller sets them. The channel id matches the one created in onCreate.
		if (notificationBuilder == null) {
			// prepare notification builder
			notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
