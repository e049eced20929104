/*
 * mLock guards mHandler and mRunning. run publishes the handler and wakes requestStart, which
 * blocks until the handler exists, so execute and requestStop always have a handler to post to. A
 * task given from the looper thread itself runs at once, ahead of tasks already queued. Tasks from
 * other threads are posted behind them.
 */
package com.lanlara.b2c.SDK.WebRTC.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

/**
 * Runs tasks in order on one looper thread. requestStart() starts the thread, requestStop() ends it after the
 * tasks already queued; tasks given when it is not running are dropped.
 */
public class LooperExecutor extends Thread implements Executor {
    private static final String TAG = "LooperExecutor";
    private final Object mLock = new Object();
    private Handler mHandler;
    private boolean mRunning;

    public LooperExecutor() {
        super(TAG);
        // A daemon thread, so a looper left running doesn't keep the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (mLock) {
            mHandler = new Handler(Looper.myLooper());
            mLock.notifyAll();
        }
        Looper.loop();
    }

    public void requestStart() {
        synchronized (mLock) {
            if (mRunning) {
                return;
            }
            mRunning = true;
            // A thread can be started only once: requestStart after requestStop calls start again,
            // which Java rejects with IllegalThreadStateException.
            start();
            while (mHandler == null) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted while waiting for the looper");
                }
            }
        }
    }

    public void requestStop() {
        synchronized (mLock) {
            if (!mRunning) {
                return;
            }
            mRunning = false;
            // Quitting through a posted task lets the tasks queued before it run first.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (mLock) {
            if (!mRunning) {
                Log.w(TAG, "Task dropped: the executor is not running");
                return;
            }
            if (Thread.currentThread() != this) {
                mHandler.post(task);
                return;
            }
        }
        task.run();
    }
}
