/*
 * A TypeToken subclass that captures List<Route>, so Gson can parse the routes.json array into
 * Route objects.
 */
package ua.in.citybus.util;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import ua.in.citybus.model.Route;

class RouteListTypeToken extends TypeToken<List<Route>> {
    final TransitDatabase repository;

    RouteListTypeToken(TransitDatabase repository) {
        super();
        this.repository = repository;
    }
}
