// Stand-in for Minecraft's AgeableMob, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby, growing up by one each tick. */
public class AgeableMob extends Mob {
    private int age;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        boolean wasBaby = isBaby();
        this.age = age;
        if (wasBaby != isBaby()) ageBoundaryReached();
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (isAlive() && age < 0) setAge(age + 1);
    }

    protected void ageBoundaryReached() {
    }
}
