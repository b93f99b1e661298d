/*
 * Uploads a batch of files to Alibaba Cloud OSS in parallel and reports one combined result.
 * uploadAll builds a shared static OSSClient, wraps each request map in a Bundle tagged with its
 * position, and submits one UploadOSSTask per item to a lazily created pool. Each task starts an
 * asynchronous put and reports back through OssUploadInvoke. uploadAll's handler stores results by
 * index and calls the batch callback once every slot is filled.
 */
package com.dorritro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * upload helper for aliOss
 */
public class OssUploaderHelper {

  public static  final String KEY_OBJECT_INDEX = "objectIndex";
  public static  final String KEY_OBJECT_KEY = "objectKey";
  public static  final String KEY_FILE_PATH = "filePath";
  public static  final String KEY_RESULT = "result";
  public static  final String KEY_RESULT_MSG = "resultMsg";

  public static final String LOG_TAG = "OssUploaderHelper";
  public static final int THREAD_POOL_SIZE = 9;

  /**
   * Replaced on every uploadAll call; each task keeps the client that was current when its batch
   * made it.
   */
  public static  OSSClient  ossClient;
  /**
   * Created once on first use and kept afterwards, so later batches share the same nine threads.
   */
  public static  ExecutorService executor;
  public interface OssUploadInvoke {
    /**
     * callback by uploadTask
     * @param code status code
     * @param resultData req item
     * @param throwable upload error, or null
     */
    void onComplete(int code, Bundle resultData, Throwable throwable);
  }

  public interface OssUploadAllTaskCompleteInvoke {
    /**
     * 所有上传任务完成
     * @param code 200 or other
     * @param resArray 全部结果
     * @param throwable upload error, or null on success
     */
    void onComplete(int code, List<Bundle> resArray, Throwable throwable);
  }

  public  static String getMimeType(Context context, Uri uri) {
    return  resolveMimeType(context, uri);
  }

  public static OSSClient getOssClient() {
    return  ossClient;
  }

  public static  String queryMimeTypeFromName(ContentResolver contentResolver, final Uri uri) {
    Cursor cursor = null;
    try {
      cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final String DisplayName = cursor.getString(0);
        if (DisplayName != null) {
          // Matching by extension ignores case: a display name of photo.JPEG is lowered to
          // photo.jpeg and maps to image/jpeg, while unknown extensions fall through to null.
          if (DisplayName.toLowerCase().endsWith(".jpg") || DisplayName.toLowerCase().endsWith(".jpeg")) {
            return  "image/jpeg";
          } else if (DisplayName.toLowerCase().endsWith(".png")) {
            return  "image/png";
          } else if (DisplayName.toLowerCase().endsWith(".gif")) {
            return  "image/gif";
          } else if (DisplayName.toLowerCase().endsWith(".webp")) {
            return  "image/webp";
          }
        }
      }
    } catch (Exception e) {
      // Any query failure yields null, and the finally block still closes the cursor.
      e.printStackTrace();
      return  null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return  null;
  }

  public  static  String resolveMimeType(Context context, Uri uri) {
    ContentResolver cr = context.getContentResolver();
    // Lookup order is the resolver's reported type first, then the display-name extension, and
    // finally image/png when both give null or an empty string.
    String mimeType = cr.getType(uri);
    if (mimeType == null || mimeType.isEmpty()) {
      mimeType = queryMimeTypeFromName(cr, uri);
    }
    return  mimeType == null || mimeType.isEmpty() ? "image/png" : mimeType ;
  }

