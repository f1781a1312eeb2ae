package ua.in.citybus.data;

import c.c.d.j;
import c.c.d.r;

import e.B;
import e.F;

import h.a.a.h_2;
import h.b.a.a_2;

import java.util.concurrent.TimeUnit;

/**
 * Builds API clients for one base URL, with 25000 ms timeouts.
 */
public class ApiClientFactory {
    private h.x.a_2 retrofitBuilder;
    private F.a_2 clientBuilder;

    public ApiClientFactory(String baseUrl) {
        retrofitBuilder = new h.x.a_2();
        retrofitBuilder.a(h_2.a());
        r gson = new r();
        gson.b();
        // Fields without an explicit name are matched in lower case with underscores, so
        // routesDelete reads routes_delete.
        gson.a(j.LOWER_CASE_WITH_UNDERSCORES);
        retrofitBuilder.a(a_2.a(gson.a()));

        clientBuilder = new F.a_2();
        clientBuilder.a(false);
        clientBuilder.b(25000L, TimeUnit.MILLISECONDS);
        clientBuilder.a(25000L, TimeUnit.MILLISECONDS);

        retrofitBuilder.a(baseUrl);
    }

    public <S> S create(Class<S> service) {
        return create(service, null);
    }

    /**
     * A new client and service are built on each call from the shared builders.
     */
    public <S> S create(Class<S> service, B interceptor) {
        if (interceptor != null) {
            // Interceptors accumulate across calls on the same factory. Passing null clears the
            // collection from clientBuilder.b().
            clientBuilder.a(interceptor);
        }
        else {
            clientBuilder.b().clear();
        }
        F client = clientBuilder.a();
        retrofitBuilder.a(client);
        return retrofitBuilder.a().a(service);
    }
}
