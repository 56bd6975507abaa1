/*
 * Loads bitmaps by name for listeners from a ten-entry LRU memory cache, a local cache file, or a
 * download. requestImage answers from memory or asks the ContentDelegate whether a cache file
 * exists, then queues a Load or Fetch task. processNextTask starts queued tasks while fewer than
 * five run, keying each in activeTasks by a URI string that the download and loader callbacks
 * rebuild to find it. A finished Fetch queues a Load of its file, and a finished Load fills the
 * memory cache and notifies listeners. Failures are retried as Fetch tasks after a delay, and the
 * cache is cleared after thirty seconds without a request or load.
 */
package com.dalmevik.framework.android.http.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalmevik.framework.android.http.download.HttpDownloadListener;
import com.dalmevik.framework.android.http.download.HttpDownloadTask;
import com.dalmevik.framework.android.ui.image.FileImageLoader;
import com.dalmevik.framework.android.ui.image.ImageLoaderDelegate;
import com.dalmevik.framework.android.util.FileUtility;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpImageManager implements ImageLoaderDelegate, HttpDownloadListener
{
    /**
     * Fetch downloads the source URI into the cache file; Load decodes the cache file into a
     * bitmap.
     */
    private static enum  TaskType {Fetch, Load};
    
    /**
     * One piece of queued or running work. Equality and hash use only type and name, so a second
     * request for the same name and type is dropped while the first is pending, whatever its
     * sourceView.
     */
    private static class TaskInfo
    {
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TaskInfo other = (TaskInfo) obj;
            if (name == null)
            {
                if (other.name != null)
                    return false;
            }
            else if (!name.equals(other.name))
                return false;
            if (type != other.type)
                return false;
            return true;
        }
        @Override
        public String toString()
        {
            return "TaskInfo [type=" + type + ", name=" + name + "]";
        }

        protected TaskType type;
        protected String name;
        /**
         * Passed to getSourceUri and carried into the follow-up Load and retry tasks; it takes no
         * part in equality.
         */
        protected String sourceView;
        
        public TaskInfo(TaskType type, String name, String sourceView)
        {
            super();
            this.type = type;
            this.name = name;
            this.sourceView = sourceView;
        }
    }
    
    /**
     * Callbacks go to every registered listener in HashSet iteration order, which is not fixed.
     */
    public static interface EventListener
    {
        /**
         * Fired synchronously from requestImage on a memory hit, otherwise after a Load finishes.
         */
        public void onImageReady(HttpImageManager httpImageManager, String name, Bitmap bitmap);
        
        /**
         * onDownloadStarted reports a fixed 0 of 100, and completion reports bytesRead of
         * bytesRead.
         */
        public void onImageProgress(HttpImageManager httpImageManager, String name, long bytesRead, long totalBytes);

        /**
         * retryCount runs from 1 up to maxRetries, which is always MAX_RETRIES.
         */
        public void onImageRetry(HttpImageManager httpImageManager, String name, int retryCount, int maxRetries);

        /**
         * Sent once retries run out, or at once for a cancelled download or load, since those are
         * not retried.
         */
        public void onImageError(HttpImageManager httpImageManager, String name, Throwable error);
    }
    
    public static interface ContentDelegate
    {
        public Uri getSourceUri(HttpImageManager manager, String name, String sourceView);
        
        /**
         * Serves as the download destination for Fetch and as the file decoded by Load, so it must
         * return the same file for a name each time.
         */
        public File getCacheFile(HttpImageManager manager, String name);
        
        /**
         * Chooses between Load and Fetch in requestImage; a Load that then fails is retried as a
         * Fetch.
         */
        public boolean cacheAvailable(HttpImageManager manager, String name);
    }

    private static final String                             TAG                  = "HttpImageManager";

    /**
     * Most bitmaps kept in memory; adding an eleventh evicts the least recently used.
     */
    private static final int                                HARD_CACHE_CAPACITY  = 10;
    /**
     * Milliseconds without a request or finished load before the memory cache is cleared.
     */
    private static final int                                DELAY_BEFORE_PURGE   = 30 * 1000;
    /**
     * The queue drops its tail once its size exceeds this, so it holds at most 141 tasks after an
     * add.
     */
    private static final int                                MAX_TASK_QUEUE_SIZE  = 28 * 5;
    /**
     * Limit on downloads and file loads running together, counted by activeTasks.
     */
    private static final int                                MAX_ACTIVE_TASKS     = 5;
    private static final int                                MAX_RETRIES          = 5;
    private static final long                               DELAY_BEFORE_RETRY   = 5 * 1000;

    /**
     * Access-ordered, so a hit in requestImage counts as a use and keeps that entry from eviction.
     */
    private LinkedHashMap<String, Bitmap>                   memoryCache;
    
    /**
     * Failure count per name. Only destroy clears it, so counts add up across separate requests
     * for the same name.
     */
    private HashMap<String, Integer>                        retries;
    /**
     * Tasks that are queued or running, used to reject duplicates. A task leaves when it ends, is
     * trimmed from the queue, or has no source URI.
     */
    private HashSet<TaskInfo>                               allTasks;
    /**
     * Pending tasks. Requests go to the front, so the newest request runs first; retries go to the
     * back.
     */
    private LinkedList<TaskInfo>                            taskQueue;
    /**
     * Running tasks keyed by the source URI string for a Fetch or the cache file's URI string for
     * a Load.
     */
    private ConcurrentHashMap<String, TaskInfo>             activeTasks;
    
    private HashSet<EventListener>                          listeners            = new HashSet<EventListener>();
    private ContentDelegate                                 delegate;

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * manager. Purges and delayed retries run there.
     */
    private final Handler                                   handler              = new Handler();
    /**
     * Fires only after DELAY_BEFORE_PURGE passes without resetPurgeTimer reposting it.
     */
    private final Runnable                                  purger               = new Runnable()
                                                                                 {
                                                                                     public void run()
                                                                                     {
                                                                                         clearMemoryCache();
                                                                                     }
                                                                                 };

    /**
     * Set by destroy; after that every download and loader callback does nothing.
     */
    private boolean                                         destroyed;

    /**
     * delegate may be null, in which case requestImage only answers from memory.
     */
    public HttpImageManager(ContentDelegate delegate)
    {
        this.delegate = delegate;
        // The first argument is only the initial capacity; HARD_CACHE_CAPACITY is the real limit,
        // and true selects access order for LRU eviction.
        memoryCache = new LinkedHashMap<String, Bitmap>(MAX_ACTIVE_TASKS, 0.75f, true)
        {
            int purgeCount = 0;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest)
            {
                // Checked after each put; returning true removes the least recently used entry.
                if (size() > HARD_CACHE_CAPACITY)
                {
                    // Calls System.gc on every eleventh eviction. Evictions one to ten raise
                    // purgeCount to 10; the eleventh makes it 11, which exceeds 10, so it resets
                    // to 0 and collects.
                    if (++purgeCount > HARD_CACHE_CAPACITY)
                    {
                        purgeCount = 0;
                        System.gc();
                        Log.d(TAG, "Item evicted from cache w/ GC");
                    }
                    return true;
                }
                return false;
            }
        };
        retries = new HashMap<String, Integer>();
        allTasks = new HashSet<HttpImageManager.TaskInfo>();
        taskQueue = new LinkedList<TaskInfo>();
        activeTasks = new ConcurrentHashMap<String, TaskInfo>();
    }
    
    public void addEventListener(EventListener listener)
    {
        listeners.add(listener);
    }

    public boolean removeEventListener(EventListener listener)
    {
        return listeners.remove(listener);
    }

    public void clearEventListeners()
    {
        listeners.clear();
    }

    /**
     * Answers at once from memory, otherwise queues a task at the front. With no delegate a miss
     * produces no event.
     */
    public void requestImage(String name, String sourceView)
    {
        Log.d(TAG, String.format("requestImage: name=%s", name));
        // Each request pushes back the purge, so the cache lives while requests keep coming.
        resetPurgeTimer();
        Bitmap result = memoryCache.get(name);
        if (result != null)
        {
            fireOnImageReady(name, result);
        }
        else
        {
            if(delegate != null)
            {
                if(delegate.cacheAvailable(this, name))
                {
                    scheduleTask(TaskType.Load, name, true, sourceView);
                }
                else
                {
                    scheduleTask(TaskType.Fetch, name, true, sourceView);
                }
            }
        }
    }

    /**
     * Recycles the bitmap and returns true only when the memory cache does not hold it, because a
     * cached bitmap can still be handed to later requests.
     */
    public boolean release(Bitmap bitmap)
    {
        boolean result = false;
        if (!memoryCache.containsValue(bitmap))
        {
            bitmap.recycle();
            result = true;
        }
        return result;
    }

    /**
     * Sets destroyed so callbacks from running tasks are ignored. Handler posts are not removed,
     * so a delayed retry can still reach scheduleTask, but no work starts without the delegate.
     */
    public void destroy()
    {
        clearMemoryCache();
        listeners.clear();
        retries.clear();
        allTasks.clear();
        taskQueue.clear();
        delegate = null;
        destroyed = true;
    }

    /**
     * Adds the task unless an equal one is queued or running, then tries to start one task.
     */
    private void scheduleTask(TaskType taskType, final String name, boolean priority, final String sourceView)
    {
        TaskInfo task = new TaskInfo(taskType, name, sourceView);
        if (allTasks.contains(task))
        {
            Log.d(TAG, String.format("scheduleTask: %s is already scheduled", task));
        }
        else
        {
            // Over 140 entries the tail goes, which is the oldest front-added task or the latest
            // retry. At 141 entries the tail is removed, leaving 140, and the new task makes 141
            // again.
            if (taskQueue.size() > MAX_TASK_QUEUE_SIZE)
            {
                Log.d(TAG, String.format("scheduleTask: task queue is full, removing last task: %s", task));
                TaskInfo expiredTask = taskQueue.removeLast();
                allTasks.remove(expiredTask);
            }

            allTasks.add(task);
            if(priority)
            {
                taskQueue.addFirst(task);
                Log.d(TAG, String.format("scheduleTask: %s scheduled with priority", task));
            }
            else
            {
                taskQueue.addLast(task);
                Log.d(TAG, String.format("scheduleTask: %s scheduled", task));
            }

            // Starts at most one task per call. Each ending task calls processNextTask again, so
            // slots fill as requests and completions arrive.
            processNextTask();
        }
    }
    
    /**
     * When fewer than five tasks run, takes the queue head and starts a download or a file load
     * for it.
     */
    private void processNextTask()
    {
        if (activeTasks.size() >= MAX_ACTIVE_TASKS)
        {
            Log.d(TAG, String.format("processNextTask: no-op - maxActiveTasks reached: %d/%d", activeTasks.size(),
                    MAX_ACTIVE_TASKS));
        }
        else
        {
            TaskInfo task = taskQueue.poll();
            if (task == null)
            {
                Log.d(TAG, String.format("processNextTask: no-op - no tasks in queue"));
            }
            else
            {
                if(delegate == null)
                {
                    Log.d(TAG, String.format("processNextTask: no-op - delegate was finalized"));
                }
                else
                {
                    if (task.type == TaskType.Fetch)
                    {
                        Uri source = delegate.getSourceUri(HttpImageManager.this, task.name, task.sourceView);
                        // A null URI means the name cannot be fetched. The task is forgotten
                        // without any listener event, and the next queued task is tried in its
                        // place.
                        if(source != null)
                        {
                            // The cache file is the delegate's file for the whole name, as in
                            // cacheAvailable, so names that share a last segment keep apart.
                            File file = delegate.getCacheFile(HttpImageManager.this, task.name);
                            HttpDownloadTask downloadTask = new HttpDownloadTask(source, file);
                            downloadTask.addListener(this);
                            // Keyed by source.toString() because the download callbacks receive
                            // only the Uri and look the task up by that string.
                            activeTasks.put(source.toString(), task);
                            downloadTask.execute();
                            Log.d(TAG, String.format("processNextTask: %s, uri=%s, file=%s", task, source.toString(), file.getAbsolutePath()));
                        }
                        else
                        {
                            allTasks.remove(task);
                            processNextTask();
                        }
                    }
                    else if(task.type == TaskType.Load)
                    {
                        File file = delegate.getCacheFile(HttpImageManager.this, task.name);
                        FileImageLoader imageLoader = new FileImageLoader();
                        imageLoader.setDelegate(this);
                        // Loader callbacks rebuild this key from getLocator, so getLocator must
                        // give back this same file.
                        activeTasks.put(FileUtility.getUri(file).toString(), task);
                        imageLoader.execute(file);
                        Log.d(TAG, String.format("processNextTask: %s, file=%s", task, file.getAbsolutePath()));
                    }
                    else
                    {
                        Log.d(TAG, String.format("processNextTask: no-op - unrecognized task %s", task));
                    }
                }
            }
        }
    }

    /**
     * While the name's count is under MAX_RETRIES, a Fetch is scheduled after DELAY_BEFORE_RETRY;
     * otherwise the error is reported. The count goes from none to 1 on the first failure, and on
     * the sixth failure it is already 5, so onImageError fires. A failed Load is retried as a
     * Fetch as well, so the file is downloaded again.
     */
    private void handleError(final String name, Throwable error, final String sourceView)
    {
        Integer retry = retries.get(name);
        if (retry == null)
        {
            retry = 0;
        }
        if (retry < MAX_RETRIES)
        {
            retry++;
            Log.d(TAG, String.format("handleError-retry:  name=%s, error=%s, retry=%d", name, error.toString(), retry));
            retries.put(name, retry);
            // Queued at the back behind new requests. If an equal task is pending by then,
            // scheduleTask drops the retry.
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    scheduleTask(TaskType.Fetch, name, false, sourceView);
                }
            }, DELAY_BEFORE_RETRY);
            fireOnImageRetry(name, retry);
        }
        else
        {
            Log.d(TAG, String.format("handleError-error:  name=%s, error=%s, retry=%d", name, error.toString(), retry));
            fireOnImageError(name, error);
        }
    }

    /**
     * Drops only the manager's references; bitmaps are not recycled here, so listeners holding one
     * can keep using it.
     */
    private void clearMemoryCache()
    {
        Log.d(TAG, String.format("clearMemoryCache: count=%d", memoryCache.size()));
        memoryCache.clear();
        System.gc();
    }
    
    /**
     * Removing the pending purger first keeps one post at most, firing thirty seconds after the
     * last reset.
     */
    private void resetPurgeTimer()
    {
        handler.removeCallbacks(purger);
        handler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * The task is found by the same URI string that processNextTask stored.
     */
    @Override
    public void onDownloadStarted(Uri source, File destination)
    {
        if (!destroyed)
        {
            String key = source.toString();
            TaskInfo task = activeTasks.get(key);
            fireOnImageProgress(task.name, 0, 100);
        }
    }

    @Override
    public void onDownloadProgress(Uri source, File destination, long bytesRead, long totalBytes)
    {
        if (!destroyed)
        {
            String key = source.toString();
            TaskInfo task = activeTasks.get(key);
            fireOnImageProgress(task.name, bytesRead, totalBytes);
        }
    }

    /**
     * Frees the slot and forgets the Fetch before queuing the Load, so the Load counts as a new
     * task and can take the freed slot through scheduleTask's call to processNextTask.
     */
    @Override
    public void onDownloadComplete(Uri source, File destination, long bytesRead)
    {
        if (!destroyed)
        {
            String key = source.toString();
            TaskInfo task = activeTasks.get(key);
            activeTasks.remove(key);
            allTasks.remove(task);
            fireOnImageProgress(task.name, bytesRead, bytesRead);
            scheduleTask(TaskType.Load, task.name, true, task.sourceView);
        }
    }

    /**
     * Cancellation is not retried: the slot is freed, the next task starts, and listeners then get
     * an error.
     */
    @Override
    public void onDownloadCancelled(Uri source, File destination, long bytesRead)
    {
        if (!destroyed)
        {
            String key = source.toString();
            TaskInfo task = activeTasks.get(key);
            activeTasks.remove(key);
            allTasks.remove(task);
            processNextTask();
            fireOnImageError(task.name, new Exception("HttpDownloadTask cancelled"));
        }
    }

    /**
     * Removes the task like a cancellation, but passes the failure to handleError, which may
     * schedule a retry.
     */
    @Override
    public void onDownloadError(Uri source, File destination, long bytesRead, Throwable exception)
    {
        if (!destroyed)
        {
            String key = source.toString();
            TaskInfo task = activeTasks.get(key);
            activeTasks.remove(key);
            allTasks.remove(task);
            processNextTask();
            handleError(task.name, exception, task.sourceView);
        }
    }
    
    @Override
    public void loaderStarted(Object loader)
    {

    }
    
    /**
     * Does nothing; results are handled in the overload that also receives the source Uri.
     */
    @Override
    public void loaderImageReady(Object loader, Bitmap image, boolean fromCache)
    {
    }
    
    /**
     * Rebuilds the activeTasks key from the loader's file as the Load branch made it, then frees
     * the slot and passes the error to handleError.
     */
    @Override
    public void loaderError(Object loader, Throwable error)
    {
        if (!destroyed)
        {
            FileImageLoader localLoader = (FileImageLoader) loader;
            String key = FileUtility.getUri(localLoader.getLocator()).toString();
            TaskInfo task = activeTasks.get(key);
            activeTasks.remove(key);
            allTasks.remove(task);
            processNextTask();
            handleError(task.name, error, task.sourceView);
        }
    }

    @Override
    public void loaderCancelled(Object loader)
    {
        if (!destroyed)
        {
            FileImageLoader localLoader = (FileImageLoader) loader;
            String key = FileUtility.getUri(localLoader.getLocator()).toString();
            TaskInfo task = activeTasks.get(key);
            activeTasks.remove(key);
            allTasks.remove(task);
            processNextTask();
            fireOnImageError(task.name, new Exception("ImageLoader cancelled"));
        }
    }

    /**
     * Stores the bitmap under the task's name, which may evict the least recently used entry. The
     * slot is freed and the next task started before listeners are notified.
     */
    @Override
    public void loaderImageReady(Object loader, Uri source, Bitmap image, boolean fromCache)
    {
        if (!destroyed)
        {
            FileImageLoader localLoader = (FileImageLoader) loader;
            String key = FileUtility.getUri(localLoader.getLocator()).toString();
            TaskInfo task = activeTasks.get(key);
            // A finished load counts as activity and delays the purge.
            resetPurgeTimer();
            memoryCache.put(task.name, image);
            activeTasks.remove(key);
            allTasks.remove(task);
            processNextTask();
            fireOnImageReady(task.name, image);
        }
    }
    
    /**
     * Calls listeners synchronously, so on a memory hit they hear back before requestImage
     * returns.
     */
    private void fireOnImageReady(String name, Bitmap result)
    {
        Log.d(TAG, String.format("fireOnImageReady: name=%s", name));
        for (EventListener listener: listeners)
        {
            listener.onImageReady(this, name, result);
        }
    }
    
    private void fireOnImageProgress(String name, long bytesRead, long totalBytes)
    {
        for (EventListener listener: listeners)
        {
            listener.onImageProgress(this, name, bytesRead, totalBytes);
        }
    }
    
    /**
     * maxRetries is always MAX_RETRIES, so a listener can show a count such as 2 of 5.
     */
    private void fireOnImageRetry(String name, int retry)
    {
        Log.d(TAG, String.format("fireOnImageRetry: name=%s, retry=%d", name, retry));
        for (EventListener listener: listeners)
        {
            listener.onImageRetry(this, name, retry, MAX_RETRIES);
        }
    }

    private void fireOnImageError(String name, Throwable e)
    {
        Log.d(TAG, String.format("fireOnImageError: name=%s, error=%s", name, e.toString()));
        for (EventListener listener: listeners)
        {
            listener.onImageError(this, name, e);
        }
    }
    
}
