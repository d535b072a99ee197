// Stand-in for the sing-box Android library (libbox), which no registry serves.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    int len();

    String next();
}
