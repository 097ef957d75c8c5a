package com.norretia.chrisbrown.popular;

/**
 * A piece of work that another thread may ask to stop.
 */
public interface Cancellable {
    /**
     * This only asks the work to stop; the work must poll isCancelled.
     */
    void cancel();

    boolean isCancelled();
}
