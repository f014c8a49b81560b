// Stand-in for Bukkit's World.
package org.bukkit;

public record World(String name, Environment environment) {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Location getSpawnLocation() {
        // Spawn is always 0 64 0 here.
        return new Location(this, 0, 64, 0);
    }
}
