// Stand-in for the game client: it starts the mod's client entrypoint as the loader does, and nothing more.
package net.minecraft.client.main;

import dev.tc4.resourceadapter.ThaumcraftResourceAdapter;

public final class Main {
    /**
     * args are ignored, whereas the real client parses them.
     */
    public static void main(String[] args) {
        new ThaumcraftResourceAdapter().onInitializeClient();
    }
}
