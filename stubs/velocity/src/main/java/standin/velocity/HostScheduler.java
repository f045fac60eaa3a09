// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs plug-in tasks on a pool of daemon threads, as the proxy does (it has no main thread). */
final class HostScheduler implements Scheduler {

    private final VelocityHost host;
    private final AtomicInteger count = new AtomicInteger();
    /** Tasks due now (no delay) that have not finished yet. */
    private final AtomicInteger due = new AtomicInteger();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "velocity-task-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    HostScheduler(VelocityHost host) {
        this.host = host;
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delayMillis;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delayMillis = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                boolean now = delayMillis == 0;
                if (now) {
                    due.incrementAndGet();
                }
                ScheduledFuture<?> future = executor.schedule(() -> {
                    try {
                        runnable.run();
                    } catch (Throwable t) {
                        host.logError("Task of " + plugin.getClass().getSimpleName() + " failed", t);
                    } finally {
                        if (now) {
                            due.decrementAndGet();
                        }
                    }
                }, delayMillis, TimeUnit.MILLISECONDS);
                return new ScheduledTask() {
                    @Override
                    public Object plugin() {
                        return plugin;
                    }

                    @Override
                    public void cancel() {
                        if (future.cancel(false) && now) {
                            due.decrementAndGet();
                        }
                    }
                };
            }
        };
    }

    /** Waits (at most the timeout) until no task is due and the common pool, used by futures, is quiet. */
    void awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            boolean idle = due.get() == 0 && ForkJoinPool.commonPool().isQuiescent();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void shutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
