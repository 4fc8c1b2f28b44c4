// Stand-in for NeoForge's NeoForgeRegistries: the key of the attachment type registry.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.Identifier;

public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final Identifier ATTACHMENT_TYPES = Identifier.fromNamespaceAndPath("neoforge", "attachment_types");

        private Keys() {}
    }
}
