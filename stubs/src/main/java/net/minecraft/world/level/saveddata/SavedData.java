// Stand-in for Minecraft's SavedData, for compiling and running the mod without the game.
package net.minecraft.world.level.saveddata;

/** Data kept with the world; written when marked dirty. */
public class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
