/*
 * Stand-in for Fabric's loader API: the one mod container it knows is the game, whose version is
 * the setting minecraft.version (26.2 when unset).
 */
package net.fabricmc.loader.api;

import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        if (!id.equals("minecraft")) {
            return Optional.empty();
        }
        Version version = Version.parse(System.getProperty("minecraft.version", "26.2"));
        return Optional.of(() -> () -> version);
    }
}
