// Stand-in for the BungeeCord proxy scheduler (TaskScheduler of the real API), not the real proxy.
package standin.bungee;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs tasks on pooled daemon threads, as BungeeCord has no main thread. */
final class StandInScheduler implements TaskScheduler {

    private final Logger logger;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8, r -> {
        Thread t = new Thread(r, "Bungee stand-in scheduler");
        t.setDaemon(true);
        return t;
    });

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements ScheduledTask, Runnable {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable task;
        private final boolean repeating;
        private Future<?> future;

        Task(Plugin owner, Runnable task, boolean repeating) {
            this.owner = owner;
            this.task = task;
            this.repeating = repeating;
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void cancel() {
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
        @Override public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task " + id + " of " + owner.getDescription().getName() + " encountered an exception", t);
            } finally {
                if (!repeating) tasks.remove(id);
            }
        }
    }

    private ScheduledTask submit(Task task, long delay, long period, TimeUnit unit) {
        tasks.put(task.id, task);
        task.future = period > 0 ? executor.scheduleAtFixedRate(task, delay, period, unit) : executor.schedule(task, delay, unit);
        return task;
    }

    @Override public void cancel(int id) {
        Task task = tasks.get(id);
        if (task != null) task.cancel();
    }
    @Override public void cancel(ScheduledTask task) { task.cancel(); }
    @Override public int cancel(Plugin plugin) {
        int n = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                task.cancel();
                n++;
            }
        }
        return n;
    }
    @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return submit(new Task(owner, task, false), 0, 0, TimeUnit.MILLISECONDS); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) { return submit(new Task(owner, task, false), delay, 0, unit); }
    @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) { return submit(new Task(owner, task, true), delay, period, unit); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException("not in the BungeeCord stand-in"); }

    void shutdown() {
        executor.shutdown();
    }
}
