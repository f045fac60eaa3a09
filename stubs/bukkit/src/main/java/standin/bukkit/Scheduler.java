// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread, ticking 20 times a second, and an asynchronous pool. Jobs handed in with
 * {@link #call} run on the main thread between ticks; tasks run on the tick they are due.
 */
final class Scheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final ConcurrentHashMap<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async;
    private final Thread main;
    private volatile boolean running = true;
    private volatile long tick;

    Scheduler(String name) {
        AtomicInteger workers = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + " async worker #" + workers.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.main = new Thread(this::loop, name + " main thread");
        this.main.setDaemon(true);
    }

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, boolean sync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }


        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                if (owner != null) {
                    owner.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                            + " generated an exception while executing task " + id, t);
                } else {
                    t.printStackTrace();
                }
            }
        }
    }

    void start() {
        main.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    long currentTick() {
        return tick;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (job != null) {
                    try {
                        job.run();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    continue;
                }
            } catch (InterruptedException e) {
                break;
            }
            next += TICK_NANOS;
            tick++;
            List<Task> due = new ArrayList<>();
            for (Task t : tasks.values()) {
                if (t.due <= tick) {
                    due.add(t);
                }
            }
            due.sort(Comparator.comparingInt(t -> t.id));
            for (Task t : due) {
                if (t.cancelled) {
                    continue;
                }
                if (t.period > 0) {
                    t.due = tick + t.period;
                } else {
                    tasks.remove(t.id);
                }
                if (t.sync) {
                    t.run();
                } else {
                    async.execute(t);
                }
            }
        }
    }

    /** Runs a job on the main thread (at once when already there) and waits for its result. */
    <T> T call(Supplier<T> job) {
        if (isMainThread()) {
            return job.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                result.complete(job.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return join(result);
    }

    /** Queues a job for the main thread without waiting for it. */
    void post(Runnable job) {
        jobs.add(job);
    }

    /** Runs a job on the asynchronous pool and waits for it. */
    void callAsync(Runnable job) {
        join(CompletableFuture.runAsync(job, async));
    }

    static <T> T join(CompletableFuture<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Blocks the calling thread until the main thread has run the given number of ticks. */
    void waitTicks(long ticks) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Task t = new Task(null, () -> done.complete(null), true, ticks, -1);
        tasks.put(t.id, t);
        join(done);
    }

    void stop() {
        running = false;
        main.interrupt();
        try {
            main.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Task schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, task, sync, delay, period);
        if (!sync && delay <= 0 && period <= 0) {
            async.execute(t);
        } else {
            tasks.put(t.id, t);
        }
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    /**
     * A zero or negative period becomes one here, so the task repeats every tick; CraftBukkit
     * turns only a period of zero into one and runs a task with a negative period once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks.values()) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }

    @Override
    public Executor getMainThreadExecutor(Plugin plugin) {
        return command -> runTask(plugin, command);
    }
}
