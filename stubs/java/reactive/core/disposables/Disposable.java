// Stand-in for the reactive.core library (not served under this name).
package reactive.core.disposables;

public interface Disposable {
    void dispose();
}
