// Stand-in for the reactive.core library (not served under this name): hands on to RxJava 3.
package reactive.core;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.functions.Consumer;

public class Single<T> {
    private final io.reactivex.rxjava3.core.Single<T> source;

    private Single(io.reactivex.rxjava3.core.Single<T> source) {
        this.source = source;
    }

    public static <T> Single<T> fromCallable(Callable<? extends T> callable) {
        return new Single<>(io.reactivex.rxjava3.core.Single.fromCallable(callable));
    }

    /**
     * Waits for both and gives the first one's value.
     */
    public static <T, U> Single<T> zip(Single<T> first, Single<U> second) {
        return new Single<>(io.reactivex.rxjava3.core.Single.zip(first.source, second.source, (a, b) -> a));
    }

    /**
     * A single that runs the consumer on this single's success; this single is left as it is.
     */
    public Single<T> doOnSuccess(Consumer<? super T> consumer) {
        return new Single<>(source.doOnSuccess(consumer));
    }

    public Observable<T> toObservable() {
        return new Observable<>(source.toObservable());
    }
}
