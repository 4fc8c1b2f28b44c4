// Stand-in for Minecraft's CommandBuildContext (registry access while building commands); the mod does not use it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
