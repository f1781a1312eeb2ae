// Stands in for objectbox-java 2.9.1's io.objectbox.Box: ObjectBox's native store serves no Linux Arm library, so on
// Arm this folder keeps the store in memory. Values are copied in and out as the real store does: put goes through
// the entity's generated cursor and assigns the id to the entity; get builds a fresh object (no-arg constructor,
// then each property's field by name; a missing value leaves a primitive as constructed and an object null).
package io.objectbox;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import io.objectbox.query.QueryBuilder;

public class Box<T> {
    private final BoxStore store;
    private final EntityInfo<T> entityInfo;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    private BoxStore.Table table() {
        return store.tables.get(entityInfo.getDbName());
    }

    public T get(long id) {
        synchronized (store.tables) {
            Map<Integer, Object> row = table().rows.get(id);
            return row == null ? null : read(row);
        }
    }

    public List<T> getAll() {
        synchronized (store.tables) {
            List<T> all = new ArrayList<>();
            for (Map<Integer, Object> row : table().rows.values()) all.add(read(row));
            return all;
        }
    }

    public boolean isEmpty() {
        synchronized (store.tables) {
            return table().rows.isEmpty();
        }
    }

    public long put(T entity) {
        synchronized (store.tables) {
            try (Cursor<T> cursor = store.createCursor(entityInfo)) {
                return cursor.put(entity);
            }
        }
    }

    public void put(Collection<T> entities) {
        synchronized (store.tables) {
            // If one entity fails, the ones before it stay stored. The real put runs in one
            // transaction and keeps none of them.
            for (T entity : entities) put(entity);
        }
    }

    public boolean remove(long id) {
        synchronized (store.tables) {
            return table().rows.remove(id) != null;
        }
    }

    public boolean remove(T entity) {
        return remove(entityInfo.getIdGetter().getId(entity));
    }

    public void removeByIds(Collection<Long> ids) {
        synchronized (store.tables) {
            for (long id : ids) remove(id);
        }
    }

    public void removeAll() {
        synchronized (store.tables) {
            table().rows.clear();
        }
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this, 0, entityInfo.getDbName());
    }

    private T read(Map<Integer, Object> row) {
        try {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : entityInfo.getAllProperties()) {
                Field field = entityInfo.getEntityClass().getDeclaredField(property.name);
                field.setAccessible(true);
                Class<?> type = field.getType();
                Object value = row.get(property.id);
                if (value instanceof Number) {
                    Number number = (Number) value;
                    if (type == int.class || type == Integer.class) value = number.intValue();
                    else if (type == long.class || type == Long.class) value = number.longValue();
                    else if (type == float.class || type == Float.class) value = number.floatValue();
                    else if (type == double.class || type == Double.class) value = number.doubleValue();
                } else if (value instanceof byte[]) {
                    value = ((byte[]) value).clone();
                }
                if (value != null || !type.isPrimitive()) field.set(entity, value);
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + entityInfo.getEntityName(), e);
        }
    }
}
