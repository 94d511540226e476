/*
 * Stand-in for Fabric's mod metadata: its version.
 */
package net.fabricmc.loader.api;

public interface ModMetadata {
    Version getVersion();
}
