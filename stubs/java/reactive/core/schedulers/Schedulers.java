// Stand-in for the reactive.core library (not served under this name): hands on to RxJava 3.
package reactive.core.schedulers;

import io.reactivex.rxjava3.core.Scheduler;

public final class Schedulers {
    public static Scheduler io() {
        return io.reactivex.rxjava3.schedulers.Schedulers.io();
    }
}
