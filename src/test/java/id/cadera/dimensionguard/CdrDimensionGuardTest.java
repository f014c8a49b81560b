/*
 * Runs the plugin compiled under target/classes inside a console-driven server and checks what
 * that server and the plugin print to standard output. Each test calls run, which builds a fresh
 * server in a new temp folder with an optional config.yml. The test then either matches the end of
 * the output or looks for substrings. The fields out, config and server are set by run and reused
 * by then, so then must follow a run.
 */
package id.cadera.dimensionguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.Test;

/** Drives the plugin through the stand-in server's console and reads what it prints. */
public class CdrDimensionGuardTest {
    /**
     * Start of the plugin's INFO log line for a denied attempt by Al; tests append the reason,
     * such as portal:END_PORTAL.
     */
    private static final String DENIED = "[INFO] [CdrDimensionGuard] DENIED Al -> ";
    private ByteArrayOutputStream out;
    private File config;
    private Server server;

    /** Runs the commands on a new server whose config.yml holds these settings, unless null. */
    private String run(String settings, String commands) throws Exception {
        File folder = Files.createTempDirectory("server").toFile();
        config = new File(folder, "plugins/CdrDimensionGuard/config.yml");
        config.getParentFile().mkdirs();
        if (settings != null) Files.writeString(config.toPath(), settings);
        // Output is captured before the server is built, because the constructor already reloads
        // and enables the plugin; start depends on seeing that enable line.
        System.setOut(new PrintStream(out = new ByteArrayOutputStream(), true, UTF_8));
        // Passing target/classes as the plugin makes the server load those classes and their
        // plugin.yml instead of any jars in the folder.
        server = new Server(folder, new File("target/classes"));
        return then(commands);
    }

    private String then(String commands) {
        // Parts are not trimmed, and the server splits each on single spaces, so a space next to a
        // semicolon yields an unknown command.
        for (String line : commands.split(";")) server.command(line);
        // Returns everything printed since run, not only this batch, which is why the checks look
        // at the end or search for substrings.
        return out.toString(UTF_8);
    }

    private void check(String settings, String commands, String end) throws Exception {
        String printed = run(settings, commands);
        // The printed text is the failure message, so a failed check shows the whole log.
        assertTrue(printed, printed.endsWith(end));
    }

    @Test
    public void start() throws Exception {
        assertTrue(run(null, "list").contains("CdrDimensionGuard v1.0.0 enabled.") && config.isFile());
    }

    @Test
    public void settings() throws Exception {
        // Al must end in world, so the tp to ARENA was cancelled too: the entry Arena matches
        // regardless of case, and the nether stays denied even with blocked-environments empty.
        check("blocked-worlds: [Arena]\nblocked-environments: []", "world ARENA NORMAL;join Al;tp Al ARENA;tp Al world_nether;list",
                "cancelled: Al -> world_nether 0 64 0\nAl in world 0 64 0\n");
    }

    @Test
    public void portalEntry() throws Exception {
        check(null, "join Al;portal Al NETHER_PORTAL world_nether;list", "cancelled: Al -> world_nether 0 64 0\nAl in world 0 64 0\n");
    }

    @Test
    public void teleportEntry() throws Exception {
        check(null, "join Al;tp Al world_the_end;world lobby NORMAL;tp Al lobby", "cancelled: Al -> world_the_end 0 64 0\nAl -> lobby 0 64 0\n");
    }

    @Test
    public void safeLocation() throws Exception {
        // respawn moves Al into the nether without any move event; the tick then sends Al back to
        // 7 64 9, the last allowed spot, not to the world spawn.
        check("watchdog-period-ticks: 0", "join Al;tick;move Al 7 64 9;respawn Al world_nether;tick;list", "Al in world 7 64 9\n");
    }

    @Test
    public void returnFromBlockedWorld() throws Exception {
        check("watchdog-period-ticks: 0", "join Al world_nether;tick;list", "Al in world 0 64 0\n");
    }

    @Test
    public void denialFeedback() throws Exception {
        String printed = run(null, "join Al;portal Al END_PORTAL world_the_end");
        assertTrue(printed.contains("message to Al: §c§lDIMENSI TERKUNCI") && printed.contains(DENIED + "portal:END_PORTAL"));
    }

    @Test
    public void masterSwitch() throws Exception {
        check("enabled: false", "join Al;portal Al NETHER_PORTAL world_nether;tp Al world_the_end;tick;list",
                "\nAl -> world_nether 0 64 0\nAl -> world_the_end 0 64 0\nAl in world_the_end 0 64 0\n");
    }

    @Test
    public void vanillaPortalsAllowedStillDenyBlockedWorlds() throws Exception {
        check("block-vanilla-portals: false", "world lobby NORMAL;join Al;portal Al NETHER_PORTAL world_nether;portal Al NETHER_PORTAL lobby",
                "cancelled: Al -> world_nether 0 64 0\nAl -> lobby 0 64 0\n");
    }

    @Test
    public void fallbackIsConfiguredThenNormalThenAnyWorldElseKick() throws Exception {
        String joinNether = "join Al world_nether;tick;list";
        check("fallback-world: odd", "world odd CUSTOM;" + joinNether, "Al in odd 0 64 0\n");
        String blockWorld = "blocked-worlds: [world]\n";
        check(blockWorld, "world odd CUSTOM;world lobby NORMAL;" + joinNether, "Al in lobby 0 64 0\n");
        check(blockWorld, "world odd CUSTOM;" + joinNether, "Al in odd 0 64 0\n");
        assertTrue(run(blockWorld, joinNether).contains("Al kicked: §c§lDIMENSI TERKUNCI"));
    }

    @Test
    public void messageCooldown() throws Exception {
        // On the second attempt the output right after the first cancellation starts with the
        // DENIED log under the default cooldown, but with a message to Al when the cooldown is -1;
        // log-attempts false removes every DENIED line.
        String twice = "join Al;tp Al world_nether;tp Al world_nether";
        String first = "cancelled: Al -> world_nether 0 64 0\n";
        assertTrue(run(null, twice).contains(first + DENIED));
        assertTrue(run("message-cooldown-ms: -1", twice).contains(first + "message to Al"));
        assertTrue(!run("log-attempts: false", twice).contains("DENIED"));
    }

    @Test
    public void watchdogAfterReload() throws Exception {
        // Each reason holds the watchdog period before the colon and the expected log tag after
        // it; once reload rereads a config that now blocks world, one tick moves Al to lobby.
        for (String reason : new String[] {"5:watchdog", "0:startup-watchdog"}) {
            run(null, "world lobby NORMAL;join Al");
            Files.writeString(config.toPath(), "blocked-worlds: [world]\nwatchdog-period-ticks: " + reason.charAt(0));
            assertTrue(then("reload;tick;list").endsWith(DENIED + reason.substring(2) + ":fallback-spawn\nAl in lobby 0 64 0\n"));
        }
    }
}
