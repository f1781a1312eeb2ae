// Stands in for objectbox-java 2.9.1's io.objectbox.internal.IdGetter: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory; Box.remove(entity) reads the id through it.
package io.objectbox.internal;

public interface IdGetter<T> {
    long getId(T entity);
}
