package ua.in.citybus.data;

import io.reactivex.Observable;

import retrofit2.http.POST;

public interface SyncApi {

    /**
     * The response body is Void, so only the response status carries information.
     */
    @POST("sync?v=120")
    Observable<retrofit2.Response<Void>> sync();
}
