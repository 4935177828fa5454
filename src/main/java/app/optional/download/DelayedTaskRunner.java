/*
 * Runs tasks on a dedicated HandlerThread and accepts posts even before that thread's looper
 * exists. Until the looper thread has created its Handler, postDelayed keeps each task and its
 * delay in pendingTasks. When the looper is prepared, the thread assigns the handler under the
 * shared lock and then drains the queue onto it. start() must be called, or queued tasks never
 * run.
 */
package app.optional.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meituan.robust.ChangeQuickRedirect;
import com.meituan.robust.PatchProxy;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DelayedTaskRunner {
    public static ChangeQuickRedirect changeQuickRedirect;
    private Handler handler;
    private Object lock = new Object();
    private LooperThread looperThread;
    /**
     * A concurrent queue, because caller threads add to it while the looper thread polls it during
     * the drain.
     */
    private Queue<PendingTask> pendingTasks = new ConcurrentLinkedQueue<>();

    public DelayedTaskRunner(String name) {
        this.looperThread = new LooperThread(name);
    }

    public void start() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "dd66e60fe5dbdfae35a3d05ec78169ae") == null) {
            this.looperThread.start();
        }
    }

    public void post(Runnable task) {
        if (PatchProxy.proxy(new Object[]{task}, this, changeQuickRedirect, false, "a299bcf3346b48d0e35e81dcee408a96") == null) {
            // A zero delay queues the task to run as soon as the looper reaches it.
            postDelayed(task, 0);
        }
    }

    public void postDelayed(Runnable task, long delayMillis) {
        if (PatchProxy.proxy(new Object[]{task, delayMillis}, this, changeQuickRedirect, false, "49d64f885ed368c6151c7b2e0814610c") != null) {
            return;
        }
        // The unlocked check is the fast path once the handler exists. The re-check under lock
        // decides whether the task is queued or posted directly.
        if (this.handler == null) {
            synchronized (this.lock) {
                // The looper thread has not created its handler yet: keep the task until it has.
                if (this.handler == null) {
                    this.pendingTasks.add(new PendingTask(task, delayMillis));
                    return;
                }
            }
        }
        // Once the handler exists, the delay counts from this call.
        this.handler.postDelayed(task, delayMillis);
    }

    public class LooperThread extends HandlerThread {
        public static ChangeQuickRedirect changeQuickRedirect;

        LooperThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, "bcfff48f36246ebfc5b855be463c14b0") == null) {
                super.onLooperPrepared();
                final Looper looper = getLooper();
                // Assigning under the same lock as the check in postDelayed means every post
                // either sees the handler or has already queued its task. Any task it queued is
                // then picked up by the drain below.
                synchronized (DelayedTaskRunner.this.lock) {
                    DelayedTaskRunner.this.handler = new Handler(looper);
                }
                // Delays restart at drain time. A task posted with 500 ms before start() runs
                // about 500 ms after the looper is prepared.
                while (!DelayedTaskRunner.this.pendingTasks.isEmpty()) {
                    PendingTask pendingTask = DelayedTaskRunner.this.pendingTasks.poll();
                    DelayedTaskRunner.this.handler.postDelayed(pendingTask.task, pendingTask.delayMillis);
                }
            }
        }
    }

    public class PendingTask {
        public Runnable task;
        public long delayMillis;

        public PendingTask(Runnable task, long delayMillis) {
            this.task = task;
            this.delayMillis = delayMillis;
        }
    }
}
