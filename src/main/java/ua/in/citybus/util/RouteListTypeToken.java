package ua.in.citybus.util;

import c.c.d.c.a_2;

import java.util.List;

import ua.in.citybus.model.Route;

/**
 * Subclassed so the generic List<Route> type survives erasure for Gson.
 */
class RouteListTypeToken extends a_2<List<Route>> {
    final TransitDatabase repository;

    RouteListTypeToken(TransitDatabase repository) {
        super();
        this.repository = repository;
    }
}
