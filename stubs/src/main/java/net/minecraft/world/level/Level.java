// Stand-in for Minecraft's Level, for compiling and running the mod without the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** A world without blocks: its entities, game time, time of day and weather. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(
            Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private boolean raining;
    private boolean thundering;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        // Every level here reports the overworld key, whereas in Minecraft each level returns the
        // key of its own dimension.
        return OVERWORLD;
    }

    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Day runs from tick 0 to 12000 of each 24000-tick day. */
    public boolean isBrightOutside() {
        return Math.floorMod(dayTime, 24000L) < 12000L;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public @Nullable Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public List<? extends Player> players() {
        return getEntitiesOfClass(Player.class, null, player -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    /** Entities of the class whose box meets the area (any box when the area is null). */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, @Nullable AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved()
                    && (area == null || entity.getBoundingBox().intersects(area)) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        return players().stream().anyMatch(player -> player.isAlive() && !player.isSpectator()
                && distanceSqr(player, x, y, z) < range * range);
    }

    /** The nearest player within the distance (any distance when negative). */
    public @Nullable Player getNearestPlayer(Entity entity, double maxDistance) {
        return players().stream()
                .filter(player -> maxDistance < 0 || player.distanceToSqr(entity) < maxDistance * maxDistance)
                .min(Comparator.comparingDouble(player -> player.distanceToSqr(entity)))
                .orElse(null);
    }

    private static double distanceSqr(Entity entity, double x, double y, double z) {
        double dx = entity.getX() - x, dy = entity.getY() - y, dz = entity.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
