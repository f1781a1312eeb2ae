// Stands in for objectbox-java 2.9.1's io.objectbox.BoxStore: ObjectBox's native store serves no Linux Arm library,
// so on Arm this folder keeps the store in memory. Each entity's rows (property id -> value) live in this store
// object; as with the real store, only one store may be open per database directory. Ids follow the model: 0 takes
// the next id of the entity's sequence, and an id of one's own is kept only where the model flags the id property
// ID_SELF_ASSIGNABLE.
package io.objectbox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class BoxStore {
    private static final int ID_SELF_ASSIGNABLE = 128;
    private static final Set<String> openDirectories = new HashSet<>();
    private static final AtomicLong cursorHandles = new AtomicLong();

    final Map<String, Table> tables = new HashMap<>();
    private final Map<Class<?>, EntityInfo<?>> entityInfos = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    static final class Table {
        final TreeMap<Long, Map<Integer, Object>> rows = new TreeMap<>();
        long sequence;
        boolean selfAssignable;
    }

    BoxStore(BoxStoreBuilder builder) {
        Map<String, int[]> model = readModel(builder.model);
        String directory = builder.directory.getAbsolutePath();
        synchronized (openDirectories) {
            // Nothing here removes a directory from openDirectories, so a second store for the
            // same directory throws for the rest of the process. The real store frees its
            // directory on close.
            if (!openDirectories.add(directory)) {
                throw new IllegalStateException("Another BoxStore is still open for this directory: " + directory);
            }
        }
        synchronized (tables) {
            for (EntityInfo<?> info : builder.entityInfoList) {
                String entity = info.getDbName();
                verify(model.get(entity), info.getEntityId(), entity);
                for (Property<?> property : info.getAllProperties()) {
                    verify(model.get(entity + "." + property.dbName), property.id, entity + "." + property.dbName);
                }
                int idFlags = model.get(entity + "." + info.getIdProperty().dbName)[1];
                tables.computeIfAbsent(entity, name -> new Table()).selfAssignable = (idFlags & ID_SELF_ASSIGNABLE) != 0;
                entityInfos.put(info.getEntityClass(), info);
            }
        }
    }

    /** Reads the model bytes ModelBuilder wrote: "Entity" and "Entity.property" to {id, flags}. */
    private static Map<String, int[]> readModel(byte[] bytes) {
        Map<String, int[]> model = new HashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        String entity = null;
        String property = null;
        try {
            while (in.available() > 0) {
                switch (in.readByte()) {
                    case 'E': entity = in.readUTF(); model.put(entity, new int[2]); break;
                    case 'e': model.get(entity)[0] = in.readInt(); in.readLong(); break;
                    case 'f': model.get(entity)[1] = in.readInt(); break;
                    case 'P': property = entity + "." + in.readUTF(); in.readInt(); model.put(property, new int[2]); break;
                    case 'p': model.get(property)[0] = in.readInt(); in.readLong(); break;
                    case 'g': model.get(property)[1] = in.readInt(); break;
                    case 'D': break;
                    default: in.readInt(); in.readLong(); break;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }

    private static void verify(int[] inModel, int id, String name) {
        if (inModel == null || inModel[0] != id) {
            throw new IllegalStateException(name + " has ID " + id + ", which does not match the model");
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            if (!entityInfos.containsKey(entityClass)) throw new IllegalArgumentException(entityClass + " is not a known entity");
            box = new Box<>(this, (EntityInfo<T>) entityInfos.get(entityClass));
            boxes.put(entityClass, box);
        }
        return box;
    }

    <T> Cursor<T> createCursor(EntityInfo<T> info) {
        return info.getCursorFactory().createCursor(new Transaction(), cursorHandles.incrementAndGet(), this);
    }

    /** The end of a cursor's put: stores a copy of the collected values under the given or the next id. */
    long write(EntityInfo<?> info, long id, Map<Integer, Object> values) {
        Table table = tables.get(info.getDbName());
        if (id == 0) {
            id = ++table.sequence;
        } else if (id > table.sequence && !table.selfAssignable) {
            throw new IllegalArgumentException("ID is higher or equal to internal ID sequence: " + id + " (vs. "
                    + (table.sequence + 1) + "). Use ID 0 (zero) to insert new entities.");
        }
        table.sequence = Math.max(table.sequence, id);
        Map<Integer, Object> row = new HashMap<>(values);
        row.put(info.getIdProperty().id, id);
        table.rows.put(id, row);
        return id;
    }
}
