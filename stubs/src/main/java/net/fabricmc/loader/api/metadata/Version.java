// Stand-in for Fabric Loader's Version of a mod.
package net.fabricmc.loader.api.metadata;

public interface Version {
    String getFriendlyString();
}
