// Stands in for objectbox-java 2.9.1's io.objectbox.query.Query: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory. A query runs over fresh copies of the box's objects in
// id order: the conditions, then the orders, then the filter, as in the real library.
package io.objectbox.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import io.objectbox.Box;
import io.objectbox.Property;

public class Query<T> {
    private final Box<T> box;
    private final List<Predicate<T>> conditions;
    private final QueryFilter<T> filter;
    private final Comparator<T> comparator;

    Query(Box<T> box, List<Predicate<T>> conditions, QueryFilter<T> filter, Comparator<T> comparator) {
        this.box = box;
        this.conditions = new ArrayList<>(conditions);
        this.filter = filter;
        this.comparator = comparator;
    }

    public List<T> find() {
        List<T> result = box.getAll();
        for (Predicate<T> condition : conditions) result.removeIf(condition.negate());
        if (comparator != null) result.sort(comparator);
        if (filter != null) result.removeIf(entity -> !filter.keep(entity));
        return result;
    }

    public T findFirst() {
        List<T> result = find();
        return result.isEmpty() ? null : result.get(0);
    }

    static Object valueOf(Object entity, Property<?> property) {
        try {
            Field field = entity.getClass().getDeclaredField(property.name);
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No field for property " + property.name, e);
        }
    }
}
