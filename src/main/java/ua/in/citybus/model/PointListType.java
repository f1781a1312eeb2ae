/*
 * Gson type token describing a JSON list of Number arrays.
 */
package ua.in.citybus.model;

import java.util.List;

class PointListType extends com.google.gson.reflect.TypeToken<List<Number[]>> {
    final Schedule owner;

    PointListType(Schedule schedule) {
        owner = schedule;
    }
}
