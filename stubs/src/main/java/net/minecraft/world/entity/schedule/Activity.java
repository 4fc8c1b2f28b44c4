// Stand-in for Minecraft's Activity (what a brain is doing), for compiling and running the mod without the game.
package net.minecraft.world.entity.schedule;

public enum Activity {
    IDLE, PANIC, PRE_RAID, HIDE, RAID, CELEBRATE, REST, WORK, PLAY, MEET
}
