package ua.in.citybus.data;

import androidx.lifecycle.ViewModel;

import d.b.b.a_2;

import java.util.List;

import ua.in.citybus.model.Stop;
import ua.in.citybus.util.ValueLiveData;

/**
 * state 1 means loading. reset puts state back to 0.
 */
public abstract class ArrivalItem extends ViewModel {

    public ValueLiveData<Integer> state = new ValueLiveData<>(0);
    public List<UpdateStatus> history;
    a_2 disposables = new a_2();

    public abstract void selectStop(Stop stop);

    @Override
    protected void onCleared() {
        // reset runs before super.onCleared, so state is 0 when clearing completes.
        reset();
        super.onCleared();
    }

    public void reset() {
        state.setValue(0);
        disposables.a();
    }

    public boolean isLoading() {
        return state.getValue() == 1;
    }

    /**
     * One entry of the update history list.
     */
    public static class UpdateStatus {
        public int count;
        public long timestamp;
        public String label;
        public boolean success;
        public int errorCode;
        public String errorText;
        public int retries;
    }
}
