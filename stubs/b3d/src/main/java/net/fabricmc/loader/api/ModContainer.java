/*
 * Stand-in for Fabric's mod container: its metadata.
 */
package net.fabricmc.loader.api;

public interface ModContainer {
    ModMetadata getMetadata();
}
