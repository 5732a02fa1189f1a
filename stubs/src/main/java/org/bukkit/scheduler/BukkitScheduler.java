// Stand-in for the Bukkit API's scheduler: 20 ticks a second, driven by the stand-in console
// (or by a test, which may run ticks at once). Sync tasks run on the thread that ticks; async
// ones on another thread, and a tick waits for the async runs it started.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async task");
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;
    private long currentTick;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, plugin, r, sync, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(plugin, r, true, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return schedule(plugin, r, true, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return schedule(plugin, r, true, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) { return schedule(plugin, r, false, 0, 0); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable r, long delay, long period) {
        return schedule(plugin, r, false, delay, period);
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.getOwner() == plugin) task.cancel();
        }
    }

    /** Runs one tick: every task that is due, sync ones here, async ones on another thread. */
    public void tick() {
        currentTick++;
        List<Future<?>> started = new ArrayList<>();
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
                continue;
            }
            if (task.nextRun > currentTick) continue;
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.sync) {
                run(task);
            } else {
                started.add(async.submit(() -> run(task)));
            }
        }
        for (Future<?> f : started) {
            try {
                f.get();
            } catch (Exception ignored) {
                // run() has logged it
            }
        }
    }

    private void run(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                    + task.getOwner().getName() + " generated an exception", t);
        }
    }

    public void shutdown() {
        for (BukkitTask task : tasks) task.cancel();
        tasks.clear();
        async.shutdown();
    }
}
