/*
 * Background service that watches for new screenshots and keeps a notification with id 2 in the
 * status bar. onCreate derives Pictures/Screenshots and DCIM/Screenshots under
 * StorageHelper.storagePath and creates both. It then starts a ShotMonitor with this service as
 * its ShotListener, shows the resident notification and, from Android 8, adds a FileObserver per
 * directory. A reported screenshot path is polled each second by checkRunnable until its size
 * settles, and showRunnable then opens ShotShowActivity for it if the notify preference is on.
 * Every builder posts under id 2, so each replaces the last, and the handler runnables share
 * lastPath, lastFileSize, retryCount and pendingFilePath.
 */
package com.calderel.screenshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

public class ShotService extends Service implements ShotMonitor.ShotListener {

    /**
     * Key of the int extra read by onStartCommand: 1 shows the resident notification and 2 removes
     * it. Any other value, or a missing extra that reads as 0, does nothing.
     */
    public static String EXTRA_COMMAND = "command";
    PicturesObserver picturesObserver = null;
    DcimObserver dcimObserver = null;
    public String picturesDir = "";
    public String dcimDir = "";
    
    /**
     * Bound to the looper of the thread that constructs the service, which for a started service
     * is the main thread, so checkRunnable and showRunnable run there.
     */
    Handler handler = new Handler();
    ShotMonitor monitor = null;
    /**
     * Handed from checkRunnable to showRunnable once the file size has settled.
     */
    String pendingFilePath;
    /**
     * lastPath and lastEventTime drive the 30-second duplicate filter in onNewScreenshot and tell
     * checkRunnable which file to poll.
     */
    private String lastPath = null;
    private long lastEventTime = 0;
    private Notification notification = null;
    
