/*
 * Parses the url, builds a Retrofit client rooted at the url's host and requests the image through
 * ApiService on the IO scheduler. The response body is streamed by writeFile into a file under
 * dir, named after the url's last path segment. The caller's IBigImgSaveStatus then hears exactly
 * one outcome, onSaveSucess or onSaveFail. There is no observeOn, so the map step and every status
 * callback run on an IO thread, not the main thread.
 */
package com.yk.cordova.plugin.bigimg;

import android.content.Context;

import com.yk.cordova.plugin.bigimg.ui.YKBigimgShowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Downloads an image through ApiService and saves it into a folder.
 */
public class ImageLoaderUtils {

    /**
     * Fetches url off the main thread and writes it into dir under the url's last path segment,
     * then reports onSaveSucess, or onSaveFail on any failure.
     */
    public static void downLoadImage(final String url, final String dir, Context context, final YKBigimgShowActivity.IBigImgSaveStatus saveStatus) {
        // HttpUrl.parse gives null for a string that is not a well-formed http or https url; such
        // a url fails at once, before any request is built.
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            saveStatus.onSaveFail();
            return;
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(httpUrl.resolve("/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        retrofit.create(ApiService.class).downLoadImage(url)
                .subscribeOn(Schedulers.io())
                .map(new Func1<ResponseBody, File>() {
                    @Override
                    public File call(ResponseBody body) {
                        // The last path segment becomes the file name, e.g. "/imgs/b.png" gives
                        // "b.png".
                        List<String> segments = httpUrl.pathSegments();
                        return writeFile(body, new File(dir), segments.get(segments.size() - 1));
                    }
                })
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                        // Rx delivers either onCompleted or onError, never both, so exactly one
                        // status callback fires per download.
                        saveStatus.onSaveSucess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        saveStatus.onSaveFail();
                    }

                    // The saved File is not used here; success is only reported once the stream
                    // completes.
                    @Override
                    public void onNext(File file) {
                    }
                });
    }

    /**
     * Creates dir and its parents if missing, opens the target (replacing any file of that name)
     * and copies the body across in 4 KB chunks. A directory that cannot be made surfaces as the
     * stream's FileNotFoundException.
     */
    private static File writeFile(ResponseBody body, File dir, String name) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        // try-with-resources closes both the response stream and the file, on success and on
        // failure.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // Func1.call cannot throw checked exceptions; the unchecked wrapper makes Rx route the
            // failure to onError, and so to onSaveFail.
            throw new RuntimeException(e);
        }
        return file;
    }
}
