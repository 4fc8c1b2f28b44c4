// Stand-in for FML's FMLEnvironment: the kind of game the launcher runs.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The launcher plays a released game, not a development one. */
    public static boolean isProduction() {
        return true;
    }
}
