/*
 * LiveData that starts out holding the given value and makes setValue public, which LiveData keeps
 * protected.
 */
package ua.in.citybus.util;

import androidx.lifecycle.LiveData;

public class ValueLiveData<T> extends LiveData<T> {
    public ValueLiveData(T value) {
        setValue(value);
    }

    @Override
    public T getValue() {
        return super.getValue();
    }

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
