// Stand-in for the Fabric loader, with only what the mod calls: the game directory is the one the game started in.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // Each call makes a new instance, unlike Fabric's one shared loader.
        return () -> Path.of("").toAbsolutePath();
    }

    Path getGameDir();
}
