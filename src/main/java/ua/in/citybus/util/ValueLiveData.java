package ua.in.citybus.util;

import androidx.lifecycle.LiveData;

/**
 * Exposes the LiveData value getter and setter publicly and starts with an initial value.
 */
public class ValueLiveData<T> extends LiveData<T> {
    public ValueLiveData(T value) {
        a(value);
    }

    @Override
    public T a() {
        return super.a();
    }

    @Override
    public void a(T value) {
        super.a(value);
    }
}
