/*
 * Holds submitted work back until start() is called, then runs it one task at a time on a single
 * worker thread. Each submitted task is wrapped so that it first waits on a one-shot latch. The
 * first wrapped task therefore blocks the only worker, and later ones wait in a bounded queue
 * behind it. Once start() opens the latch, tasks run in submission order without waiting. The
 * static helpers apply the same wait on the caller's own thread instead of the pool. Only the two
 * submit overloads that wrap tasks, shutdown, shutdownNow, isTerminated, awaitTermination and
 * close do work; most other ExecutorService methods throw UnsupportedOperationException.
 */
package com.amazon.weblab.mobile.util;

import android.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DelayedExecutorService implements ExecutorService, AutoCloseable {
    private final ThreadPoolExecutor delegate;
    private final CountDownLatch startLatch;

    public DelayedExecutorService() {
        // Core and maximum size are both 1, so there is exactly one worker and ordering is strict.
        // The queue holds at most 10000 waiting tasks, and ThreadPoolExecutor's default policy
        // rejects further submits with RejectedExecutionException.
        this.delegate = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<>(10000));
        // A count of 1 means a single start() opens the gate, and it never closes again.
        this.startLatch = new CountDownLatch(1);
    }

    /**
     * Blocks the calling thread, not the pool's worker, until start() has been called, then runs
     * the runnable on that same thread.
     */
    public static void runAfterStart(DelayedExecutorService executor, Runnable runnable) {
        executor.awaitStartThenRun(runnable);
    }

    public static Object callAfterStart(DelayedExecutorService executor, Callable callable) throws Exception {
        return executor.awaitStartThenCall(callable);
    }

    /**
     * An interrupt while waiting propagates as InterruptedException. When this is reached through
     * submit, the exception surfaces from the Future as an ExecutionException.
     */
    private Object awaitStartThenCall(Callable callable) throws Exception {
        startLatch.await();
        return callable.call();
    }

    private void awaitStartThenRun(Runnable runnable) {
        try {
            startLatch.await();
            runnable.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e("DelayedExecutorService", "Submit interrupted");
        }
    }

    public boolean isStarted() {
        return startLatch.getCount() == 0;
    }

    public void start() {
        // Further calls are harmless, because countDown on a zero count does nothing.
        startLatch.countDown();
    }


    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }


    @Override
    public <T> Future<T> submit(Callable<T> task) {
        Callable<T> delayedTask = () -> {
            return (T) awaitStartThenCall(task);
        };
        return delegate.submit(delayedTask);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Future<?> submit(Runnable task) {
        Runnable delayedTask = () -> {
            awaitStartThenRun(task);
        };
        return delegate.submit(delayedTask);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void close() {
        boolean isTerminated;
        if ((ExecutorService) this == ForkJoinPool.commonPool())
            return;
        if ( !(isTerminated = isTerminated()) ) {
            shutdown();
            boolean interrupted = false;
            while (!isTerminated) {
                try {
                    isTerminated = awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException ie) {
                    // on the first interrupt, cancel pending work and keep waiting
                    if (!interrupted) {
                        shutdownNow();
                        interrupted = true;
                    }
                }
            }

            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    @Override
    public void execute(Runnable command) {
        throw new UnsupportedOperationException();
    }

}
