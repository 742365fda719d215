/*
 * Loads remote images as Drawables for Views. It first checks an in-memory two-level cache: a
 * 32-entry access-ordered hard map that moves evicted entries into soft references. Next it checks
 * a file cache on external storage, and only then queues a background download. init must run
 * before load: it creates both caches, the task list and one worker thread that takes tasks in
 * order, downloads with retries, caches the result and posts it through a Handler to the caller's
 * ImageCallback. load returns a cached Drawable at once, or null when the image will arrive later
 * through the callback; close marks the loader stopped, empties the queue and recycles cached
 * bitmaps.
 */
package com.zalvobex.launcher.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {

	static String TAG = "AsyncImageLoader";
	
	/**
	 * One queued request; the worker fills in drawable and then hands the whole task to the
	 * handler as the message object.
	 */
	public class ImageTask{
		public String url;
		public ImageCallback callback;
		public Drawable drawable;
		public View view;
		/**
		 * Selects the download variant used by the worker: 1 is sampled at half size, 2 is capped
		 * at 1280x1280, 3 is forced to 100x100, and anything else fetches the original and saves
		 * it to disk.
		 */
		public int type;
		public ImageTask(ImageCallback callbackArg, String urlArg, View viewArg, int typeArg){
			this.callback = callbackArg;
			this.url = urlArg;
			this.view = viewArg;
			this.type = typeArg;
			this.drawable = null;
		}
	}

	/**
	 * Created when the class loads, so the handler field is built then too and binds to that
	 * thread's Looper.
	 */
	private static AsyncImageLoader instance = new AsyncImageLoader();
	/**
	 * Replaced by an access-ordered LinkedHashMap in init; the caller's thread and the worker both
	 * use it, so access is synchronized on the map itself.
	 */
	private HashMap<String, Drawable> hardCache;
	/**
	 * Receives entries only when hardCache evicts them; the referenced Drawables may be cleared by
	 * the garbage collector at any time.
	 */
	private ConcurrentHashMap<String, SoftReference<Drawable>> softCache;
	
	//图片保存路径
	private static String cacheDir;
	/**
	 * Read and written only through the synchronized accessors; the worker loop checks it before
	 * each task.
	 */
	private boolean running;
	//下载image队列
	private ArrayList<ImageTask> taskList;
	
	/** Max retry count when loading an image fails */
	static int retryCount = 3;
	
	
	final Handler handler = new Handler() {
        public void handleMessage(Message message) {
        	ImageTask payload = (ImageTask) message.obj;
        	if(payload != null){
        		// drawable is null here when every attempt failed, so callbacks must handle null.
        		payload.callback.onImageLoaded(payload.drawable, payload.view, payload.url);
        	}
        }
    };

	private AsyncImageLoader() {
	}
	
	public static AsyncImageLoader getInstance(){
		return instance;
	}
	
	private void cacheDrawable(String strUrl, Drawable drawable){
		if(drawable == null){
			return;
		}
		// Large images are returned to the caller but not kept in memory; for example, a 1920x1080
		// image is skipped because its width exceeds 1280.
		if (drawable.getIntrinsicWidth() > 1280 || drawable.getIntrinsicHeight() > 1280) {
			return;
		}
		synchronized (hardCache) {
			hardCache.put(strUrl, drawable);
		}
	}

	private Drawable getCachedDrawable(String strUrl){
		// Load image from hard cache
        synchronized (hardCache) {
        	Drawable drawable = hardCache.get(strUrl);
            if (drawable != null) {
    			// Re-inserting moves the entry to the most-recently-used end, so it is evicted
    			// last.
    			hardCache.remove(strUrl);
            	hardCache.put(strUrl, drawable);
                return drawable;
            }
        }

		// Load image from soft cache
		SoftReference<Drawable> bitmapRef=softCache.get(strUrl);
		if (bitmapRef != null) {
			Drawable drawable = bitmapRef.get();
			if (drawable != null) {
				// Bitmap found in soft cache
				return drawable;
			}else {
				// Soft reference has been Garbage Collected
				FileLogger.logWarn(TAG, "mSoftimageCache remove garbage image: " + strUrl);
				// Drops the cleared reference so later lookups do not find it again.
				softCache.remove(strUrl);
			}
		}
		
		return null;
	}
	

	/**
	 * From url to file name
	 */
	private static String toFileName(String strUrl) {
		if(TextUtils.isEmpty(strUrl)){
			return "";
		}
		int lastIndex = strUrl.lastIndexOf("/");
		if (lastIndex != -1) {
			strUrl = strUrl.substring(lastIndex + 1);
		}
		// Replaces each of the characters : / < > \ ? * " with an underscore.
		return strUrl.replaceAll("[:/<>\\\\?*\\\"]", "_");
	}

	/**
	 * Cached files never expire.
	 */
	private boolean isFresh(File file, long now) {
		// Because this always returns true, load never reaches its delete branch, and cached files
		// are kept indefinitely.
		return true;
	}
	
	public Drawable load(String strUrl, View objContainer, ImageCallback callback) {
		return load(strUrl, objContainer, callback, 0);
	}

	/**
	 * @param type 1:scaled, 2:large, 3:thumbnail, otherwise original size
	 */
	private Drawable load(String strUrl, View objContainer, ImageCallback callback, int type) {

		// Lookup order is memory, then the disk file, then a queued download.
		Drawable drawable = getCachedDrawable(strUrl);
		if(drawable != null){
			return drawable;
		}
		
		// The disk stage runs only when a cache dir is set and external storage is mounted.
		if (cacheDir != null
				&& Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
			// Load image from file
			File cacheDirFile = new File(cacheDir);
			String fileName = toFileName(strUrl);
			File file = new File(cacheDirFile, fileName);
			if (file.exists()) {
				Date date = new Date(file.lastModified());
				if (isFresh(file, System.currentTimeMillis())) {
					FileLogger.logWarn(TAG,"saved file:  "+file.getName() +" date: "+date.toLocaleString());
					Drawable drawableFromFile=null;	
					try {
						drawableFromFile = Drawable.createFromPath(file.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						// Running out of memory while decoding returns null without queuing a
						// download, so no callback follows.
						return null;
					}
					if (drawableFromFile != null) {
						cacheDrawable(strUrl, drawableFromFile);
						return drawableFromFile;
					}
				} else {
					FileLogger.logWarn(TAG,"delete file:  "+file.getName() +" date: "+date.toLocaleString());
					file.delete();
				}
			}
		}
		
		//new ImageTask
		synchronized (taskList) {
			ImageTask task = new ImageTask(callback, strUrl, objContainer, type);
			taskList.add(task);
			FileLogger.logWarn(TAG, "mList add: " + strUrl);
			// The worker waits only when it finds the list empty, so a notify is needed only when
			// the list goes from empty to one task.
			if(taskList.size() == 1){
				taskList.notify();
				FileLogger.logWarn(TAG, "mList notify"); 
			}
		}
		// The caller gets the image later through the callback, unless the worker skips the task
		// because the view's tag has changed.
		return null;
	}

	public static Drawable loadThumbnail(String strUrl) {
		// Any image larger than 100 pixels in either dimension is stretched to exactly 100x100.
		return downloadBitmap(strUrl, 100, 100);
	}
	

	/**
	 * Downloads the image at original size and saves it to the cache dir.
	 */
	public static Drawable loadImageFromUrl(String strUrl) {
		Drawable drawable = null;
		ByteArrayOutputStream baos = null;
		BufferedInputStream bis = null;
		HttpURLConnection connection = null;
		try {
			// The connection uses the encoded URL, but saveToFile names the file from the raw URL,
			// matching the lookups in load and getCachedPath.
			String encodedUrl = CommonUtils.encodeFileName(strUrl);
			URL url = new URL(encodedUrl);
			connection = (HttpURLConnection) url.openConnection();
			// Connect timeout is 10 seconds and read timeout is 30 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			int imageFileSize = connection.getContentLength();
			FileLogger.logWarn(TAG, "loadImageFromUrl strUrl:" + strUrl+"\n = "+imageFileSize );
			// Other error statuses make getInputStream throw an IOException; both cases end in the
			// catch below and return null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail! HTTP_NOT_FOUND: " + strUrl);
			}
			bis = new BufferedInputStream(connection.getInputStream(), 16384);
			baos = new ByteArrayOutputStream(16384);
			byte[] buf = new byte[16384];
			int readBytes = -1;
			while ((readBytes = bis.read(buf)) != -1) {
				baos.write(buf, 0, readBytes);
			}
		
			// The raw bytes are saved before decoding, so the cache file holds the original
			// download. Only this variant writes to disk.
			saveToFile(strUrl, baos);
			drawable = Drawable.createFromStream(new ByteArrayInputStream(baos.toByteArray()), "src");
			FileLogger.logWarn(TAG, "loadImageFromUrl getByteCount:" + ((BitmapDrawable) drawable).getBitmap().getByteCount());
		} catch (Exception e) {
			// Any failure leaves drawable null, which makes the worker retry.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return drawable;
	}
	
	public static Drawable loadScaledImageFromUrl(String strUrl) {
		Drawable drawable = null;
		ByteArrayOutputStream baos = null;
		BufferedInputStream bis = null;
		HttpURLConnection connection = null;
		try {
			String encodedUrl = CommonUtils.encodeFileName(strUrl);
			URL url = new URL(encodedUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			int imageFileSize = connection.getContentLength();
			FileLogger.logWarn(TAG, "loadScaledImageFromUrl strUrl:" + strUrl+"\n = "+imageFileSize );
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			bis = new BufferedInputStream(connection.getInputStream(), 16384);
			
			baos = new ByteArrayOutputStream(16384);
			byte[] buf = new byte[16384];
			int readBytes = -1;
			while ((readBytes = bis.read(buf)) != -1) {
				baos.write(buf, 0, readBytes);
			}
			
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = false;
		    // A sample size of 2 halves each dimension: an 800x600 image decodes to 400x300, using
		    // a quarter of the memory.
		    options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options);
			if(bitmap != null){
				drawable = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return drawable;
	}
	

	public static Drawable loadLarge(String strUrl) {
		// The 1280 cap matches the size limit in cacheDrawable, so large images can still be kept
		// in memory.
		return downloadBitmap(strUrl, 1280, 1280);
	}

	/**
	 * Downloads an image and scales it down when it exceeds the given limits.
	 */
	private static Drawable downloadBitmap(String strUrl, int wLimit, int hLimit){
		HttpURLConnection connection = null;
		BitmapDrawable bMap = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			strUrl = CommonUtils.encodeFileName(strUrl);
			URL url = new URL(strUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			bis = new BufferedInputStream(connection.getInputStream(), 16384);
			baos = new ByteArrayOutputStream(16384);
			byte[] buf = new byte[16384];
			int readBytes = -1;
			while ((readBytes = bis.read(buf)) != -1) {
				baos.write(buf, 0, readBytes);
			}
			// A null result from an undecodable stream makes the next line throw; the catch then
			// returns null.
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
			// Only when a limit is exceeded, the image is scaled to exactly the limits without
			// keeping its aspect ratio; for example, 2000x1000 becomes 1280x1280.
			if (bitmap.getWidth() > wLimit || bitmap.getHeight() > hLimit) {
				FileLogger.logWarn(TAG, "!!!!!!!!!!!!!   " + wLimit + " x " + hLimit);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, wLimit, hLimit, true);
				bMap = new BitmapDrawable(scaledBitmap);
				if (!bitmap.isRecycled()) {
					// The full-size original is freed once the scaled copy exists.
					bitmap.recycle();
				}
			} else {
				bMap = new BitmapDrawable(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The closes share one try, so an exception from one skips the ones after it.
			try {
				if (connection != null) {
					connection.disconnect();
				}
				if (bis != null) {
					bis.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bMap;
	}
	
	
	 /** 
     * 清理缓存 
     */  
    public void close(){   
        FileLogger.logWarn(TAG, "AsyncImageLoader close!!!!");
    	// Repeated calls after the first do nothing until init runs again.
    	if(!isRunning()){
    		return;
    	}
    	setRunning(false);
     	synchronized (taskList) {
			if(taskList != null){
				if(!taskList.isEmpty()){
					taskList.clear();
				}
			}
		}
        // Without a cache dir, the method returns here and leaves both memory caches untouched.
        if (cacheDir == null){
            return;
        }
      	//view dir size and file num
  		File cacheFileDir = new File(cacheDir);
  		// The file count and directory size are only logged.
  		int fileNum = 0;
      	long dirSize = 0;
      	if(cacheFileDir.exists()){
      		File[] files = cacheFileDir.listFiles();
      		if(files != null){
          		fileNum = files.length;
      			for(File f : files){
      				if (f.isFile()){
      					dirSize += f.length();
      				}
      			}
      			FileLogger.logWarn(TAG, "dir size:" + dirSize + "  file num:" + files.length);
      		}
      	}
      	
      	synchronized (hardCache) {
      		if(hardCache != null){
      	    	FileLogger.logWarn(TAG, "mHardimageCache size:" + hardCache.size());
      	    	for (Map.Entry<String, Drawable> entry : hardCache.entrySet()) {
      	    		Drawable d = entry.getValue();
      	    		if( d != null){
          	    		BitmapDrawable bd = (BitmapDrawable) d;
      		    		// A recycled bitmap can no longer be drawn, so any View still showing one
      		    		// of these drawables loses its image.
      		    		if (!bd.getBitmap().isRecycled()) {
      		    			bd.getBitmap().recycle();
      					}
      				}
      			}
      			if(!hardCache.isEmpty()){
      				hardCache.clear();
      			}
      			FileLogger.logWarn(TAG, "file num:" + fileNum + "  dirSize size:" + dirSize);
      		}
      	}
      	synchronized (softCache) {
      		if(softCache != null){
      	    	FileLogger.logWarn(TAG, "mSoftimageCache size:" + softCache.size());
      	    	for (Map.Entry<String, SoftReference<Drawable>> soft : softCache.entrySet()) {
      	    		Drawable d = soft.getValue().get();
      	    		if( d != null){
          	    		BitmapDrawable bd = (BitmapDrawable) d;
      		    		if (!bd.getBitmap().isRecycled()) {
      		    			bd.getBitmap().recycle();
      					}
      				}
      			}
      			if(!softCache.isEmpty()){
      				softCache.clear();
      			}
      			FileLogger.logWarn(TAG, "file num:" + fileNum + "  dirSize size:" + dirSize);
      		}
      	}
    }
    

	/**
	 * 将图片数据写入缓存文件
	 */
	private static void saveToFile(String strUrl, ByteArrayOutputStream baos) {
		// Returns silently when there is no cache dir or external storage is not mounted.
		if (TextUtils.isEmpty(cacheDir) || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		String fileName;
		File cacheDirFile = new File(cacheDir);
		if (!cacheDirFile.exists()) {
			cacheDirFile.mkdirs();
		}
		fileName = toFileName(strUrl);
		File file = new File(cacheDirFile, fileName);
		// An existing file is never overwritten, so the first download stored under a name stays.
		if (!file.exists()) {
			FileLogger.logWarn(TAG, "save image to file:" + fileName);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called on the handler's thread with the url the task was queued for.
	 */
	public interface ImageCallback {
		public void onImageLoaded(Drawable drawable, View view, String url);
	}
	
	/**
	 * Path of the cached file for the url, or "" if there is none
	 */
	public static String getCachedPath(String strUrl) {
		String pathName = "";
		// An empty string, rather than null, means there is no cached file.
		if(TextUtils.isEmpty(strUrl) || TextUtils.isEmpty(cacheDir)){
			return pathName;
		}
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return pathName;
		}
		// Load from disk
		File cacheDirFile = new File(cacheDir);
		if (!cacheDirFile.exists()) {
			return pathName;
		}
		String fileName = toFileName(strUrl);
		File file = new File(cacheDirFile, fileName);
		if (file.exists()) {
			pathName = file.getAbsolutePath();
		}
		return pathName;
	}

	private synchronized boolean isRunning() {
		return running;
	}

	private synchronized void setRunning(boolean running) {
		this.running = running;
	}
	
	/** Sets up the caches and starts the download thread */
	public void init(final String _cacheDir){
		// A second init while running is ignored; after close, init builds new caches and starts a
		// new worker.
		if(isRunning()){
			return;
		}
		setRunning(true);
		// With accessOrder set to true, iteration runs from least to most recently used, and
		// removeEldestEntry is checked after each put.
		hardCache = new LinkedHashMap<String, Drawable>(16, (float) 0.75, true) { //access-ordered
            private static final int MAX_ENTRIES = 32;
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
                if (size() > MAX_ENTRIES) {
                	// The 33rd entry pushes the least recently used one into softCache, which is
                	// assigned below but before any put can happen.
                	softCache.put(eldest.getKey(), new SoftReference<Drawable>(eldest.getValue()));
                    return true;
                }
                return false;
            }
        };
		softCache=new ConcurrentHashMap<String,SoftReference<Drawable>>(16);
		cacheDir = _cacheDir;
		taskList = new ArrayList<ImageTask>();
		(new Thread() {
    		public void run() {
    			while (isRunning()) {
    				synchronized (taskList) {
						// Waits only when the queue is empty; load's notify wakes the worker.
						if(taskList.isEmpty()){
							try {
								FileLogger.logWarn(TAG, "mList wait!!");
								taskList.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
    				ImageTask task = null;
    				synchronized (taskList) {
    					// Takes the oldest task first.
    					task = taskList.get(0);
    					taskList.remove(0);
    				}
    				FileLogger.logWarn(TAG, "mList size: " + taskList.size());
    				
    				if(task != null){
    			    	// Callers must set the view's tag to the url before calling load; if the
    			    	// view has since been reused for another url, the download is skipped.
    			    	if (task.url.equals(task.view.getTag())) {
    			    		// Checked again because an earlier task for the same url may already
    			    		// have filled the cache.
    			    		Drawable drawable = hardCache.get(task.url);
    						if (drawable == null) {
    							FileLogger.logWarn(TAG, "mList load start: " + task.url);
    							int imageType = task.type;
    							switch(imageType){
    								case 1:
    									drawable = loadScaledImageFromUrl(task.url);
    									break;
    								case 2:
    									drawable = loadLarge(task.url);
    									break;
    								case 3:
    									drawable = loadThumbnail(task.url);
    									break;
    								default:
    									drawable = loadImageFromUrl(task.url);
    							}
    							
    							//检查重试
    							int retriesLeft = retryCount;
        						while (drawable == null) {
        		        			if(retriesLeft==0){
        		        				break;
        		        			}
        							retriesLeft--;
        		        			FileLogger.logError(TAG, "loadImageFromUrl again:" + retriesLeft +" imageUrl:" + task.url);
        		        			try {
        								Thread.sleep(100);
        							} catch (InterruptedException e) {
        								e.printStackTrace();
        							}
        		        			switch(imageType){
    									case 1:
    										drawable = loadScaledImageFromUrl(task.url);
    										break;
    									case 2:
    										drawable = loadLarge(task.url);
    										break;
    									case 3:
    										drawable = loadThumbnail(task.url);
    										break;
    									default:
    										drawable = loadImageFromUrl(task.url);
        		        			}
        						}
        						// Only successful downloads are cached; cacheDrawable also skips
        						// images over 1280 pixels.
        						if(drawable != null){
        							cacheDrawable(task.url, drawable);
        						}
    						}else {
    							FileLogger.logWarn(TAG, "mList found in hard cache again");
    							// Refreshes the entry's position as most recently used.
    							hardCache.remove(task.url);
    			            	hardCache.put(task.url, drawable);
							}
    						
    						// The result is posted even when it is null, so the callback still
    						// fires after every retry has failed.
    						task.drawable = drawable;
    			        	Message msg = handler.obtainMessage(0, task);
    				        handler.sendMessage(msg);
    			    	}else{
    			    		FileLogger.logWarn(TAG, "mList load skip: " + task.url + "!= url:" + task.view.getTag());
    			    		// A skipped task gets no callback.
    			    		continue;
    			    	}
    				}
    			}
    		}
    	}).start();
	}
}
