package app.core;

/**
 * Listener that ConfigHolder holds; TransactionManager calls complete() after a successful request.
 */
public interface Completable {
    void complete();
}
