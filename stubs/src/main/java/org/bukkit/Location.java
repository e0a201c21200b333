// Bouchon de l'API Paper : position mutable dans un monde, avec orientation.
package org.bukkit;

import org.bukkit.util.Vector;

public class Location implements Cloneable {

    private final World monde;
    private double x;
    private double y;
    private double z;
    /**
     * Yaw and pitch are final here, with no setYaw or setPitch as in Bukkit.
     */
    private final float yaw;
    private final float pitch;

    public Location(World monde, double x, double y, double z) {
        this(monde, x, y, z, 0, 0);
    }

    public Location(World monde, double x, double y, double z, float yaw, float pitch) {
        this.monde = monde;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return monde;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Location set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector v) {
        return add(v.getX(), v.getY(), v.getZ());
    }

    public double distanceSquared(Location autre) {
        // Two locations whose worlds are both null pass this check, while Bukkit throws
        // IllegalArgumentException when either world is null.
        if (autre.monde != monde && (autre.monde == null || !autre.monde.equals(monde))) {
            throw new IllegalArgumentException("Distance entre deux mondes differents");
        }
        double dx = x - autre.x, dy = y - autre.y, dz = z - autre.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof Location l && java.util.Objects.equals(l.monde, monde)
                && l.x == x && l.y == y && l.z == z && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(monde, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{" + (monde == null ? null : monde.getName()) + "," + x + "," + y + "," + z
                + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }
}
