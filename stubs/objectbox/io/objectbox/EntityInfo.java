// Stands in for objectbox-java 2.9.1's io.objectbox.EntityInfo: ObjectBox's native store serves no Linux Arm library,
// so on Arm this folder keeps the store in memory (see BoxStore); the app's generated infos implement this.
package io.objectbox;

import java.io.Serializable;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public interface EntityInfo<T> extends Serializable {
    String getEntityName();

    String getDbName();

    Class<T> getEntityClass();

    int getEntityId();

    Property<T>[] getAllProperties();

    Property<T> getIdProperty();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();
}