  public static void uploadAll(Context context,
                               String accessKey,
                               String secretKey,
                               String endpoint,
                               String stsToken,
                               String bucketName,
                               List<Object> reqArgs,
                               OssUploadAllTaskCompleteInvoke resultCallback)  {
    // A missing key or secret ends the call here and reports -1.
    if (TextUtils.isEmpty(accessKey)
      || TextUtils.isEmpty(secretKey)) {
      Log.d(LOG_TAG, "ossKey、ossScreat or bucketName cant not be null recheck them!");
      resultCallback.onComplete(-1, null, new Throwable("accessKey or secretKey is empty"));
      return;
    }
    try {
      // An empty STS token selects plain key/secret credentials; otherwise the three values form
      // STS token credentials.
      if (TextUtils.isEmpty(stsToken)) {
        OSSPlainTextAKSKCredentialProvider credentialProvider =
          new OSSPlainTextAKSKCredentialProvider(accessKey, secretKey);
        ossClient = new OSSClient(context, endpoint, credentialProvider, null);
      } else {
        OSSStsTokenCredentialProvider credentialProvider =
          new OSSStsTokenCredentialProvider(accessKey, secretKey, stsToken);
        ossClient = new OSSClient(context, endpoint, credentialProvider, null);
      }

      if (executor == null) {
        executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
      }

      // Holds one slot per request, and a slot stays null until that item's task reports, which is
      // how completion of the whole batch is detected. With an empty list no task is submitted and
      // the batch reports 200 with no results at once.
      final Bundle[] outArray = new Bundle[reqArgs.size()];
      int index = 0;
      for (Object objectItem: reqArgs) {
        // Each element must be a string map. A failed cast lands in the outer catch and reports
        // -1, though items before it have already been submitted.
        HashMap<String, String> item = (HashMap<String, String>) objectItem;
        String objectKey = item.get(KEY_OBJECT_KEY);
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_OBJECT_INDEX, index);
        bundle.putString(KEY_OBJECT_KEY, objectKey);
        bundle.putString(KEY_FILE_PATH, item.get(KEY_FILE_PATH));
        // Every entry starts as "0", so a result entry carries a result value even when its upload
        // fails.
        bundle.putString(KEY_RESULT, "0");
        UploadOSSTask taskItem = new UploadOSSTask(context,
          bucketName,
          bundle,
          new OssUploadInvoke() {
            @Override
            public void onComplete(int code, Bundle res, Throwable throwable) {
              synchronized (outArray) {
                if (res != null) {
                  int idx = res.getInt(KEY_OBJECT_INDEX, 0);
                  //确保任何情况下都有 结果返回
                  if (throwable != null) {
                    res.putString(KEY_RESULT_MSG, throwable.getMessage());
                  }
                  // Storing first and then scanning lets whichever completion fills the last empty
                  // slot trigger the report. For example, if three items finish in the order 2, 0,
                  // 1, the first two scans stop at slot 1 and only the third sees every slot filled.
                  outArray[idx] = res;
                }
                // 具体业务判断
                List<Bundle> resItems = new ArrayList<>();
                boolean allSuc = true;
                String errMsg = null;
                for (Bundle resItem : outArray) {
                  if (resItem != null) {
                    // errMsg keeps the first entry's message that is not empty. A non-empty value
                    // yields -100 with that message; otherwise the batch reports 200.
                    if (TextUtils.isEmpty(errMsg)) {
                      errMsg = resItem.getString(KEY_RESULT_MSG);
                    }
                    resItems.add(resItem);
                  } else {
                    allSuc = false;
                    break;
                  }
                }
                if (allSuc) {
                  if (!TextUtils.isEmpty(errMsg)) {
                    resultCallback.onComplete(-100, resItems,  new Throwable(errMsg));
                  } else  {
                    resultCallback.onComplete(200, resItems,  null);
                  }
                }
              }
            }
          });
        // The pool only runs run(), which starts the asynchronous put and returns without waiting
        // for the transfer to finish.
        executor.submit(taskItem);
        index ++;
      }
      if (reqArgs.isEmpty()) {
        resultCallback.onComplete(200, new ArrayList<>(), null);
      }
    } catch (Throwable e){
      e.printStackTrace();
      if (resultCallback != null) {
        resultCallback.onComplete(-1, null, e);
      }
    }
  }


  public static class UploadOSSTask implements Runnable {

    public String bucketName;
    public Bundle bundle;
    public OssUploadInvoke callback;
    public Context context;
    public OSSClient client = ossClient;


    public UploadOSSTask(Context context, String bucketName, Bundle bundle,  OssUploadInvoke callback) {
      this.bucketName = bucketName;
      this.bundle = bundle;
      this.context = context;
      this.callback = callback;
    }

    @Override
    public void run() {
      // 构造上传请求
      String objectKey = bundle.getString(KEY_OBJECT_KEY);
      String filePath = bundle.getString(KEY_FILE_PATH);
      PutObjectRequest put = null;
      if (filePath.startsWith("content://")) {
        Uri uri = Uri.parse(filePath);
        String mimeType = resolveMimeType(context, uri);
        ObjectMetadata meta = new ObjectMetadata();
        meta.setContentType(mimeType);
        put = new PutObjectRequest(bucketName, objectKey, uri, meta);
      } else {
        put = new PutObjectRequest(bucketName, objectKey, filePath, null);
      }
      // 设置上传过程中需要提供的信息 例如CRC64校验。
      put.setCRC64(OSSRequest.CRC64Config.YES);
      // 异步上传到OSS
      client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
        @Override
        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
          // Failure marks the entry "0", and each non-null exception is reported on its own. The
          // code argument 0 is not read by uploadAll's handler.
          bundle.putString(KEY_RESULT, "0");
          if (clientException != null) {
            clientException.printStackTrace();
            if (callback != null) {
              callback.onComplete(0, bundle, clientException);
            }
          }
          if (serviceException != null) {
            serviceException.printStackTrace();
            if (callback != null) {
              callback.onComplete(0, bundle, serviceException);
            }
          }
        }
        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
          // The entry is marked "1" only when the client's CRC64 equals the server's. Either way no
          // message is set, so the entry counts as a success for the batch.
          if (result.getClientCRC().equals(result.getServerCRC())) {
            bundle.putString(KEY_RESULT, "1");
          } else {
            bundle.putString(KEY_RESULT, "0");
          }
          if (callback != null) {
            callback.onComplete(0, bundle, null);
          }
        }
      });
    }
  }
}
