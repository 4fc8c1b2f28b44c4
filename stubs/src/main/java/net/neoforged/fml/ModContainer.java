// Stand-in for FML's ModContainer: a loaded mod's id, info and extension points.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    /** Host side: the launcher makes one per mod read from a neoforge.mods.toml. */
    public ModContainer(String modId, String version) {
        this.modId = modId;
        ArtifactVersion parsed = new ArtifactVersion() {
            @Override
            public String toString() {
                return version;
            }
        };
        this.modInfo = () -> parsed;
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
