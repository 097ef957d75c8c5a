package com.norretia.chrisbrown.popular;

/**
 * Cancelled from the main thread and polled by the worker, hence the volatile flag.
 */
public class CancellationToken implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        // One-way: there is no reset, so a token serves one piece of work.
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
