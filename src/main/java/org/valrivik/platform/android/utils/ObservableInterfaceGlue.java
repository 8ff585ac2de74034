package org.valrivik.platform.android.utils;

import com.annimon.stream.function.Consumer;

import rx.Observer;

/**
 * Hands each value of a state stream to a view setter; completion and errors are ignored.
 */
public class ObservableInterfaceGlue<T> implements Observer<T> {

    private final Consumer<T> onNext;

    public ObservableInterfaceGlue(Consumer<T> onNext) {
        this.onNext = onNext;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(T t) {
        onNext.accept(t);
    }
}
