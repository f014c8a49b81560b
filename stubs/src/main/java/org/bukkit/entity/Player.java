// Stand-in for Bukkit's Player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player {
    private final String name;
    public Location location;
    public boolean online = true;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean teleport(Location to) {
        return Bukkit.getPluginManager().move(new PlayerTeleportEvent(this, getLocation(), to, PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    public void sendMessage(String message) {
        System.out.println("message to " + name + ": " + message);
    }

    /**
     * Only marks the player offline and prints; no kick or quit event fires, unlike Bukkit.
     */
    public void kickPlayer(String message) {
        online = false;
        System.out.println(name + " kicked: " + message);
    }
}
