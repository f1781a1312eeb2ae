// Stands in for objectbox-java 2.9.1's io.objectbox.Cursor: ObjectBox's native store serves no Linux Arm library,
// so on Arm this folder keeps the store in memory. A generated cursor's put() hands its values to the collect
// calls; these gather them (a property id of 0 means "no value") and the completing call writes them to BoxStore.
package io.objectbox;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Cursor<T> implements Closeable {
    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 2;
    private static final Map<Long, Cursor<?>> openCursors = new ConcurrentHashMap<>();

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;
    private Map<Integer, Object> collected = new HashMap<>();

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
        openCursors.put(cursor, this);
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    @Override
    public void close() {
        // The library's close destroys the native cursor; this one only drops the handle from
        // openCursors and leaves any collected values on the object.
        openCursors.remove(cursor);
    }

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
            int idBA1, byte[] valueBA1,
            int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
            int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
            int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        return collect(cursor, keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                idBA1, valueBA1 == null ? null : valueBA1.clone(), idLong1, valueLong1, idLong2, valueLong2,
                idLong3, valueLong3, idInt1, valueInt1, idInt2, valueInt2, idInt3, valueInt3,
                idFloat1, valueFloat1, idDouble1, valueDouble1);
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2,
            int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return collect(cursor, keyIfComplete, flags, idStr1, valueStr1, idStr2, valueStr2, idStr3, valueStr3,
                idStr4, valueStr4);
    }

    protected static long collect002033(long cursor, long keyIfComplete, int flags,
            int idLong1, long valueLong1, int idLong2, long valueLong2,
            int idFloat1, float valueFloat1, int idFloat2, float valueFloat2, int idFloat3, float valueFloat3,
            int idDouble1, double valueDouble1, int idDouble2, double valueDouble2, int idDouble3, double valueDouble3) {
        return collect(cursor, keyIfComplete, flags, idLong1, valueLong1, idLong2, valueLong2,
                idFloat1, valueFloat1, idFloat2, valueFloat2, idFloat3, valueFloat3,
                idDouble1, valueDouble1, idDouble2, valueDouble2, idDouble3, valueDouble3);
    }

    /**
     * The library's collect calls are native; these instead look up the Java cursor by its handle
     * in openCursors and gather the values of each put in its collected map until the completing
     * call.
     */
    private static long collect(long cursor, long keyIfComplete, int flags, Object... idsAndValues) {
        Cursor<?> open = openCursors.get(cursor);
        if ((flags & PUT_FLAG_FIRST) != 0) open.collected = new HashMap<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            int propertyId = (Integer) idsAndValues[i];
            if (propertyId != 0) open.collected.put(propertyId, idsAndValues[i + 1]);
        }
        if ((flags & PUT_FLAG_COMPLETE) == 0) return 0;
        return open.boxStoreForEntities.write(open.entityInfo, keyIfComplete, open.collected);
    }
}
