// The stand-in server's console: reads lines from standard input (typed or piped) and runs each
// as a verb below, or else as a server command run by the console ("bp list"). The server ticks
// at 20 ticks a second between lines. To add a verb, add one entry to the verbs map.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A reader thread feeds lines through a queue to main, which ticks the scheduler every 50 ms and
 * runs each line in between. Each verb fires the events it stands for, with less follow-up than
 * the server gives.
 */
public class Console {
    private static final long TICK_NANOS = 50_000_000L;

    /** One console verb; a holds the line's words, a[0] being the verb. */
    private interface Verb {
        void run(String[] a) throws Exception;
    }

    private final Server server;
    private final Map<String, Verb> verbs = new LinkedHashMap<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread");
        t.setDaemon(true);
        return t;
    });

    public Console(Server server) {
        this.server = server;
        verbs.put("join", a -> server.join(a[1]));
        verbs.put("quit", a -> server.quit(player(a[1])));
        verbs.put("op", a -> server.getOfflinePlayer(a[1]).setOp(true));
        verbs.put("perm", a -> server.getOfflinePlayer(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3])));
        verbs.put("as", a -> server.dispatchCommand(player(a[1]), rest(a, 2)));
        verbs.put("tab", a -> server.print("[tab] " + server.tabComplete(player(a[1]), rest(a, 2))));
        verbs.put("wait", a -> waitTicks(Integer.parseInt(a[1])));
        verbs.put("setblock", a -> server.getWorld(a[1]).setType(Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                Integer.parseInt(a[4]), Material.valueOf(a[5].toUpperCase(Locale.ROOT))));
        verbs.put("move", this::move);
        verbs.put("tp", this::teleport);
        verbs.put("damage", a -> {
            EntityDamageEvent e = new EntityDamageEvent(player(a[1]),
                    EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)));
            server.getPluginManager().callEvent(e);
            // No health is taken either way: the amount in a[3] is only printed and the event is
            // built without it, whereas the server applies the damage after an uncancelled event.
            server.print(a[1] + (e.isCancelled() ? " took no damage (cancelled)" : " took " + a[3] + " " + a[2] + " damage"));
        });
        verbs.put("gamemode", a -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT))));
        verbs.put("respawn", a -> {
            Player p = player(a[1]);
            p.setLocation(new Location(server.getWorld("world"), 0.5, 65, 0.5));
            server.getPluginManager().callEvent(new PlayerRespawnEvent(p));
        });
        verbs.put("kick", a -> {
            PlayerKickEvent e = new PlayerKickEvent(player(a[1]));
            server.getPluginManager().callEvent(e);
            if (!e.isCancelled()) server.quit(e.getPlayer());
        });
        verbs.put("click", this::click);
        verbs.put("close", a -> player(a[1]).closeInventory());
        verbs.put("inv", this::printInventory);
        verbs.put("chat", this::chat);
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player online named " + name);
        return p;
    }

    private static String rest(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    /** Runs one console line; false once the server is to stop. */
    public boolean execute(String line) {
        String[] a = line.split(" ", -1);
        if (line.isBlank()) return true;
        if (a[0].equals("stop")) return false;
        Verb verb = verbs.get(a[0]);
        try {
            if (verb != null) {
                verb.run(a);
            } else {
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (Exception e) {
            server.print("[console] Cannot run '" + line + "': " + e);
        }
        return true;
    }

    /** The server ticks on for that many ticks, at 20 a second. */
    public void waitTicks(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            Thread.sleep(TICK_NANOS / 1_000_000);
            server.getScheduler().tick();
        }
    }

    private void move(String[] a) {
        Player p = player(a[1]);
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                Double.parseDouble(a[4]), a.length > 6 ? Float.parseFloat(a[5]) : from.getYaw(),
                a.length > 6 ? Float.parseFloat(a[6]) : from.getPitch());
        p.setLocation(to);
        p.setMotion(new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()));
        // Handlers get a copy of the destination, so a changed destination is ignored; the server
        // would move the player to the event's destination.
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to.clone());
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            p.setLocation(from);
            server.print(a[1] + " was moved back (move cancelled)");
            return;
        }
        Block feet = to.getBlock();
        if (feet.getType().name().endsWith("_PRESSURE_PLATE")) {
            server.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.PHYSICAL, feet));
        }
    }

    private void teleport(String[] a) {
        Player p = player(a[1]);
        World world = server.getWorld(a[2]);
        if (world == null) throw new IllegalArgumentException("No world named " + a[2]);
        Location from = p.getLocation();
        Location to = new Location(world, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
        PlayerTeleportEvent e = new PlayerTeleportEvent(p, from, to, a.length > 6
                ? PlayerTeleportEvent.TeleportCause.valueOf(a[6].toUpperCase(Locale.ROOT))
                : PlayerTeleportEvent.TeleportCause.COMMAND);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            server.print(a[1] + " was not teleported (cancelled)");
            return;
        }
        // The player goes to the parsed destination even if a handler changed the event's, unlike
        // the server.
        p.setLocation(to);
        server.print(a[1] + " teleported to " + to);
        if (from.getWorld() != world) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(p, from.getWorld()));
        }
    }

    private void click(String[] a) {
        Player p = player(a[1]);
        Inventory inv = p.getOpenInventory().getTopInventory();
        if (inv == null) throw new IllegalStateException(a[1] + " has no inventory open");
        InventoryClickEvent e = new InventoryClickEvent(p, inv, Integer.parseInt(a[2]),
                a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
        server.getPluginManager().callEvent(e);
        // No item moves whether or not the click is cancelled; only the outcome is printed.
        server.print(a[1] + " clicked slot " + a[2] + (e.isCancelled() ? " (cancelled)" : " (not cancelled)"));
    }

    private void printInventory(String[] a) {
        Inventory inv = player(a[1]).getOpenInventory().getTopInventory();
        if (inv == null) {
            server.print(a[1] + " has no inventory open");
            return;
        }
        server.print(a[1] + " sees '" + inv.getTitle() + "'");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                String name = item.hasItemMeta() ? item.getItemMeta().getDisplayName() : "";
                server.print("  " + slot + ": " + item.getType() + " " + name);
            }
        }
    }

    /** Chat runs off the main thread, as on the real server; the console waits for it. */
    private void chat(String[] a) throws Exception {
        Player p = player(a[1]);
        String text = rest(a, 2);
        chatThread.submit(() -> {
            AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text);
            server.getPluginManager().callEvent(e);
            // The original text is printed, so a handler's changes to the event do not show,
            // unlike the server, which sends the event's formatted message.
            if (!e.isCancelled()) server.print("<" + p.getName() + "> " + text);
        }).get();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        Console console = new Console(server);
        server.start();
        boolean echo = System.console() == null;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                server.getScheduler().tick();
                nextTick += TICK_NANOS;
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.NANOSECONDS);
            if (line == null) continue;
            if (echo) server.print("> " + line);
            if (!console.execute(line)) break;
            nextTick = Math.max(nextTick, System.nanoTime());
        }
        server.stop();
        System.exit(0);
    }
}
