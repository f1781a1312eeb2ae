// Stands in for objectbox-java 2.9.1's io.objectbox.Transaction: ObjectBox's native store serves no Linux Arm
// library, so on Arm this folder keeps the store in memory; every write there runs under the store's lock, so a
// transaction here only marks the cursor's place in that write.
package io.objectbox;

public class Transaction {
    Transaction() {
    }
}
