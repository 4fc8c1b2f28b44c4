// Stand-in for Minecraft's ResourceKey: the id of an entry within a registry.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
}
