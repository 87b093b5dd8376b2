/*
 * An in-memory Bucket4j proxy manager that keeps each bucket's state in a concurrent map keyed by
 * bucket key. Limits therefore apply only within this JVM and reset on restart. Async calls run
 * synchronously and return futures that are already completed.
 */
package com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j;

import io.github.bucket4j.distributed.proxy.AbstractProxyManager;
import io.github.bucket4j.distributed.proxy.ClientSideConfig;
import io.github.bucket4j.distributed.remote.MutableBucketEntry;
import io.github.bucket4j.distributed.remote.CommandResult;
import io.github.bucket4j.distributed.remote.RemoteBucketState;
import io.github.bucket4j.distributed.remote.Request;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class LocalMapProxyManager extends AbstractProxyManager<String> {

    protected final Map<String, RemoteBucketState> buckets = new ConcurrentHashMap<>();

    public LocalMapProxyManager() {
        this(ClientSideConfig.getDefault());
    }

    public LocalMapProxyManager(ClientSideConfig clientSideConfig) {
        super(clientSideConfig);
    }

    @Override
    protected <T> CommandResult<T> execute(String key, Request<T> request) {
        Long clientSideTime = request.getClientSideTime();
        // Bucket4j works in nanoseconds, so without a client-side time the wall clock in
        // milliseconds is scaled: 1,000 ms becomes 1,000,000,000 ns.
        long timeNanos = clientSideTime != null ? clientSideTime : System.currentTimeMillis() * 1000000L;
        AtomicReference<CommandResult<T>> resultRef = new AtomicReference<>();
        // compute holds the key while the command runs, so concurrent consumers of one bucket are
        // serialized. The result leaves through the reference because the lambda must return the
        // new state.
        buckets.compute(key, (k, state) -> {
            MutableBucketEntry wrapper = new MutableBucketEntry(state);
            resultRef.set(request.getCommand().execute(wrapper, timeNanos));
            // Unchanged state is returned as it was, so a command that does not modify a missing
            // key leaves no entry behind.
            return wrapper.isStateModified() ? wrapper.get() : state;
        });
        return resultRef.get();
    }

    @Override
    protected <T> CompletableFuture<CommandResult<T>> executeAsync(String key, Request<T> request) {
        CommandResult<T> result = execute(key, request);
        return CompletableFuture.completedFuture(result);
    }

    @Override
    protected CompletableFuture<Void> removeAsync(String key) {
        buckets.remove(key);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void removeProxy(String key) {
        // Removing an entry resets that bucket; the next build recreates it from its configuration
        // supplier.
        buckets.remove(key);
    }

    public boolean isAsyncModeSupported() {
        return true;
    }

    public void clear() {
        buckets.clear();
    }

}
