/*
 * Downloads one file with AsyncHttpClient into a folder under external storage and reports
 * progress, success or failure to a WebClient. getFileRequest prefixes the URL with BASE_URL,
 * while getDirectFileRequest uses it as given; otherwise the two are the same. Each creates the
 * folder and starts an asynchronous GET whose handler receives the downloaded file. On success the
 * file is moved to the folder plus file name, but only if the canonical target path stays inside
 * the folder; otherwise the file is deleted and failure is reported. Progress is sent as a whole
 * percentage, or -1 when the total size is unknown.
 */
package com.cydedex.services;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SkyElectricRestClient<T> {
    private AsyncHttpClient mClient;
    private Context mContext;
    private File mFile;
    private WebClient mWebClient;
    private Class<T> mGenericT;

    public SkyElectricRestClient(Context context,
                                 WebClient fileWebClient) {
        if (this.mContext == null) {
            this.mContext = new WeakReference<>(context).get();
        }
        this.mWebClient = fileWebClient;
        // default SSL handling, certificates and host names are verified
        this.mClient = new AsyncHttpClient(false, 80, 443);
    }

    public void getFileRequest(String url,
                               final String folderName,
                               final String fileName) {
        // The url is appended with no separator, so it must be a relative path with no leading
        // slash, since BASE_URL already ends with one.
        final String fullUrl = AppElements.BASE_URL + url;
        // The folder is the external storage root plus folderName, for example root +
        // /IslamicBooks/.
        this.mFile = new File(Environment.getExternalStorageDirectory().getPath() + folderName);

        this.mFile.setWritable(true);
        //noinspection ResultOfMethodCallIgnored
        this.mFile.mkdir();
        this.mFile = new File(Environment.getExternalStorageDirectory().getPath() + folderName);
        mClient = new AsyncHttpClient(false, 80, 443);
        // With URL encoding off, the URL is sent exactly as given, so the caller must already have
        // escaped characters such as spaces.
        mClient.setURLEncodingEnabled(false);
        mClient.get(this.mContext, fullUrl,
                new FileAsyncHttpResponseHandler(this.mFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        mWebClient.onFailure("", mGenericT);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        File folder = new File(Environment.getExternalStorageDirectory().getPath() + folderName);
                        // The target is root + folderName + fileName; for example, book.pdf gives
                        // root/IslamicBooks/book.pdf, while a name containing ../ could resolve
                        // outside the folder.
                        File target = new File(Environment.getExternalStorageDirectory(), folderName + fileName);
                        // Rejects targets that escape the folder: the downloaded file is deleted
                        // and the failure callback runs instead of the rename.
                        if (!isInsideFolder(folder, target)) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                            mWebClient.onFailure("", mGenericT);
                            return;
                        }
                        file.renameTo(target);

                        mWebClient.onSuccess("Success");
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);

                        // For example, 512 of 2048 bytes gives 25, and 999 of 1000 gives 99
                        // because the cast truncates; a total of 0 or less gives -1.
                        int percentage = (int) ((totalSize > 0)
                                ? 1.0 * bytesWritten / totalSize * 100 : -1);
                        mWebClient.onProgressUpdate(percentage);
                    }
                });
    }

    private static boolean isInsideFolder(File folder, File target) {
        try {
            // Canonical paths resolve .. and symlinks. The trailing separator stops a sibling such
            // as /x/IslamicBooks2/a from matching /x/IslamicBooks, and also rejects the folder
            // itself as a target.
            String base = folder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }

    /**
     * Same flow as getFileRequest but with an absolute url and no BASE_URL prefix; DownloadService
     * uses this one.
     */
    public void getDirectFileRequest(String url,
                                     final String folderName,
                                     final String fileName) {
        this.mFile = new File(Environment.getExternalStorageDirectory().getPath() + folderName);

        this.mFile.setWritable(true);
        //noinspection ResultOfMethodCallIgnored
        this.mFile.mkdir();
        this.mFile = new File(Environment.getExternalStorageDirectory().getPath() + folderName);
        mClient = new AsyncHttpClient(false, 80, 443);
        mClient.setURLEncodingEnabled(false);
        mClient.get(this.mContext, url,
                new FileAsyncHttpResponseHandler(this.mFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        mWebClient.onFailure("", mGenericT);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        File folder = new File(Environment.getExternalStorageDirectory().getPath() + folderName);
                        File target = new File(Environment.getExternalStorageDirectory(), folderName + fileName);
                        if (!isInsideFolder(folder, target)) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                            mWebClient.onFailure("", mGenericT);
                            return;
                        }
                        file.renameTo(target);

                        mWebClient.onSuccess("Success");
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        super.onProgress(bytesWritten, totalSize);

                        int percentage = (int) ((totalSize > 0)
                                ? 1.0 * bytesWritten / totalSize * 100 : -1);
                        mWebClient.onProgressUpdate(percentage);
                    }
                });
    }
}
