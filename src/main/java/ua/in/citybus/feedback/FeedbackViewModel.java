package ua.in.citybus.feedback;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import c.c.b.a.g.g_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import d.b.i_2;

import e.I;
import e.M;

import h.c.d_2;
import h.c.e_2;
import h.c.l;
import h.v;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.network.ApiClientFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;

/**
 * Survives activity recreation, so the captcha, cookie and request state persist across rotation.
 */
public class FeedbackViewModel extends ViewModel {

    private d.b.b.a_2 disposables = new d.b.b.a_2();

    /**
     * Read once at construction; if empty it is filled asynchronously below.
     */
    private String token = Prefs.getToken();
    private String cookie;

    MutableLiveData<String> captcha = new MutableLiveData<>();
    MutableLiveData<String> emailError = new MutableLiveData<>();
    MutableLiveData<String> nameError = new MutableLiveData<>();
    MutableLiveData<String> textError = new MutableLiveData<>();

    /**
     * Request state: 0 idle, 1 sending, 200 sent, 400 rejected, 500 failed.
     */
    public ValueLiveData<Integer> status = new ValueLiveData<>(0);

    public MutableLiveData<String> toastMessage = new MutableLiveData<>();

    /**
     * Every request carries the last Set-Cookie value, so the feedback post shares the session in
     * which the captcha was issued.
     */
    private final FeedbackApi api = new ApiClientFactory("https://transport.example/")
            .create(FeedbackApi.class, (interceptor) -> {
                M originalResponse;

                I originalRequest = interceptor.d();
                if (cookie != null) {
                    I.a_2 builder = originalRequest.f();
                    builder.b("Cookie", cookie);
                    // Re-applies the original method and body after adding the header.
                    builder.a(originalRequest.e(), originalRequest.a());
                    originalRequest = builder.a();
                }

                originalResponse = interceptor.a(originalRequest);

                // Keep the session cookie for the next requests.
                String value = originalResponse.e().a("Set-Cookie");
                // A response without Set-Cookie keeps the previous cookie.
                if (value != null) {
                    cookie = value;
                }

                return originalResponse;
            });

    /**
     * On failure the captcha request is retried every 5 seconds indefinitely; a non-successful
     * HTTP response leaves the captcha null, keeping sending disabled.
     */
    public FeedbackViewModel() {
        // The captcha value enables the send button.
        disposables.b(api.getCaptcha()
                .b(d.b.h.a_2.b())
                .a(d.b.a.b.b_2.a())
                .e((throwableObservable) ->
                        throwableObservable
                                .b(5000L, TimeUnit.MILLISECONDS)
                                .a(d.b.a.b.b_2.a()))
                .c((response -> {
                    if (response.d()) {
                        captcha.setValue(response.a());
                    }
                })));

        if (TextUtils.isEmpty(token)) {
            // Stores the instance token once obtained; a feedback sent before this completes reads
            // an empty token from Prefs.
            FirebaseInstanceId.getInstance().getInstanceId().a((g_2<InstanceIdResult>) (instanceIdResult) -> {
                token = instanceIdResult.getToken();
                Prefs.setTokenValue(token);
            });
        }
    }

    /**
     * Status becomes 1 on subscription, then 200 if the server reports done, 400 for any other
     * HTTP reply, 500 on a network or parse failure.
     */
    void sendFeedback(String name, String email, String text) {
        disposables.b(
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
                        .b(d.b.h.a_2.b())
                        .a(d.b.a.b.b_2.a())
                        .b(disposable -> {
                            status.setValue(1);
                        })
                        .a(response -> {
                            if (response.d()
                                    && response.a() != null
                                    && response.a().done) {
                                FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                                        .logEvent("feedback", (Bundle) null);

                                // The name is saved only after a successful send; the activity
                                // prefills it next time.
                                Prefs.setUserName(name);
                                status.setValue(200);
                            } else {
                                status.setValue(400);
                                // Several server messages are joined into one toast, one per line.
                                if (response.a() != null && response.a().messages != null) {
                                    toastMessage.setValue(TextUtils.join("\n",
                                            response.a().messages));
                                }
                            }
                        }, throwable -> {
                            status.setValue(500);
                        }));
    }

    @Override
    protected void onCleared() {
        // Cancels the captcha retry loop and any pending send.
        disposables.a();
        super.onCleared();
    }

    // Filled from the server's JSON reply.
    private class FeedbackResponse {
        @c.c.d.a.a_2
        boolean done;
        @c.c.d.a.a_2
        List<String> messages;
    }

    private interface FeedbackApi {
        @e_2("ajax.php?file=captcha")
        i_2<v<String>> getCaptcha();

        @l("ajax.php?file=feedback")
        @d_2
        i_2<v<FeedbackResponse>> postFeedback(
                @h.c.b_2("name") String name,
                @h.c.b_2("email") String email,
                @h.c.b_2("text") String text,
                @h.c.b_2("city") int city,
                @h.c.b_2("captcha") String captcha,
                @h.c.b_2("token") String token,
                @h.c.b_2("v") int version,
                @h.c.b_2("sdk") int sdk,
                @h.c.b_2("dpi") int dpi,
                @h.c.b_2("brand") String brand,
                @h.c.b_2("model") String model,
                @h.c.b_2("db") long db);
    }

}
