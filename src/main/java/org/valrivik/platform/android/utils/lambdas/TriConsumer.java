/*
 * A three-argument action that returns nothing.
 */
package org.valrivik.platform.android.utils.lambdas;

public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
