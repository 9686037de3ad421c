/*
 * Sends HTTP POST requests through OkHttp and delivers each reply as an RxJava Observable of one
 * string. The constructor builds a single client with optional timeouts and a logging interceptor,
 * and each timeout setter replaces that client with a rebuilt copy. postForm and postImages both
 * pass request a lambda that builds the body. request checks connectivity, then defers building
 * and executing the call until subscription on the io scheduler. Every failure reaches the
 * subscriber as a CloudException with one of three codes: no network, a non-2xx status, or any
 * thrown exception.
 */
package com.melnovan.common.cloud.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.common.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class CloudApi {

    protected static final String TAG = CloudApi.class.getSimpleName();
    protected static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Used for each image part when the compress format is JPEG; PNG_MEDIA_TYPE is used for PNG.
     */
    protected static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");
    protected static final MediaType PNG_MEDIA_TYPE = MediaType.parse("image/png");

    private Context context;
    /**
     * Replaced rather than changed by the timeout setters. The subscription reads this field when
     * it runs, so a setter called before subscribing affects that request.
     */
    private OkHttpClient client;

    public CloudApi(Context context) {
        // A value of -1 fails the >= 0 checks below, so no timeout is set and OkHttp's own
        // defaults stay in force.
        this(context, -1, -1, -1);
    }

    public CloudApi(Context context, int connectTimeout, int readTimeout, int writeTimeout) {
        this.context = context;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Zero passes this check and reaches OkHttp, where a zero timeout means no timeout at all.
        if (connectTimeout >= 0) {
            builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        }
        if (readTimeout >= 0) {
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        }
        if (writeTimeout >= 0) {
            builder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        }

        // In debuggable builds, BODY level logs full request and response bodies, including form
        // fields and image bytes; other builds log nothing.
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                .setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        client = builder.addInterceptor(interceptor).build();
    }

    /**
     * Rebuilds the client from the current one, so the logging interceptor and other settings
     * carry over. Unlike the constructor, this setter and the three below do not filter out
     * negative values.
     */
    public void setTimeouts(int timeout) {
        client = client.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).build();
    }

    public void setConnectTimeout(int timeout) {
        client = client.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).build();
    }

    public void setReadTimeout(int timeout) {
        client = client.newBuilder().readTimeout(timeout, TimeUnit.SECONDS).build();
    }

    public void setWriteTimeout(int timeout) {
        client = client.newBuilder().writeTimeout(timeout, TimeUnit.SECONDS).build();
    }

    /**
     * Posts a URL-encoded form. Each value is turned into text with String.valueOf, so a null
     * value is sent as the text "null". A null form map sends an empty body.
     */
    public Observable<String> postForm(String url,
                                       Headers headers,
                                       Map<String, Object> form) {

        // This lambda runs only on subscription, inside request's try block, so any exception it
        // throws arrives as ERROR_EXCEPTION.
        return request(url, headers, () -> {
            FormBody.Builder builder = new FormBody.Builder();
            if (form == null) {
                return builder.build();
            }

            // Set up request form body.
            for (Map.Entry<String, Object> e : form.entrySet()) {

                builder.add(e.getKey(), String.valueOf(e.getValue()));
            }

            return builder.build();
        });
    }

    /**
     * Post multi-part form data, including text form and image attachments.
     *
     * @param url       The request url.
     * @param headers   Headers of the request, or null if no custom headers needed.
     * @param form      Text form data, or null if not used.
     * @param imagePath Images files, which will be posted compressed in the given format,
     *                  or null if image attachments not used.
     * @param format    The format of the image bitmap.
     * @param width     Width used when loading the image bitmap.
     * @param height    Height used when loading the image bitmap.
     * @return The observable object which contains the result in string or exception.
     */
    public Observable<String> postImages(String url,
                                         Headers headers,
                                         Map<String, Object> form,
                                         Map<String, String> imagePath,
                                         Bitmap.CompressFormat format,
                                         int width,
                                         int height) {
        // The whole multipart body, including bitmap loading and compression, is built at
        // subscription time on the io thread. Any exception thrown below, including the format and
        // load checks, reaches the subscriber as ERROR_EXCEPTION.
        return request(url, headers, () -> {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            if (form != null) {
                // Set up request form body.
                for (Map.Entry<String, Object> e : form.entrySet()) {
                    builder.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
                }
            }

            if (imagePath == null) {
                return builder.build();
            }

            for (Map.Entry<String, String> e : imagePath.entrySet()) {
                MediaType mediaType;
                // The format is checked inside the loop. A null or empty imagePath therefore never
                // triggers the unsupported-format error, even for a format other than JPEG or PNG.
                if (format == Bitmap.CompressFormat.JPEG) {
                    mediaType = JPEG_MEDIA_TYPE;
                } else if (format == Bitmap.CompressFormat.PNG) {
                    mediaType = PNG_MEDIA_TYPE;
                } else {
                    throw new IllegalArgumentException("Unsupported Image format: " + format);
                }
                Bitmap bitmap = ImageUtils.loadBitmap(e.getValue(), height, width);
                if (bitmap == null) {
                    throw new IllegalStateException("Load bitmap fail! pic path: " + e.getValue());
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compresses at a fixed quality of 50. For PNG, a lossless format, Android ignores
                // the quality value.
                bitmap.compress(format, 50, baos);
                // The map key becomes the part name, and the file path is sent as the part's
                // filename.
                builder.addFormDataPart(e.getKey(), e.getValue(),
                        RequestBody.create(mediaType, baos.toByteArray()));
                try {
                    baos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return builder.build();
        });
    }

    /**
     * Connectivity is checked once, when request is called, not at subscription. If the network is
     * down at that moment, the returned Observable only emits ERROR_NO_NETWORK. Otherwise, later
     * subscriptions run the call without checking again.
     */
    public Observable<String> request(String url,
                                      Headers headers,
                                      @NonNull RequestBodyCreator bodyCreator) {
        // Check Network
        if (!isNetworkAvailable()) {

            return Observable.error(new CloudException(CloudException.ERROR_NO_NETWORK,
                    "No network or permission denied!"));
        }

        // Create the Observable object.
        Observable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> sub) {
                // Skips all work if the subscriber unsubscribed before the call started.
                if (sub.isUnsubscribed()) {
                    sub.unsubscribe();
                    return;
                }

                try {
                    Request.Builder builder = new Request.Builder();

                    // Set up request headers.
                    if (headers != null) {
                        builder.headers(headers);
                    }

                    // Set up request url.
                    builder.url(url);

                    // Set up request body.
                    RequestBody body = bodyCreator.createRequestBody();
                    // Always sends a POST, using the body creator's result as is.
                    builder.post(body);

                    Request request = builder.build();
                    // execute() blocks the current thread, which is why the subscription is moved
                    // to the io scheduler below.
                    Response response = client.newCall(request).execute();

                    int statusCode = response.code();
                    // When response.isSuccessful() holds, the body is emitted, or "" if there is none.
                    // Otherwise the result is ERROR_SERVER with the status code in the message.
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        // string() reads the whole body into memory and closes it. An empty 200
                        // reply thus emits "".
                        sub.onNext(responseBody == null ? "" : responseBody.string());
                        sub.onCompleted();
                    } else {
                        // Closes the unread body so the connection is released before the error is
                        // emitted.
                        response.close();
                        sub.onError(
                                new CloudException(CloudException.ERROR_SERVER, "Server error: statusCode=" + statusCode));
                    }
                } catch (Exception e) {
                    // Catches everything from body creation through reading the reply. For
                    // example, an invalid url makes builder.url throw IllegalArgumentException,
                    // which becomes ERROR_EXCEPTION with the message "IllegalArgumentException: "
                    // followed by its text.
                    sub.onError(
                            new CloudException(CloudException.ERROR_EXCEPTION, e.getClass().getSimpleName() + ": " + e.getLocalizedMessage()));
                }
            }
        });

        // Runs the network work on the io scheduler. Results arrive on that thread unless the
        // caller adds observeOn.
        return observable.subscribeOn(Schedulers.io());
    }

    /**
     * Builds the request body lazily, inside the subscription. It may throw any exception, which
     * request turns into ERROR_EXCEPTION.
     */
    public interface RequestBodyCreator {
        RequestBody createRequestBody() throws Exception;
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager or no active network both give false.
     */
    @SuppressLint("MissingPermission")
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }

        return false;
    }
}
