/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * by local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED). Each broadcast carries
 * the request's extras plus FROM_URI. Cancel intents are handled in onStartCommand on the main
 * thread: a cancel matching the running download sets cancelled and aborts its ProgressListener,
 * and a cancel for another URI is stored in cancelledUris and checked when that request reaches
 * onHandleIntent. fromUri, timestamp, cancelled and progressListener are volatile because both
 * threads use them.
 */
package com.mivorio.dev741423.app815145;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
	
	LocalBroadcastManager localBroadcastManager;
	
	/**
	 * fromUri and timestamp describe the download now running; onStartCommand compares cancels
	 * against them. A timestamp of 0 means none was given and matches any cancel.
	 */
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Set by a matching cancel or by onDestroy; checked after downloadFile returns, so CANCELLED
	 * is reported instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;

	/**
	 * Queued downloads cancelled before they started, with the cancel's timestamp.
	 */
	private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
	
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		
		if (fromUri == null || toPath == null) {
			return null;
		}
		
		File file = new File(toPath);
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		
		if (overwrite || !file.exists()) {
			Context appContext = getApplicationContext();
			WifiManager wifiManager = (WifiManager) appContext.getSystemService(
					Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"Mivorio-FileDownloader");
			try {
				if (lock != null) {
					// Not reference-counted, so the single release in finally frees it; if acquire
					// is unsupported, the download goes ahead without the lock.
					lock.setReferenceCounted(false);
					try {
						lock.acquire();
					} catch (UnsupportedOperationException ex) {
						ex.printStackTrace();
					}
				}
				
				String toFullPath = file.getAbsolutePath();
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADING");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}
				progressIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", toFullPath);
				localBroadcastManager.sendBroadcast(progressIntent);
				// Stored in the field so onStartCommand and onDestroy can abort it; the copied
				// intent gives progress broadcasts the request's extras.
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				FileFetcher.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

			} catch (IOException ex) {

				ex.printStackTrace();
				file = null;
				
				broadcastError(fromUri, ex.getMessage(), originalIntent);
				
			} finally {
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
			
		}
		
		return file;
	}
	
	volatile ProgressListener progressListener;
	
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				cancelledIntent.putExtras(originalExtras);
			}
		}
		cancelledIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}
	
	private void broadcastError(String fromUri, String errorMsg, Intent originalIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			Bundle originalExtras = originalIntent.getExtras();
			if (originalExtras != null) {
				errorIntent.putExtras(originalExtras);
			}
		}
		errorIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.mivorio.dev741423.app815145.extra.ERROR_MESSAGE", errorMsg);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A download still running when the service is destroyed is aborted and reported as
		// cancelled.
		cancelled = true;
		if (progressListener != null) {
			progressListener.aborted = true;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download job.
		if ("com.mivorio.dev741423.app815145.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev741423.app815145.extra.TIMESTAMP", 0);
		// remove makes each stored cancel apply once. If a cancel stored at 100 meets a job
		// stamped 90, the job is skipped; a job stamped 120 was requested after the cancel and
		// runs. A 0 on either side always matches.
		Long cancelledAt = cancelledUris.remove(fromUri);
		if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		String toPath = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev741423.app815145.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev741423.app815145.extra.OVERWRITE", true);
		
		if (fromUri != null && toPath != null) {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			
			// Checked before the result, so an aborted transfer reports CANCELLED even though a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (downloadedFile != null) {
				String toFullPath = downloadedFile.getAbsolutePath();
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.DOWNLOADED");
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					finishedIntent.putExtras(intent.getExtras());
				}
				finishedIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
				finishedIntent.putExtra("com.mivorio.dev741423.app815145.extra.TO_PATH", toFullPath);
				localBroadcastManager.sendBroadcast(finishedIntent);
			}
		} else {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev741423.app815145.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.mivorio.dev741423.app815145.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.mivorio.dev741423.app815145.extra.TIMESTAMP", 0);
					// The same timestamp rule as in onHandleIntent: the cancel must not be older
					// than the running job.
					boolean matchedTimestamp = timestamp == 0 || this.timestamp == 0
							|| timestamp >= this.timestamp;
					// A cancel without FROM_URI stops whatever is running; one matching the
					// running URI and timestamp aborts it and stops the service. Any other
					// non-empty URI is stored for later, and an empty one is ignored.
					if (fromUri == null || fromUri.length() > 0
							&& fromUri.equals(this.fromUri)
							&& matchedTimestamp) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.aborted = true;
						}
						
						broadcastCancelled(this.fromUri, intent);
						
						stopSelf();
					} else if (fromUri.length() > 0) {
						// A download still queued is skipped when its turn comes.
						cancelledUris.put(fromUri, timestamp);
					}
				}
			}
		}
		// The super call also queues the cancel intent, which onHandleIntent then skips.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private final class ProgressListener implements FileFetcher.ProgressCallback {
		
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		
		volatile boolean aborted;
		
		ProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		public int getUpdateThreshold() {
			// 5% of the total, but at least 2 MiB: 100 MB total gives 5 MB, while 10 MB or an
			// unknown total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
		
		@Override
		public boolean onProgress(long progressBytes) {
			// After an abort, no more progress is broadcast, and the aborted flag is returned to
			// the caller.
			if (!aborted) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev741423.app815145.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					progressIntent.putExtras(originalIntent.getExtras());
				}
				progressIntent.putExtra("com.mivorio.dev741423.app815145.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.mivorio.dev741423.app815145.extra.PROGRESS_BYTES", progressBytes);
				progressIntent.putExtra("com.mivorio.dev741423.app815145.extra.TOTAL_BYTES", totalBytes);
				localBroadcastManager.sendBroadcast(progressIntent);
			}
			
			return this.aborted;
		}
		
		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
	
}
