/*
 * A two-argument function whose apply may throw exception type E.
 */
package org.valrivik.platform.android.utils.lambdas;

public interface ThrowingBiFunction<A, B, R, E extends Throwable> {
    R apply(A a, B b) throws E;
}
