// Stand-in for the Fabric loader's ModMetadata: what a mod's fabric.mod.json says about it.
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    /** The mod id from fabric.mod.json. */
    String getId();
}
