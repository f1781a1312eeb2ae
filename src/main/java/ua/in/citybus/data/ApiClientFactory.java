/*
 * Builds Retrofit service proxies that share one Gson setup, the RxJava2 call adapter, a base URL
 * and OkHttp timeouts. The constructor fills a Retrofit builder and an OkHttp builder once. Each
 * create call builds a fresh OkHttpClient from the shared OkHttp builder, installs it on the
 * Retrofit builder and returns a proxy for the given interface. Which interceptors the new client
 * carries depends on what the builder holds at that moment.
 */
package ua.in.citybus.data;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class ApiClientFactory {
    private retrofit2.Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder clientBuilder;

    public ApiClientFactory(String baseUrl) {
        retrofitBuilder = new retrofit2.Retrofit.Builder();
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        GsonBuilder gson = new GsonBuilder();
        // Only fields marked @Expose are read or written, and camelCase field names map to
        // snake_case JSON keys, so routesDelete reads the key routes_delete.
        gson.excludeFieldsWithoutExposeAnnotation();
        gson.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson.create()));

        clientBuilder = new OkHttpClient.Builder();
        // OkHttp does not silently retry a failed connection, and both connect and read give up
        // after 25 seconds.
        clientBuilder.retryOnConnectionFailure(false);
        clientBuilder.readTimeout(25000L, TimeUnit.MILLISECONDS);
        clientBuilder.connectTimeout(25000L, TimeUnit.MILLISECONDS);

        retrofitBuilder.baseUrl(baseUrl);
    }

    public <S> S create(Class<S> service) {
        return create(service, null);
    }

    public <S> S create(Class<S> service, Interceptor interceptor) {
        if (interceptor != null) {
            // Interceptors accumulate across calls on the same factory. Passing null clears the
            // collection from clientBuilder.interceptors().
            clientBuilder.addInterceptor(interceptor);
        }
        else {
            clientBuilder.interceptors().clear();
        }
        // A new client is built on every call, so services created earlier keep the client they
        // were given.
        OkHttpClient client = clientBuilder.build();
        retrofitBuilder.client(client);
        return retrofitBuilder.build().create(service);
    }
}
