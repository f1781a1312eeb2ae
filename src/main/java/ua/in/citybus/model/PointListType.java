package ua.in.citybus.model;

import java.util.List;

/**
 * Carries the generic element type List<Number[]> so the stop JSON can be parsed into that shape.
 */
class PointListType extends c.c.d.c.a_2<List<Number[]>> {
    final Schedule owner;

    PointListType(Schedule schedule) {
        owner = schedule;
    }
}
