/*
 * Keeps players out of worlds whose lower-cased name or environment is on a blocklist, with NETHER
 * and THE_END always included. Portal and teleport handlers cancel any trip into a blocked world.
 * Move, world-change and join handlers, the startup loop and a repeating watchdog record each
 * player's last location in an allowed world, keyed by UUID. A player found inside a blocked world
 * is sent by forceReturn to that location, or else to a fallback world's spawn, or else kicked.
 * loadSettings runs before the listeners and watchdog start, because isBlocked reads the sets it
 * fills.
 */
package id.cadera.dimensionguard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CdrDimensionGuard extends JavaPlugin implements Listener {
    /**
     * Holds clones of locations that passed isUsableSafeLocation when stored; forceReturn checks
     * them again before use.
     */
    private final Map<UUID, Location> lastSafeLocation = new HashMap<>();
    /**
     * Time of each player's last deny chat message, in epoch milliseconds; deny compares it
     * against messageCooldownMs.
     */
    private final Map<UUID, Long> lastMessageAt = new HashMap<>();
    /**
     * Lower-cased world names, matched against the lower-cased world name in isBlocked.
     */
    private final Set<String> blockedWorldNames = new HashSet<>();
    /**
     * Upper-cased environment enum names such as NETHER, matched in isBlocked.
     */
    private final Set<String> blockedEnvironments = new HashSet<>();

    private boolean enabled;
    private boolean blockVanillaPortals;
    private boolean logAttempts;
    private String denyMessage;
    private String fallbackWorldName;
    private long messageCooldownMs;
    private long watchdogPeriodTicks;

    @Override
    public void onEnable() {
        // Writes the bundled config if none exists, so loadSettings reads real keys rather than
        // only its defaults.
        saveDefaultConfig();
        loadSettings();

        Bukkit.getPluginManager().registerEvents(this, this);

        // A period of 0 turns the watchdog off. loadSettings clamps negative values to 0, so they
        // also turn it off.
        if (watchdogPeriodTicks > 0L) {
            Bukkit.getScheduler().runTaskTimer(this, this::runWatchdog, 1L, watchdogPeriodTicks);
        }

        // Checks players who are already online when the plugin enables, since no join event fires
        // for them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isBlocked(player.getWorld())) {
                Bukkit.getScheduler().runTask(this, () -> forceReturn(player, "startup-watchdog"));
            } else {
                rememberSafe(player, player.getLocation());
            }
        }

        getLogger().info("CdrDimensionGuard v" + getDescription().getVersion() + " enabled.");
        getLogger().info("Hard blacklist active for environments: " + blockedEnvironments);
        getLogger().info("Blocked world names: " + blockedWorldNames);
        getLogger().info("No OP/permission bypass is implemented.");
    }

    private void loadSettings() {
        FileConfiguration cfg = getConfig();
        enabled = cfg.getBoolean("enabled", true);
        blockVanillaPortals = cfg.getBoolean("block-vanilla-portals", true);
        logAttempts = cfg.getBoolean("log-attempts", true);
        denyMessage = cfg.getString("message", "&c&lDIMENSI TERKUNCI &8» &7Kamu tidak dapat memasuki Nether atau The End.");
        fallbackWorldName = cfg.getString("fallback-world", "world");
        // Negative values clamp to 0. A cooldown of -100 therefore becomes 0, and every denial
        // sends the chat message.
        messageCooldownMs = Math.max(0L, cfg.getLong("message-cooldown-ms", 1500L));
        watchdogPeriodTicks = Math.max(0L, cfg.getLong("watchdog-period-ticks", 5L));

        blockedWorldNames.clear();
        for (String worldName : cfg.getStringList("blocked-worlds")) {
            if (worldName != null && !worldName.isBlank()) {
                // Blank and null entries are dropped. Lower-casing lets "World_Nether" in the
                // config match a world named "world_nether".
                blockedWorldNames.add(worldName.toLowerCase(Locale.ROOT));
            }
        }

        blockedEnvironments.clear();
        for (String env : cfg.getStringList("blocked-environments")) {
            if (env != null && !env.isBlank()) {
                blockedEnvironments.add(env.toUpperCase(Locale.ROOT));
            }
        }
        // Keep hard blacklist non-negotiable even if config is damaged.
        blockedEnvironments.add("NETHER");
        blockedEnvironments.add("THE_END");
    }

    /**
     * HIGHEST priority with ignoreCancelled false means this handler runs even if an earlier
     * handler uncancelled or cancelled the event. It also sees any destination those earlier
     * handlers set.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPortal(PlayerPortalEvent event) {
        if (!enabled) return;

        String cause = event.getCause() == null ? "UNKNOWN" : event.getCause().name();
        boolean portalCause = cause.equals("NETHER_PORTAL") || cause.equals("END_PORTAL") || cause.equals("END_GATEWAY");
        // Either a vanilla portal cause, when block-vanilla-portals is on, denies the trip even if
        // the destination is allowed, or a blocked destination denies it whatever the cause.
        if ((blockVanillaPortals && portalCause) || isBlocked(event.getTo())) {
            // The from-location is recorded only when allowed, so a player standing in a blocked
            // world never gets that world saved as their return point.
            if (!isBlocked(event.getFrom())) {
                rememberSafe(event.getPlayer(), event.getFrom());
            }
            event.setCancelled(true);
            deny(event.getPlayer(), "portal:" + cause);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!enabled) return;
        // Only teleports whose destination is blocked are cancelled. A teleport out of a blocked
        // world into an allowed one passes through.
        if (!isBlocked(event.getTo())) return;

        if (!isBlocked(event.getFrom())) {
            rememberSafe(event.getPlayer(), event.getFrom());
        }
        event.setCancelled(true);
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        deny(event.getPlayer(), "teleport:" + (cause == null ? "UNKNOWN" : cause.name()));
    }

    /**
     * MONITOR with ignoreCancelled true records only moves that actually happened.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!enabled) return;
        Location to = event.getTo();
        if (to == null) return;
        if (!isBlocked(to)) {
            // A location is stored only when the block coordinates change. Going from x 10.2 to
            // 10.8 stays in block 10 and skips the clone.
            if (!sameBlock(event.getFrom(), to)) {
                rememberSafe(event.getPlayer(), to);
            }
            return;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        if (isBlocked(player.getWorld())) {
            // The teleport is deferred one tick through the scheduler rather than done inside the
            // world-change event.
            Bukkit.getScheduler().runTask(this, () -> forceReturn(player, "world-change-failsafe"));
        } else {
            rememberSafe(player, player.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        // Deferred one tick. The player may disconnect in between, hence the isOnline check.
        Bukkit.getScheduler().runTask(this, () -> {
            if (!player.isOnline()) return;
            if (isBlocked(player.getWorld())) {
                forceReturn(player, "join-failsafe");
            } else {
                rememberSafe(player, player.getLocation());
            }
        });
    }

    /**
     * Catches players who reach a blocked world by any route the event handlers did not cancel.
     */
    private void runWatchdog() {
        if (!enabled) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (isBlocked(player.getWorld())) {
                forceReturn(player, "watchdog");
            }
        }
    }

    private void forceReturn(Player player, String reason) {
        // Both guards exist because callers schedule this method. By the time it runs, the player
        // may have left or already been moved out.
        if (!player.isOnline()) return;
        if (!isBlocked(player.getWorld())) return;

        Location safe = lastSafeLocation.get(player.getUniqueId());
        // The stored location is checked again, so one whose world is now null or blocked is
        // skipped.
        if (safe != null && isUsableSafeLocation(safe)) {
            player.teleport(safe);
            deny(player, reason);
            return;
        }

        World fallback = findFallbackWorld();
        if (fallback != null) {
            Location spawn = fallback.getSpawnLocation();
            player.teleport(spawn);
            // The spawn is recorded so that a later return uses it directly.
            rememberSafe(player, spawn);
            deny(player, reason + ":fallback-spawn");
            return;
        }

        getLogger().severe("No safe world exists. Kicking " + player.getName() + " to enforce the dimension blacklist.");
        // This is the last resort, used when every loaded world is blocked.
        player.kickPlayer(color(denyMessage));
    }

    /**
     * Tries the configured world if it exists and is unblocked, then the first unblocked NORMAL
     * world, then any unblocked world. It returns null only when none qualify.
     */
    private World findFallbackWorld() {
        if (fallbackWorldName != null && !fallbackWorldName.isBlank()) {
            World configured = Bukkit.getWorld(fallbackWorldName);
            if (configured != null && !isBlocked(configured)) return configured;
        }
        for (World world : Bukkit.getWorlds()) {
            if (!isBlocked(world) && "NORMAL".equalsIgnoreCase(world.getEnvironment().name())) {
                return world;
            }
        }
        for (World world : Bukkit.getWorlds()) {
            if (!isBlocked(world)) return world;
        }
        return null;
    }

    private void rememberSafe(Player player, Location location) {
        if (!isUsableSafeLocation(location)) return;
        lastSafeLocation.put(player.getUniqueId(), location.clone());
    }

    private boolean isUsableSafeLocation(Location location) {
        return location != null && location.getWorld() != null && !isBlocked(location.getWorld());
    }

    private boolean isBlocked(Location location) {
        return location != null && location.getWorld() != null && isBlocked(location.getWorld());
    }

    /**
     * A null world counts as not blocked, so callers fall through to their allowed-world path.
     */
    private boolean isBlocked(World world) {
        if (world == null) return false;
        String name = world.getName().toLowerCase(Locale.ROOT);
        String env = world.getEnvironment().name().toUpperCase(Locale.ROOT);
        return blockedWorldNames.contains(name) || blockedEnvironments.contains(env);
    }

    private boolean sameBlock(Location a, Location b) {
        if (a == null || b == null) return false;
        // Worlds are compared by reference. Locations in different worlds never count as the same
        // block.
        if (a.getWorld() != b.getWorld()) return false;
        return a.getBlockX() == b.getBlockX()
                && a.getBlockY() == b.getBlockY()
                && a.getBlockZ() == b.getBlockZ();
    }

    private void deny(Player player, String reason) {
        long now = System.currentTimeMillis();
        long last = lastMessageAt.getOrDefault(player.getUniqueId(), 0L);
        // With a 1500 ms cooldown, a last message at 1000 and now at 2200, the gap of 1200 is
        // under the cooldown, so no message is sent. A player with no entry defaults to 0, so the
        // first denial always sends. Logging below happens regardless of the cooldown.
        if (now - last >= messageCooldownMs) {
            player.sendMessage(color(denyMessage));
            lastMessageAt.put(player.getUniqueId(), now);
        }
        if (logAttempts) {
            getLogger().info("DENIED " + player.getName() + " -> " + reason);
        }
    }

    private String color(String input) {
        if (input == null) return "";
        // Turns every ampersand into the section sign used for legacy colour codes, so "&c"
        // becomes "§c". A literal ampersand in the text is converted too.
        return input.replace('&', '§');
    }
}
