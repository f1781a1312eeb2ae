package ua.in.citybus.data;

import ua.in.citybus.model.Stop;

/**
 * Stop selection is ignored here.
 */
public class StopListViewModel extends ArrivalItem {

    @Override
    public void selectStop(Stop stop) {

    }
}
