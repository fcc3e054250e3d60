/*
 * Client entrypoint that, when the client starts, loads the config from the game's config folder
 * and the bundled mapping. It then has PackInstaller prepare the resource pack, sending its
 * progress lines to a java.util.logging logger.
 */
package dev.tc4.resourceadapter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class ThaumcraftResourceAdapter implements ClientModInitializer {
    private static final Logger LOG = Logger.getLogger("thaumcraftresourceadapter");

    @Override
    public void onInitializeClient() {
        Path game = FabricLoader.getInstance().getGameDir();
        try {
            // Arguments are evaluated left to right, so a config error is raised before the
            // mapping is read. IllegalArgumentException is caught because URI.create and
            // AdapterConfig's checks throw it.
            new PackInstaller(LOG::info).prepare(game, AdapterConfig.load(game.resolve("config")), ResourceMapping.load());
        } catch (IOException | IllegalArgumentException failure) {
            // Without the pack the game still runs, so a failure is logged and the start goes on.
            LOG.severe("Modernity resource pack not prepared: " + failure.getMessage());
        }
    }
}
