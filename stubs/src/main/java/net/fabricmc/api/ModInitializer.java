// Stand-in for the Fabric loader's ModInitializer: the "main" entrypoint of a mod.
package net.fabricmc.api;

/** Called once before the server starts. */
public interface ModInitializer {
    void onInitialize();
}
