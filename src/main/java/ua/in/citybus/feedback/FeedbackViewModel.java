/*
 * Fetches a captcha when created, sends the feedback form to a server through Retrofit, and
 * publishes the outcome as LiveData that FeedbackActivity observes. Every request passes through
 * one OkHttp interceptor. It remembers the last Set-Cookie header and sends it back as Cookie, so
 * the captcha fetch and the later post share one server session. The constructor also makes sure a
 * Firebase instance-ID token is stored in Prefs. sendFeedback moves status to 1, then to 200, 400
 * or 500, and may set toastMessage.
 */
package ua.in.citybus.feedback;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;


import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.reactivex.Maybe;

import okhttp3.Request;
import okhttp3.Response;

import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Field;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.data.ApiClientFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;

public class FeedbackViewModel extends ViewModel {

    /**
     * Holds the captcha fetch and every send; cleared in onCleared so nothing sets values after
     * the view model is gone.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Starts from the stored token; the constructor fetches one from Firebase when this is empty.
     */
    private String token = Prefs.getToken();
    /**
     * Last Set-Cookie value seen on any response; null until the first response carries one, so
     * the first request goes out without a cookie.
     */
    private String cookie;

    /**
     * Null until a captcha fetch succeeds; the activity keeps sending disabled while it is null.
     */
    MutableLiveData<String> captcha = new MutableLiveData<>();
    /**
     * Per-field errors: a non-null message marks the field in the activity, and null clears the
     * mark.
     */
    MutableLiveData<String> emailError = new MutableLiveData<>();
    MutableLiveData<String> nameError = new MutableLiveData<>();
    MutableLiveData<String> textError = new MutableLiveData<>();

    /**
     * Request state: 0 idle, 1 sending, 200 sent, 400 rejected, 500 failed.
     */
    public ValueLiveData<Integer> status = new ValueLiveData<>(0);

    /**
     * A one-shot message: the activity shows it and then sets it back to null.
     */
    public MutableLiveData<String> toastMessage = new MutableLiveData<>();

    /**
     * The base URL is read from the remote config key feedback_url once, when the view model is
     * built.
     */
    private final FeedbackApi api = new ApiClientFactory(CityBusApplication.getInstance().getRemoteConfig().getString("feedback_url"))
            .create(FeedbackApi.class, (interceptor) -> {
                Response originalResponse;

                Request originalRequest = interceptor.request();
                // Adds the remembered cookie to each outgoing request, keeping its method and
                // body.
                if (cookie != null) {
                    Request.Builder builder = originalRequest.newBuilder();
                    builder.header("Cookie", cookie);
                    builder.method(originalRequest.method(), originalRequest.body());
                    originalRequest = builder.build();
                }

                originalResponse = interceptor.proceed(originalRequest);

                // Keep the session cookie for the next requests.
                String value = originalResponse.headers().get("Set-Cookie");
                // The cookie is only replaced when a response carries Set-Cookie, so a reply
                // without one keeps the earlier session. OkHttp's Headers.get returns only the
                // last value when several are present.
                if (value != null) {
                    cookie = value;
                }

                return originalResponse;
            });

    /**
     * Fetches the captcha on an IO thread and delivers it on the main thread. retryWhen
     * resubscribes 5 s after each error, with no limit, so the connecting view stays until the
     * server answers. An HTTP error reply is not an error to Rx: it arrives as an unsuccessful
     * response, the captcha stays null and no retry happens.
     */
    public FeedbackViewModel() {
        // The captcha value enables the send button.
        disposables.add(api.getCaptcha()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .retryWhen((throwableObservable) ->
                        throwableObservable
                                .delay(5000L, TimeUnit.MILLISECONDS)
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                .subscribe((response -> {
                    if (response.isSuccessful()) {
                        captcha.setValue(response.body());
                    }
                })));

        // A token is requested only when Prefs had none; the listener stores it in the field and
        // in Prefs, and sendFeedback reads it back from Prefs.
        if (TextUtils.isEmpty(token)) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener((InstanceIdResult instanceIdResult) -> {
                token = instanceIdResult.getToken();
                Prefs.setTokenValue(token);
            });
        }
    }

    /**
     * Posts the form with the current captcha, the stored token, two fixed numbers and device
     * data. The screen DPI is derived from density, so a density of 2.0 gives 320. doOnSubscribe
     * runs on the calling main thread when subscribe is called, so status is 1 before the request
     * starts.
     */
    void sendFeedback(String name, String email, String text) {
        disposables.add(
                api.postFeedback(
                        name,
                        email,
                        text,
                        9,
                        captcha.getValue(),
                        Prefs.getToken(),
                        120,
                        Build.VERSION.SDK_INT,
                        (int) (Utils.getDensity() * 160.0F),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Prefs.getDbVersion())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe(disposable -> {
                            status.setValue(1);
                        })
                        .subscribe(response -> {
                            // Success needs an HTTP success, a parsed body and done set to true;
                            // the name is then saved so the form can prefill it next time.
                            if (response.isSuccessful()
                                    && response.body() != null
                                    && response.body().done) {
                                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                                        .logEvent("feedback", (Bundle) null);

                                Prefs.setUserName(name);
                                status.setValue(200);
                            } else {
                                // Any other reply counts as rejected, whatever its HTTP code.
                                // Server messages are joined with newlines into one toast, so
                                // ["a", "b"] shows "a\nb".
                                status.setValue(400);
                                if (response.body() != null && response.body().messages != null) {
                                    toastMessage.setValue(TextUtils.join("\n",
                                            response.body().messages));
                                }
                            }
                        }, throwable -> {
                            // A network or parse failure lands here; the activity shows a generic
                            // error toast for 500.
                            status.setValue(500);
                        }));
    }

    @Override
    protected void onCleared() {
        disposables.clear();
        super.onCleared();
    }

    // Filled from the server's JSON reply.
    private class FeedbackResponse {
        /**
         * done decides between 200 and 400 in sendFeedback; messages feed the toast on rejection.
         */
        @com.google.gson.annotations.Expose
        boolean done;
        @com.google.gson.annotations.Expose
        List<String> messages;
    }

    /**
     * Both paths are relative to feedback_url and reach the same ajax.php, picked by its file
     * parameter. The captcha body is read as a plain String. The form fields follow the order of
     * the arguments in sendFeedback.
     */
    private interface FeedbackApi {
        @GET("ajax.php?file=captcha")
        Maybe<retrofit2.Response<String>> getCaptcha();

        @POST("ajax.php?file=feedback")
        @FormUrlEncoded
        Maybe<retrofit2.Response<FeedbackResponse>> postFeedback(
                @Field("name") String name,
                @Field("email") String email,
                @Field("text") String text,
                @Field("city") int city,
                @Field("captcha") String captcha,
                @Field("token") String token,
                @Field("v") int version,
                @Field("sdk") int sdk,
                @Field("dpi") int dpi,
                @Field("brand") String brand,
                @Field("model") String model,
                @Field("db") long db);
    }

}
