// Stand-in for the Fabric loader's client entrypoint type; in the game the loader provides the real one.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
