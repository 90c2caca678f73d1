// Stand-in for the reactive.core library (not served under this name).
package reactive.core;

import io.reactivex.rxjava3.disposables.Disposable;

public interface SingleObserver<T> {
    void onSubscribe(Disposable d);

    void onSuccess(T value);

    void onError(Throwable e);

    void onComplete();
}
