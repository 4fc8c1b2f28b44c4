// Stand-in for Minecraft's Entity, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

import org.jspecify.annotations.Nullable;

/** An entity with id, UUID, type, level, position and custom name; ticked by its level, heard by players nearby. */
public class Entity implements AttachmentTarget, IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final Codec<List<Double>> POS = Codec.doubleRange(-3.0E7, 3.0E7).listOf();

    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final Level level;
    private double x, y, z;
    private @Nullable Component customName;
    private boolean removed;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** A client's copy takes the server entity's id. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position());
    }

    /** A standing box 0.6 wide and 1.8 high. */
    public AABB getBoundingBox() {
        // The box is the same size for every kind in this stub, unlike the game, where its size
        // comes from the entity type's dimensions.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public void setCustomName(@Nullable Component name) {
        customName = name;
    }

    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    /**
     * Always false in this stub, unlike the game, where silence is a flag that setSilent turns on
     * and that stops the entity's sounds.
     */
    public boolean isSilent() {
        return false;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /** On the server the sound goes to the players within 16 blocks (farther when louder). */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (isSilent() || level.isClientSide()) return;
        double range = 16.0 * Math.max(1.0f, volume);
        for (var player : level.players()) {
            if (player instanceof ServerPlayer listener && listener.distanceToSqr(this) <= range * range) {
                listener.connection.send(new ClientboundSoundEntityPacket(Holder.direct(sound), getSoundSource(), this,
                        volume, pitch, level.getRandom().nextLong()));
            }
        }
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /**
     * Only counts ticks in this stub; the game's tick also runs the entity's base tick, with fire,
     * fluids and portals.
     */
    public void tick() {
        tickCount++;
    }

    /** The host's save: type, UUID, position, the entity's own values and its saved attachments. */
    public void save(ValueOutput output) {
        output.putString("id", type.toString());
        output.putString("UUID", uuid.toString());
        output.store("Pos", POS, List.of(x, y, z));
        addAdditionalSaveData(output);
        AttachmentRegistry.save(this, output.child("fabric:attachments"));
        AttachmentType.save(this, output.child("neoforge:attachments"));
    }

    /** Reads the entity's saved data: UUID, position and attachments, then the entity's own values. */
    public void load(ValueInput input) {
        input.getString("UUID").map(UUID::fromString).ifPresent(id -> uuid = id);
        input.read("Pos", POS).filter(pos -> pos.size() == 3).ifPresent(pos -> setPos(pos.get(0), pos.get(1), pos.get(2)));
        input.child("fabric:attachments").ifPresent(saved -> AttachmentRegistry.load(this, saved));
        input.child("neoforge:attachments").ifPresent(saved -> AttachmentType.load(this, saved));
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }
}
