package com.galdaro.information.Network;

import android.os.Handler;
import android.os.Looper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit client of the app. Callbacks run on the main thread.
 * When the system property {@link #SERVER_PROPERTY} holds a URL such as http://127.0.0.1:8089,
 * every request keeps its path and query and goes to that scheme, host and port instead.
 */
public class DataManager {

    public static final String SERVER_PROPERTY = "galdaro.server";

    private static final String BASE_URL = "https://maps.googleapis.com/maps/";

    private static DataManager sharedInstance;

    private final APIService apiService;

    private DataManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String server = System.getProperty(SERVER_PROPERTY);
                    HttpUrl target = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
                    if (target != null) {
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        apiService = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(APIService.class);
    }

    public static synchronized DataManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DataManager();
        }
        return sharedInstance;
    }

    public APIService getApiService() {
        return apiService;
    }
}
