// Stands in for objectbox-java 2.9.1's io.objectbox.ModelBuilder: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory. The model bytes record each builder call in order
// (a tag, then its arguments); BoxStore reads entity and property ids and flags back from them.
package io.objectbox;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ModelBuilder {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public ModelBuilder lastEntityId(int lastEntityId, long lastEntityUid) {
        return write('L', lastEntityId, lastEntityUid);
    }

    public ModelBuilder lastIndexId(int lastIndexId, long lastIndexUid) {
        return write('I', lastIndexId, lastIndexUid);
    }

    public ModelBuilder lastRelationId(int lastRelationId, long lastRelationUid) {
        return write('R', lastRelationId, lastRelationUid);
    }

    public EntityBuilder entity(String name) {
        write('E', name);
        return new EntityBuilder();
    }

    public byte[] build() {
        return bytes.toByteArray();
    }

    ModelBuilder write(char tag, Object... values) {
        try {
            out.writeByte(tag);
            for (Object value : values) {
                if (value instanceof String) out.writeUTF((String) value);
                else if (value instanceof Long) out.writeLong((Long) value);
                else out.writeInt((Integer) value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    public class EntityBuilder {
        public EntityBuilder id(int id, long uid) {
            write('e', id, uid);
            return this;
        }

        public EntityBuilder lastPropertyId(int lastPropertyId, long lastPropertyUid) {
            write('l', lastPropertyId, lastPropertyUid);
            return this;
        }

        public EntityBuilder flags(int flags) {
            write('f', flags);
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            write('P', name, type);
            return new PropertyBuilder();
        }

        public ModelBuilder entityDone() {
            return write('D');
        }
    }

    public class PropertyBuilder {
        public PropertyBuilder id(int id, long uid) {
            write('p', id, uid);
            return this;
        }

        public PropertyBuilder flags(int flags) {
            write('g', flags);
            return this;
        }
    }
}
