// Stands in for objectbox-java 2.9.1's io.objectbox.query.QueryFilter: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory; a filter runs in Java after the conditions, as in the
// real library.
package io.objectbox.query;

public interface QueryFilter<T> {
    boolean keep(T entity);
}
