// Stand-in for the reactive.core library (not served under this name): hands on to RxJava 3.
package reactive.core;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * At most one value, as made by Single.toObservable().
 */
public class Observable<T> {
    private final io.reactivex.rxjava3.core.Observable<T> source;

    Observable(io.reactivex.rxjava3.core.Observable<T> source) {
        this.source = source;
    }

    public Observable<T> subscribeOn(Scheduler scheduler) {
        return new Observable<>(source.subscribeOn(scheduler));
    }

    public Observable<T> observeOn(Scheduler scheduler) {
        return new Observable<>(source.observeOn(scheduler));
    }

    public Observable<T> cache() {
        return new Observable<>(source.cache());
    }

    /**
     * onSubscribe, then onSuccess followed by onComplete, or onError.
     */
    public void subscribe(SingleObserver<? super T> observer) {
        source.subscribe(new Observer<T>() {
            @Override
            public void onSubscribe(Disposable d) {
                observer.onSubscribe(d);
            }

            @Override
            public void onNext(T value) {
                observer.onSuccess(value);
            }

            @Override
            public void onError(Throwable e) {
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                observer.onComplete();
            }
        });
    }
}
