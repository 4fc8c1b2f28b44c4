// Stand-in for Fabric Loader's ModMetadata: what a mod's fabric.mod.json declares.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    Version getVersion();
}
