// Stand-in for the Fabric loader's FabricLoader: the game directory's config folder and the list of loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

import net.fabricmc.loader.impl.HostLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return HostLoader.INSTANCE;
    }

    /** {@code config/} under the game directory, created if missing. */
    Path getConfigDir();

    /** One container per fabric.mod.json found on the class path. */
    Collection<ModContainer> getAllMods();
}
