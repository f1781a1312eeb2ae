/*
 * Carries a list of Long ids; the getter returns the same list instance the constructor received.
 */
package ua.in.citybus.c;

import java.util.ArrayList;

public class IdsHolder {

    private ArrayList<Long> ids;

    public IdsHolder(ArrayList<Long> ids) {
        this.ids = ids;
    }

    public ArrayList<Long> getIds() {
        return ids;
    }

}
