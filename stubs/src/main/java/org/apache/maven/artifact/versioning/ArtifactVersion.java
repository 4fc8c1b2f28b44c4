// Stand-in for Maven's ArtifactVersion, the type of a NeoForge mod's version; its toString is the version.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
