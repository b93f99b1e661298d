/*
 * Wraps the Fresco image pipeline to find cached files, measure images and prefetch them to disk,
 * and reports each outcome through an ImageLoaderInvoke callback. One instance, from getInstance,
 * keeps the application context. Each prefetch gets a sequential id, and its data source is kept
 * in a SparseArray guarded by lock, so closeSource or closeAll can cancel it. The source is
 * removed again when it finishes or fails. After a prefetch finishes, a background thread polls
 * the main disk cache for the file and then resolves on the UI thread.
 */
package com.evsavel.imagepreview.glide;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.views.imagehelper.ImageSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageLoader {

    /**
     * Guards every access to dataSources in storeSource, removeSource and closeAll.
     */
    public final Object lock = new Object();
    public Context context;
    public static ImageLoader instance = null;
    /**
     * Maps prefetch request ids to their pending disk-cache sources. Only prefetch adds entries,
     * so getImageSize requests are never tracked here.
     */
    public final SparseArray<DataSource<Void>> dataSources = new SparseArray<>();
    public int sequence = 0;
    public final Object callerContext;

    public ImageLoader(Context context) {
        // Passed as the caller context to the pipeline and the cache-key factory for every request
        // this instance makes.
        this.callerContext = this;
        this.context = context;
    }

    static public void initialize(Context context) { }

    /**
     * Checks the main disk cache first and then, unless excluded, the small-image cache, so a
     * small-cache hit replaces a main-cache hit. Returns null when the key is null, when neither
     * cache has it, or when any lookup or cast throws.
     */
    public static File getCachedFile(CacheKey cacheKey, boolean excludeFromSmallCache){
        File cacheFile = null;
        if (null != cacheKey) {
            try {
                if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                    FileBinaryResource resource = (FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                    cacheFile = resource.getFile();
                }
                if (!excludeFromSmallCache) {
                    if (ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey)) {
                        FileBinaryResource resource = (FileBinaryResource) ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(cacheKey);
                        cacheFile = resource.getFile();
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        return cacheFile;
    }

    public static File getCachedFileForUri(Object callerContext, String uri){
        File cacheFile = null;
        try{
            CacheKey cacheKey = createCacheKey(callerContext, uri);
            // Passing true searches only the main disk cache, so files held only in the
            // small-image cache come back as null.
            cacheFile = getCachedFile(cacheKey, true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return cacheFile;
    }

    /**
     * Builds a plain request from the parsed URI and asks Fresco's default factory for its encoded
     * cache key.
     */
    public static CacheKey createCacheKey(Object callerContext, String uri){
        DefaultCacheKeyFactory cacheKeyFactory = DefaultCacheKeyFactory.getInstance();
        ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(uri));
        return cacheKeyFactory.getEncodedCacheKey(imageRequest,callerContext);
    }

    /**
     * Creates the instance on the first call with a non-null context and keeps that context's
     * application context. Later contexts are ignored. Null is returned while no instance exists.
     */
    static public ImageLoader getInstance(Context context) {
        synchronized (ImageLoader.class) {
            if (instance == null && context != null) {
                instance = new ImageLoader(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * The id is cut to int, so 3.7 closes request 3. Unknown or finished ids are ignored.
     */
    public void closeSource(double requestId){
        DataSource dataSource = removeSource((int)requestId);
        if(null != dataSource){
            dataSource.close();
        }
    }

    /**
     * Decodes the image and resolves with a map holding "width" and "height". The data source is
     * never stored, so closeAll does not cancel it.
     */
    public void getImageSize(String url,final ImageLoaderInvoke callback){
        if (null == url || url.isEmpty()) {
            callback.reject(new Throwable("Cannot get the size of an image for an empty URI"));
            return;
        }
        ImageSource imageSource = new ImageSource(this.context, url);
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(imageSource.getUri());
        ImageRequest imageRequest = builder.build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest,callerContext);
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            public void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Skips intermediate results so the callback fires once, with the final image.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<CloseableImage> ref = dataSource.getResult();
                if(null == ref){
                    callback.reject(new Throwable("get result ref failed"));
                    return;
                }
                try{
                    CloseableImage closeableImage = ref.get();
                    Map<String, Object> sizeData = new HashMap<>();
                    sizeData.put("width", closeableImage.getWidth());
                    sizeData.put("height", closeableImage.getHeight());
                    if(null != callback){
                        callback.resolve(sizeData);
                    }
                }catch (Exception e){
                    if(null != callback){
                        callback.reject(e);
                    }
                }finally {
                    // close the image reference
                    CloseableReference.closeSafely(ref);
                }
            }
            @Override
            public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if(null != callback){
                    callback.reject(dataSource.getFailureCause());
                }
            }

        }, CallerThreadExecutor.getInstance());
    }

    public final int nextRequestId() {
        // Post-increment returns the current value, so ids run 0, 1, 2. Prefetch takes an id
        // before checking the URI, so an empty URI still uses one up.
        return sequence++;
    }

    public void closeAll(){
        synchronized (lock) {
            // Reads the size once before the loop. The clear afterwards removes every entry,
            // including null ones.
            for (int itr = 0, size = dataSources.size(); itr < size; itr++) {
                DataSource<Void> dataSource = dataSources.valueAt(itr);
                if (null!=dataSource) {
                    dataSource.close();
                }
            }
            dataSources.clear();
        }
    }
    public void prefetch(final String uri, final ImageLoaderInvoke callback) {
        final int requestId = nextRequestId();
        if (null == uri || uri.isEmpty()) {
            callback.reject(new Throwable("Cannot prefetch an image for an empty URI"));
            return;
        }
        final ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        ImageRequest imageRequest = builder.build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Fetches into the disk cache at high priority without decoding.
        DataSource<Void> dataSource = imagePipeline.prefetchToDiskCache(imageRequest,callerContext, Priority.HIGH);
        // Stored before subscribing so closeSource or closeAll can cancel the request while it
        // runs.
        storeSource(requestId, dataSource);

        dataSource.subscribe(new BaseDataSubscriber<Void>() {
            @Override
            public void onNewResultImpl(DataSource<Void> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                try {
                    // Removed first so a finished request can no longer be reached through
                    // closeSource. The finally block closes the source even if starting the thread
                    // throws.
                    removeSource(requestId);
                    waitForFile(dataSource);
                }finally {
                    dataSource.close();
                }
            }

            // Polls the disk cache until the prefetched file is readable or about 3 seconds pass
            public final void waitForFile(final DataSource<Void> dataSource){
                new Thread(){
                    @Override
                    public void run() {
                        // Counts elapsed time in 100 ms steps. The cache is checked at 0, 100, up
                        // to 3100, and the loop stops after the 3100 check because only then is
                        // the count above 3000. That gives at most 32 checks.
                        int expireTime = 0;
                        while (true) {
                            File cacheFile = getCachedFileForUri(callerContext, uri);
                            boolean bReadyRead = cacheFile != null && cacheFile.exists() && cacheFile.canRead();
                            if (bReadyRead || expireTime > 3000) {
                                break;
                            }
                            try {
                                sleep(100);
                            }catch (Throwable e){
                                e.printStackTrace();
                            }

                            expireTime += 100;
                        }
                        // Resolves with null whether or not the file became readable, so a timeout
                        // looks like success. The UI-thread executor delivers the call.
                        if (null != callback) {
                            UiThreadImmediateExecutorService.getInstance().execute( new Runnable() {
                                public void run() {
                                    callback.resolve(null);
                                }
                            });

                        }
                    }
                }.start();
            }

            @Override
            public void onFailureImpl(DataSource<Void> dataSource) {
                try{
                    // Drops the tracked source and rejects with the pipeline's failure cause. The
                    // finally block closes the source even if the callback throws.
                    removeSource(requestId);
                    if(null != callback){
                        callback.reject(dataSource.getFailureCause());
                    }
                }finally {
                    dataSource.close();
                }
            }
        }, CallerThreadExecutor.getInstance());

    }

    public final void storeSource(int requestId, DataSource<Void> dataSource) {
        synchronized (lock) {
            // Replaces any source already stored under the same id.
            dataSources.put(requestId, dataSource);
        }
    }

    @Nullable
    public final DataSource<Void> removeSource(int requestId) {
        synchronized (lock) {
            DataSource<Void> dataSource = dataSources.get(requestId);
            dataSources.remove(requestId);
            return dataSource;
        }
    }

}
