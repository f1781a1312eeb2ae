package ua.in.citybus.util;

import android.os.Bundle;

import c.c.d.J;
import c.c.d.K;
import c.c.d.c.a_2;

/**
 * Returns an adapter only for Bundle and its subclasses; returning null lets Gson try other
 * factories.
 */
public class BundleTypeAdapterFactory implements K {
    @Override
    public <T> J<T> a(c.c.d.q gson, a_2<T> type) {
        Class<? super T> rawType = type.a();
        if (!Bundle.class.isAssignableFrom(rawType)) {
            return null;
        }
        return (J<T>) new BundleTypeAdapter(this, gson);
    }
}
