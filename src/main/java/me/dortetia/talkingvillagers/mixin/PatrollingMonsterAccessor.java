/*
 * Gives read access to PatrollingMonster's private patrolling field.
 */
package me.dortetia.talkingvillagers.mixin;

import net.minecraft.world.entity.monster.PatrollingMonster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code PatrollingMonster}'s {@code patrolling} flag.
 */
@Mixin(PatrollingMonster.class)
public interface PatrollingMonsterAccessor {

    /**
     * Generated getter; the prefix keeps the name apart from vanilla members.
     */
    @Accessor("patrolling")
    boolean talkingvillagers$isPatrolling();
}
