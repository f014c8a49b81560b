// Stand-in for the server that loads Bukkit plugins, run by console commands (not a Minecraft server).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private record Task(Runnable run, long at, long period) {}

    final List<World> worlds = new ArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final File folder;
    private final File[] plugins;
    private long tick;

    public static void main(String[] args) {
        new BufferedReader(new InputStreamReader(System.in)).lines().forEach(new Server(new File("."))::command);
    }

    public Server(File folder, File... plugins) {
        this.folder = folder;
        this.plugins = plugins;
        Bukkit.server = this;
        command("world world NORMAL");
        command("world world_nether NETHER");
        command("world world_the_end THE_END");
        command("reload");
    }

    private void loadPlugins() throws Exception {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File file : plugins.length > 0 || jars == null ? plugins : jars) {
            var loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            Map<?, ?> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
            String name = (String) description.get("name");
            var plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(name, String.valueOf(description.get("version")), new File(folder, "plugins/" + name));
            plugin.onEnable();
        }
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /**
     * runTask and runTaskTimer return nothing here, unlike Bukkit's scheduler, which returns a
     * task handle.
     */
    public void runTask(JavaPlugin plugin, Runnable run) {
        runTaskTimer(plugin, run, 1, 0);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(run, tick + delay, period));
    }

    private void call(Object event) {
        for (Handler handler : handlers) {
            boolean skip = handler.info().ignoreCancelled() && event instanceof PlayerMoveEvent move && move.isCancelled();
            if (skip || handler.method().getParameterTypes()[0] != event.getClass()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler ends the whole dispatch and command prints an error line,
                // whereas Bukkit logs the handler's exception and still calls the remaining
                // handlers.
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    public boolean move(PlayerMoveEvent event) {
        call(event);
        if (!event.isCancelled()) arrive(event.getPlayer(), event.getTo());
        else System.out.println(event.getClass().getSimpleName() + " cancelled: " + event.getPlayer().getName() + " -> " + event.getTo());
        return !event.isCancelled();
    }

    private void arrive(Player player, Location to) {
        World from = player.getWorld();
        player.location = to;
        System.out.println(player.getName() + " -> " + to);
        if (from != to.getWorld()) call(new PlayerChangedWorldEvent(player));
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException("unknown player: " + name);
        return player;
    }

    /** The spawn of the last-named world, else of world. */
    private Location spawn(String[] args) {
        String name = args.length > 2 ? args[args.length - 1] : "world";
        World world = Bukkit.getWorld(name);
        if (world == null) throw new IllegalArgumentException("unknown world: " + name);
        return world.getSpawnLocation();
    }

    public void command(String line) {
        String[] args = line.split(" ");
        try {
            switch (args[0]) {
                case "world" -> worlds.add(new World(args[1], World.Environment.valueOf(args[2])));
                case "join" -> {
                    Player player = new Player(args[1], spawn(args));
                    players.put(args[1], player);
                    System.out.println(args[1] + " joined at " + player.location);
                    call(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    player(args[1]).online = false;
                    System.out.println(args[1] + " quit");
                }
                case "move" -> {
                    Player player = player(args[1]);
                    move(new PlayerMoveEvent(player, player.getLocation(), new Location(player.getWorld(),
                            Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]))));
                }
                case "portal" -> move(new PlayerPortalEvent(player(args[1]), player(args[1]).getLocation(), spawn(args), TeleportCause.valueOf(args[2])));
                case "tp" -> move(new PlayerTeleportEvent(player(args[1]), player(args[1]).getLocation(), spawn(args), TeleportCause.COMMAND));
                // respawn fires no event at all, where Bukkit would fire a PlayerRespawnEvent.
                case "respawn" -> arrive(player(args[1]), spawn(args));
                case "tick" -> {
                    for (int n = args.length > 1 ? Integer.parseInt(args[1]) : 1; n > 0; n--) tick();
                }
                case "list" -> Bukkit.getOnlinePlayers().forEach(player -> System.out.println(player.getName() + " in " + player.location));
                case "reload" -> {
                    // Plugins are enabled again as new instances with no disable step, unlike
                    // Bukkit's reload, which disables them first.
                    handlers.clear();
                    tasks.clear();
                    loadPlugins();
                }
                default -> System.out.println("unknown command: " + line);
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    private void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.at() > tick) continue;
            tasks.remove(task);
            if (task.period() > 0) tasks.add(new Task(task.run(), task.at() + task.period(), task.period()));
            task.run().run();
        }
    }
}
