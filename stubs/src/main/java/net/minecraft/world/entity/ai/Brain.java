// Stand-in for Minecraft's Brain (memories and activities), for compiling and running the mod without the game.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

import org.jspecify.annotations.Nullable;

/** What the entity remembers and which activities it is doing. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Set<Activity> activities = new HashSet<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    /** A null value erases the memory. */
    public <U> void setMemory(MemoryModuleType<U> type, @Nullable U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public boolean isActive(Activity activity) {
        return activities.contains(activity);
    }

    public void setActiveActivity(Activity activity) {
        activities.clear();
        activities.add(activity);
    }
}
