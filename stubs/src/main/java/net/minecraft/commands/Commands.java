// Stand-in for Minecraft's Commands: the server's command dispatcher, the builder helpers the mod calls, and the game's
// commands by which a player hurts, kills and blesses mobs and sets the time and weather.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    private static final Logger LOG = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Which kind of server the commands are registered for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    /**
     * {@code /damage <target> <amount> [<damageType>] [by <entity>]}, {@code /kill <targets>},
     * {@code /time set day|night|<ticks>}, {@code /weather clear|rain|thunder} and
     * {@code /effect give <targets> minecraft:hero_of_the_village}; the damage type is not told apart.
     */
    public Commands() {
        // Minecraft's /damage also takes the forms "at <location>" and "by <entity> from <cause>",
        // which this stub does not register.
        dispatcher.register(literal("damage").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("target", EntityArgument.entity()).then(argument("amount", FloatArgumentType.floatArg(0))
                        .executes(context -> damage(context, null))
                        .then(argument("damageType", IdentifierArgument.id()).executes(context -> damage(context, null))
                                .then(literal("by").then(argument("entity", EntityArgument.entity())
                                        .executes(context -> damage(context, EntityArgument.getEntity(context, "entity")))))))));
        // Minecraft also accepts a bare /kill, which kills the source's own entity. Here the
        // targets argument is required.
        dispatcher.register(literal("kill").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("targets", EntityArgument.entities()).executes(context -> {
                    Collection<? extends Entity> targets = EntityArgument.getEntities(context, "targets");
                    for (Entity target : targets) {
                        if (target instanceof LivingEntity living) {
                            living.hurtServer(context.getSource().getLevel(), new DamageSource(null), Float.MAX_VALUE);
                        } else {
                            target.discard();
                        }
                    }
                    return success(context.getSource(), "Killed " + names(targets), targets.size());
                })));
        dispatcher.register(literal("time").requires(hasPermission(LEVEL_GAMEMASTERS)).then(literal("set")
                .then(literal("day").executes(context -> setTime(context.getSource(), 1000)))
                .then(literal("night").executes(context -> setTime(context.getSource(), 13000)))
                .then(argument("time", IntegerArgumentType.integer(0))
                        .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time"))))));
        dispatcher.register(literal("weather").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("clear").executes(context -> setWeather(context.getSource(), false, false, "clear")))
                .then(literal("rain").executes(context -> setWeather(context.getSource(), true, false, "rain")))
                .then(literal("thunder").executes(context -> setWeather(context.getSource(), true, true, "rain & thunder"))));
        dispatcher.register(literal("effect").requires(hasPermission(LEVEL_GAMEMASTERS)).then(literal("give")
                .then(argument("targets", EntityArgument.entities()).then(argument("effect", IdentifierArgument.id())
                        .executes(context -> {
                            String effect = IdentifierArgument.getId(context, "effect").toString();
                            // Only this effect is known here. Minecraft accepts any registered mob
                            // effect, plus the optional seconds (or infinite), amplifier and
                            // hideParticles arguments.
                            if (!effect.equals("minecraft:hero_of_the_village")) {
                                throw new CommandSyntaxException("Can't find element '" + effect + "' of type 'minecraft:mob_effect'");
                            }
                            Collection<? extends Entity> targets = EntityArgument.getEntities(context, "targets");
                            for (Entity target : targets) {
                                // Minecraft counts only the targets that actually took the effect,
                                // and fails when there are none. Here the result is always the
                                // number of targets found, living or not.
                                if (target instanceof LivingEntity living) living.addEffect(MobEffects.HERO_OF_THE_VILLAGE);
                            }
                            return success(context.getSource(), "Applied effect Hero of the Village to " + names(targets), targets.size());
                        })))));
    }

    private static int damage(CommandContext<CommandSourceStack> context, Entity attacker)
            throws CommandSyntaxException {
        Entity target = EntityArgument.getEntity(context, "target");
        float amount = FloatArgumentType.getFloat(context, "amount");
        if (!(target instanceof LivingEntity living)
                || !living.hurtServer(context.getSource().getLevel(), new DamageSource(attacker), amount)) {
            throw new CommandSyntaxException("Target is invulnerable to the given damage type");
        }
        return success(context.getSource(), "Applied " + amount + " damage to " + target.getDisplayName().getString(), 1);
    }

    private static int setTime(CommandSourceStack source, int time) {
        source.getLevel().setDayTime(time);
        return success(source, "Set the time to " + time, time);
    }

    private static int setWeather(CommandSourceStack source, boolean raining, boolean thundering, String name) {
        source.getLevel().setWeather(raining, thundering);
        return success(source, "Set the weather to " + name, 1);
    }

    private static String names(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().getDisplayName().getString() : targets.size() + " entities";
    }

    private static int success(CommandSourceStack source, String message, int result) {
        source.sendSuccess(() -> Component.literal(message), true);
        return result;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (with or without its leading slash); a failure is reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
