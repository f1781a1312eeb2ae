package ua.in.citybus.util;

import c.c.d.c.a_2;

import java.util.List;

import ua.in.citybus.model.Stop;

/**
 * Subclassed so the generic List<Stop> type survives erasure for Gson.
 */
class StopListTypeToken extends a_2<List<Stop>> {
    final TransitDatabase repository;

    StopListTypeToken(TransitDatabase repository) {
        super();
        this.repository = repository;
    }
}
