/*
 * Holds a stop's arrival list and load state as a ViewModel, and subclasses decide how selecting a
 * stop fetches data. State 0 means idle and 1 means loading. reset sets state back to 0 and drops
 * every subscription held in disposables, and it runs both on cancel and when the ViewModel is
 * cleared.
 */
package ua.in.citybus.data;

import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Stop;
import ua.in.citybus.util.ValueLiveData;

public abstract class ArrivalItem extends ViewModel {

    public ValueLiveData<Integer> state = new ValueLiveData<>(0);
    /**
     * status is the same LiveData object as state, not a copy, so observers of either one see the
     * same values.
     */
    public ValueLiveData<Integer> status = state;
    public List<UpdateStatus> history;
    CompositeDisposable disposables = new CompositeDisposable();
    public List<Entry> items = new ArrayList<>();

    public abstract void selectStop(Stop stop);

    public void load(Stop stop) {
        selectStop(stop);
    }

    public void cancelLoading() {
        reset();
    }

    @Override
    protected void onCleared() {
        reset();
        super.onCleared();
    }

    public void reset() {
        state.setValue(0);
        disposables.clear();
    }

    /**
     * Only state 1 counts as loading, and any other value reads as not loading.
     */
    public boolean isLoading() {
        return state.getValue() == 1;
    }

    public static class UpdateStatus {
        public int count;
        public long timestamp;
        public String label;
        public boolean success;
        public int errorCode;
        public String errorText;
        public int retries;
    }

    /**
     * One arrival at the stop. type 1 marks a tinted entry; sortKey orders the list.
     */
    public static class Entry {
        public long id;
        public long routeId;
        public String plates = "";
        public boolean lowFloor;
        public int estimate;
        public String time = "";
        public int type;
        public int sortKey;
    }
}
