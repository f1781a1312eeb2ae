/*
 * Pairs a count with a list of VehiclePosition items, keeping both exactly as given and exposing
 * them through getters.
 */
package ua.in.citybus.c;

import java.util.List;

import ua.in.citybus.model.VehiclePosition;

public class ItemsHolder {

    private List<VehiclePosition> items;
    private final int count;

    /**
     * This form leaves items null, so getItems returns null while getCount still answers.
     */
    public ItemsHolder(int count) {
        this.count = count;
    }

    public ItemsHolder(int count, List<VehiclePosition> items) {
        this.count = count;
        this.items = items;
    }

    public List<VehiclePosition> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

}
