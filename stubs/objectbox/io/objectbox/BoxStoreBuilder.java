// Stands in for objectbox-java 2.9.1's io.objectbox.BoxStoreBuilder: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory. The database directory is worked out as the real
// builder does (filesDir/objectbox/objectbox); it marks the store as open there, and no file is written.
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BoxStoreBuilder {
    final byte[] model;
    final List<EntityInfo<?>> entityInfoList = new ArrayList<>();
    File directory = new File("objectbox");

    public BoxStoreBuilder(byte[] model) {
        this.model = model;
    }

    public BoxStoreBuilder androidContext(Object context) {
        if (context == null) throw new NullPointerException("Context may not be null");
        directory = new File(new File(((Context) context).getFilesDir(), "objectbox"), "objectbox");
        return this;
    }

    public void entity(EntityInfo<?> entityInfo) {
        entityInfoList.add(entityInfo);
    }

    public BoxStore build() {
        return new BoxStore(this);
    }
}
