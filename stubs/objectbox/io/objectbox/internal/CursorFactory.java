// Stands in for objectbox-java 2.9.1's io.objectbox.internal.CursorFactory: ObjectBox's native store serves no Linux
// Arm library, so on Arm this folder keeps the store in memory; the in-memory BoxStore makes its cursors through it.
package io.objectbox.internal;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

public interface CursorFactory<T> {
    Cursor<T> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities);
}
