// Stand-in for the Fabric loader's ClientModInitializer: the "client" entrypoint of a mod.
package net.fabricmc.api;

/** Called once when the local client starts. */
public interface ClientModInitializer {
    void onInitializeClient();
}
