/*
 * Gson factory that supplies a BundleTypeAdapter for Bundle and its subclasses, and returns null
 * for any other type so Gson uses its other adapters.
 */
package ua.in.citybus.util;

import android.os.Bundle;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class BundleTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(com.google.gson.Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (!Bundle.class.isAssignableFrom(rawType)) {
            return null;
        }
        return (TypeAdapter<T>) new BundleTypeAdapter(this, gson);
    }
}
