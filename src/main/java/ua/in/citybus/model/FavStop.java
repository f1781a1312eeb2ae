/*
 * Stores a saved stop as an ObjectBox entity: a display name, the referenced stop id and a sort
 * order, with the entity id set when FavStopCursor writes it.
 */
package ua.in.citybus.model;

import io.objectbox.annotation.Entity;

@Entity
public class FavStop {
    private long id;
    private long stopId;
    private int order = 0;
    private String name;

    public FavStop() {

    }

    public FavStop(String name, long stopId) {
        this.stopId = stopId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public long getStopId() {
        return stopId;
    }
}
