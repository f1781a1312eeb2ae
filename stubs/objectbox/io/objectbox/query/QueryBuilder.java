// Stands in for objectbox-java 2.9.1's io.objectbox.query.QueryBuilder: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory. Conditions are joined with AND and test each stored
// object's property field; orders apply in the order given
// (strings ignore the case of ASCII letters only, null values come first), as the real library documents.
package io.objectbox.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import io.objectbox.Box;
import io.objectbox.Property;

public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<Predicate<T>> conditions = new ArrayList<>();
    private Comparator<T> comparator;
    private QueryFilter<T> filter;

    /**
     * The store handle and the entity name go unused here, whereas the library builds its native
     * query builder from them; conditions here stay as Java predicates.
     */
    public QueryBuilder(Box<T> box, long storeHandle, String entityName) {
        this.box = box;
    }

    public Query<T> build() {
        return new Query<>(box, conditions, filter, comparator);
    }

    public QueryBuilder<T> order(Property<T> property) {
        return sortBy(property, false);
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        return sortBy(property, true);
    }

    private QueryBuilder<T> sortBy(Property<T> property, boolean descending) {
        Comparator<T> byProperty = (a, b) -> compare(Query.valueOf(a, property), Query.valueOf(b, property));
        if (descending) byProperty = byProperty.reversed();
        comparator = comparator == null ? byProperty : comparator.thenComparing(byProperty);
        return this;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof String) return compareIgnoringAsciiCase((String) a, (String) b);
        if (a instanceof Float || a instanceof Double) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }

    private static int compareIgnoringAsciiCase(String a, String b) {
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
            int difference = asciiLowerCase(a.charAt(i)) - asciiLowerCase(b.charAt(i));
            if (difference != 0) return difference;
        }
        return a.length() - b.length();
    }

    private static char asciiLowerCase(char c) {
        return c >= 'A' && c <= 'Z' ? (char) (c + ('a' - 'A')) : c;
    }

    /**
     * A second call here just replaces the filter, whereas the library throws
     * IllegalStateException once a filter has already been set.
     */
    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    private QueryBuilder<T> where(Property<T> property, Predicate<Number> test) {
        conditions.add(entity -> {
            Object value = Query.valueOf(entity, property);
            return value instanceof Number && test.test((Number) value);
        });
        return this;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return where(property, number -> number.longValue() == value);
    }

    public QueryBuilder<T> between(Property<T> property, double value1, double value2) {
        return where(property, number -> number.doubleValue() >= value1 && number.doubleValue() <= value2);
    }

    public QueryBuilder<T> in(Property<T> property, long[] values) {
        return where(property, number -> {
            for (long value : values) if (number.longValue() == value) return true;
            return false;
        });
    }

    public QueryBuilder<T> in(Property<T> property, int[] values) {
        return where(property, number -> {
            for (int value : values) if (number.longValue() == value) return true;
            return false;
        });
    }
}