    // --------------------------------------------------------
    public static Intent createIntent(Context context, int command) {
        Intent intent = new Intent(context, ShotService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no command to read, so the start is ignored.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        int command = intent.getIntExtra(EXTRA_COMMAND, 0);
        switch (command) {
            case 1:
                // 显示常驻通知
                showNotification();
                break;
            case 2:
                // stop foreground
                stopForegroundNotification();
                break;
        }

        // START_NOT_STICKY asks the system not to recreate the service after killing it, until
        // another startService call.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // 创建Pictures下截屏目录，不存在时先创建
    	picturesDir = StorageHelper.storagePath;
        // The monitor, the first notification and the Pictures observer all depend on a non-empty
        // storage path. With a null or empty storagePath, the service runs without any of them.
        if (picturesDir != null && picturesDir.length() > 0) {
            // The slash is added only when missing, so a root of either "root" or "root/" gives
            // "root/Pictures/Screenshots/".
            if (!picturesDir.endsWith("/")) {
            	picturesDir += "/";
            }
            picturesDir += "Pictures/Screenshots/";
            File shotDir = new File(picturesDir);
            if (!shotDir.exists()) {
            	// The directory is created before watching starts, since a FileObserver on a
            	// missing directory receives no events.
            	shotDir.mkdirs();
            }
            monitor = new ShotMonitor(this, this);
		    monitor.start();
	        showNotification();
            // From Android 8, the observers add CLOSE_WRITE events that refresh the new-screenshot
            // notification alongside the monitor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	            picturesObserver = new PicturesObserver(picturesDir);
	            picturesObserver.startWatching();
            }
        }
	    // Same derivation from the same storage path, with DCIM in place of Pictures; this block
	    // only adds an observer, with no monitor or notification.
	    dcimDir = StorageHelper.storagePath;
	    if (dcimDir != null && dcimDir.length() > 0) {
	        if (!dcimDir.endsWith("/")) {
	        	dcimDir += "/";
	        }
	        dcimDir += "DCIM/Screenshots/";
	        File shotDir = new File(dcimDir);
	        if (!shotDir.exists()) {
	        	shotDir.mkdirs();
	        }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               dcimObserver = new DcimObserver(dcimDir);
               dcimObserver.startWatching();
            }
	    }
    }

    @Override
    public void onDestroy() {
    	// Removes the notification, then cancels both runnables before the handler is nulled, so
    	// no queued check or show runs after destroy.
    	stopForegroundNotification();
    	handler.removeCallbacks(showRunnable);
    	handler.removeCallbacks(checkRunnable);
    	showRunnable = null;
    	handler = null;
    	if (picturesObserver != null) {
    		picturesObserver.stopWatching();
    		picturesObserver = null;
    	}

	    if (dcimObserver != null) {
		   dcimObserver.stopWatching();
		   dcimObserver = null;
	    }

    	// monitor stays null when storagePath was empty, hence the check.
    	if (monitor != null) {
    		monitor.stop();
	        monitor = null;
    	}
        super.onDestroy();
    }
    
    /**
     * Posted by checkRunnable once the size is stable, and reads pendingFilePath, so that field
     * must be set before each post.
     */
    Runnable showRunnable = new Runnable() {
		
		@Override
		public void run() {
			// 查看是否设置已运行
			if (ShotPrefs.isNotifyEnabled(getApplicationContext())) {
				Intent showIntent = new Intent(ShotService.this, ShotShowActivity.class);
				// NEW_TASK is required because a Service is not an activity context.
				showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The path is passed twice, raw and as a file URI string, under two extra keys.
				showIntent.putExtra("file_path_from_service", pendingFilePath);
				showIntent.putExtra("gl_image_uri", Uri.fromFile(new File(pendingFilePath)).toString());
				ShotService.this.startActivity(showIntent);
			}
		}
	};
	
	// -----------------------------------------------
	
	private long lastFileSize = 0;
	private int retryCount = 0;
	Runnable checkRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Counts the checks for the current path; onNewScreenshot resets it to 0 for each
			// accepted path.
			retryCount++;
			// 检查截图文件大小，大小不再变化即显示；文件在增长或为空时每秒重试，最多8次
			File f = new File(lastPath);
			// Example: the first check has a last size of 0 and reads 40000 bytes, so it reposts
			// and stores 40000. The second check reads 40000 again, matches the nonzero last size,
			// and posts showRunnable 10 ms later. A growing or empty file is rechecked while
			// retryCount is at most 8, so at most nine checks run. A file that shrinks, or is
			// still changing after the ninth check, ends polling with no show.
			long size = f.length();
			// 文件大小不再变化，开始后续操作
			if (lastFileSize > 0 && size == lastFileSize) {
				// A queued show is removed first, so two settled readings in a row still post a
				// single show.
				handler.removeCallbacks(showRunnable);
				pendingFilePath = lastPath;
		        handler.postDelayed(showRunnable, 10);
			} else if (size > lastFileSize && retryCount <= 8 || size == 0 && retryCount <= 8) {
				// 文件长度在增加，继续检查
				handler.postDelayed(checkRunnable, 1000);
			}
			// Stored after the comparison, so the next run compares against this reading.
			lastFileSize = size;			
		}
	};

	// -----------------------------------------------------------------
	@Override
	public void onNewScreenshot(String path, long timeStamp) {
		// Uses wall-clock time, not the timeStamp argument. The same path, ignoring letter case,
		// within 30000 ms of the last accepted event is dropped. Example: events at 0 s and 20 s
		// for one file give one check, and a third at 35 s starts another, because lastEventTime
		// moves only when an event is accepted.
		long curEventTime = System.currentTimeMillis();
		// 如果是相同的文件，并且时间相隔在30秒内，忽略
		if (lastPath != null 
				&& path.equalsIgnoreCase(lastPath)
				&& curEventTime - lastEventTime <= 30000L) {
			return;
		}
		// 重新计时
		handler.removeCallbacks(checkRunnable);
        // Cancels any pending check for an earlier path and restarts polling. The counters are
        // reset before the first run, which comes 1000 ms later on the same thread.
        handler.postDelayed(checkRunnable, 1000);
        retryCount = 0;
        lastFileSize = 0;
        lastPath = path;
        lastEventTime = curEventTime;
	}
	
	@Override
	public void onFileCreated(String path) {
		File f = new File(path);
		if (f.exists()) {
		   // Records the folder of the new file in StorageHelper before the notification is
		   // refreshed.
		   StorageHelper.setLastShotDir(f.getParentFile().getAbsolutePath());
	       showNewScreenshotNotification();
		}
	}
	
	/**
	 * Resident notification for versions before Android 8, built with the old Notification
	 * constructor and a custom RemoteViews layout, and tied to the service by startForeground with
	 * id 2.
	 */
	private void showForegroundNotification() {
		// A live notification, and with it the foreground state, is taken down before the new one
		// is posted.
		if (notification != null) {
			stopForegroundNotification();
	    	notification = null;			
		}
	    notification = new Notification(R.drawable.ic_status_tray, 
		getString(R.string.app_name), System.currentTimeMillis());
	  
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_status_bar);
	    contentView.setImageViewResource(R.id.status_bar_icon, R.drawable.ic_launcher);
	    contentView.setViewVisibility(R.id.id_count, View.INVISIBLE);
	    contentView.setTextViewText(R.id.id_title, getString(R.string.app_name)); 
	    notification.contentView = contentView; 
	  
	    Intent notificationIntent = new Intent(this, MainActivity.class); 
	    // Request code 0 with FLAG_IMMUTABLE; a tap opens MainActivity.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	    notification.contentIntent = contentIntent;
	    // unable to clear
	    notification.flags |= Notification.FLAG_NO_CLEAR;
	    startForeground(2, notification);
	}
	
	/**
	 * Android 8+ path: registers a high-importance channel whose id is the package name, then
	 * posts the resident notification on it.
	 */
	private void startChannelNotification() {
		if (notification != null) {
			stopForegroundNotification();
	    	notification = null;			
		}
		String CHANNEL_ID = getPackageName();
		String notifyName = "Screenshots";
		NotificationChannel channel = NotificationHelper.createChannel(
				CHANNEL_ID, notifyName,
                NotificationManager.IMPORTANCE_HIGH);
		channel.enableLights(true);
		channel.setLightColor(Color.BLUE);
		channel.setShowBadge(true);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		NotificationManager manager = 
		(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel is registered before the build, since the notification names CHANNEL_ID.
		manager.createNotificationChannel(channel);
		
		// Create an Intent for the activity you want to start
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_status_bar);
		views.setImageViewResource(R.id.status_bar_icon, R.drawable.ic_launcher);
        views.setViewVisibility(R.id.id_count, View.INVISIBLE);
        views.setTextViewText(R.id.id_title, getString(R.string.app_name)); 
		
		notification = new Notification.Builder(this)
		.setChannelId(CHANNEL_ID)
		.setOnlyAlertOnce(false)
		// Sets the small-icon for this notification
		.setSmallIcon(R.drawable.ic_status_tray)
		.setContentIntent(resultPendingIntent)
		.setCustomContentView(views)
		.build();
	    notification.flags |= Notification.FLAG_NO_CLEAR;
		// From Android 12 (S) the notification is posted with notify, so on those versions this
		// method does not put the service in the foreground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    manager.notify(2, notification);
		} else {
			startForeground(2, notification);
		}
	}
	
	/**
	 * 关闭前台服务
	 */
	private void  stopForegroundNotification() {
		// stopForeground(true) removes only a notification given to startForeground. From API 31
		// it was posted with notify, so id 2 is cancelled as well.
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
	    // Cleared so the next builder finds no live notification to tear down.
	    notification = null;
	}
	
	// -----------------------------------------------------------------------
	
	public void showNotification() {
		// Chooses the builder by API level: the channel-based one from Android 8, the legacy
		// constructor before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startChannelNotification();
		} else {
		   showForegroundNotification();
		}
	}
	
	// 有新截屏时显示带标记的通知
	public void showNewScreenshotNotification() {	
		// With the notify preference off, nothing changes and the resident notification stays as
		// it is.
		if (!ShotPrefs.isNotifyEnabled(this.getApplicationContext())) {
			return;
		}
		if (notification != null) {
			stopForegroundNotification();
			notification = null;			
		}
		// Registers a channel under the same id as the resident channel. Creating a channel with
		// an existing id updates that channel's name instead of adding a second channel.
		String CHANNEL_ID = getPackageName();
		String notifyName = "New_Screenshots";
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android 8 (O).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = NotificationHelper.createChannel(
					CHANNEL_ID, notifyName,
	                NotificationManager.IMPORTANCE_HIGH);
			channel.enableLights(true);
			channel.setLightColor(Color.BLUE);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotificationManager.createNotificationChannel(channel);
		}
		
		// Create an Intent for the activity you want to start
		// 通知将跳转到浏览界面
		Intent resultIntent = new Intent(this, BrowseActivity.class);
		// From Android 10 (Q) the tap opens MainActivity, since the browse row is hidden there in
		// SettingsActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			resultIntent = new Intent(this, MainActivity.class); // Android Q 及以上跳转到主界面
		}
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Marks launches that came from this notification.
		resultIntent.putExtra("key_from_notification", true);
		// Request code 1 keeps this apart from the resident notification's equal intent, so the
		// extra is not lost to a reused pending intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_IMMUTABLE);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_status_bar);
		views.setImageViewResource(R.id.status_bar_icon, R.drawable.ic_tip);
        // The counter view is shown, and the title always gets a fixed "(1)", however many
        // screenshots arrived.
        views.setViewVisibility(R.id.id_count, View.VISIBLE); // 有新截屏，标记
        views.setTextViewText(R.id.id_title, getString(R.string.app_name) + "   (1)"); // 数量固定显示为1
		
		Notification.Builder builder = new Notification.Builder(this)
		.setOnlyAlertOnce(false)
		// Sets the small-icon for this notification
		.setSmallIcon(R.drawable.ic_status_tray)
		.setContentIntent(resultPendingIntent)
		// setContent, unlike setCustomContentView (API 24), exists on every version.
		.setContent(views);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId(CHANNEL_ID);
		}
		// Posted under the same id 2 as the resident notification, so it replaces that entry.
		notification = builder.build();
	    notification.flags |= Notification.FLAG_NO_CLEAR;
		// As in startChannelNotification, Android 12+ posts with notify and older versions use
		// startForeground.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    mNotificationManager.notify(2, notification);
		} else {
			startForeground(2, notification);
		}
	}
	
	// 监听 Pictures/Screenshots 目录
    class PicturesObserver extends FileObserver {
        public PicturesObserver(String path) {
            super(path);
        }
        @Override
        public void onEvent(int event, String path) {
            // FileObserver delivers onEvent on its own background thread, so
            // showNewScreenshotNotification runs off the main thread here.
            switch (event) {
                // The switch matches the event value exactly, so only a plain CLOSE_WRITE (a file
                // closed after writing) triggers the update. path is relative to the watched
                // directory.
                case FileObserver.CLOSE_WRITE:
                    Logger.log("onEvent: " + path);
                    showNewScreenshotNotification();
                    break;
            }
        }
    }

   // 监听 DCIM/Screenshots 目录
   class DcimObserver extends FileObserver {
      public DcimObserver(String path) {
         super(path);
      }
      @Override
      public void onEvent(int event, String path) {
         // Same handling as PicturesObserver, for the DCIM directory; only the log tag differs.
         switch (event) {
            case FileObserver.CLOSE_WRITE:
               Logger.log("onEvent_New: " + path);
               showNewScreenshotNotification();
               break;
         }
      }
   }
}
