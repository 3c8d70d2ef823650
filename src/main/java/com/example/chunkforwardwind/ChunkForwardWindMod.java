package com.example.chunkforwardwind;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkForwardWindMod implements ModInitializer {
    public static final String MOD_ID = "chunkforwardwind";

    // This logger is used to write text to the console and the log file.
    // It uses the mod id as the logger's name, so it's clear which mod wrote info, warnings, and errors.
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // One shared instance keeps the unload times, the queue and the cache consistent. Load and
        // unload are reached only through the status change event.
        ChunkForwardWindHandler handler = new ChunkForwardWindHandler();
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.register(handler);

        ServerTickEvents.END_LEVEL_TICK.register(handler);

        LOGGER.info("Loaded");
    }

    /**
     * Builds an identifier in this mod's namespace.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
