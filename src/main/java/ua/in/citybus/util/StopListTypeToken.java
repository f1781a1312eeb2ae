/*
 * A TypeToken subclass that captures List<Stop>, so Gson can parse stops.json into a typed list.
 */
package ua.in.citybus.util;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import ua.in.citybus.model.Stop;

class StopListTypeToken extends TypeToken<List<Stop>> {
    final TransitDatabase repository;

    StopListTypeToken(TransitDatabase repository) {
        super();
        this.repository = repository;
    }
}
