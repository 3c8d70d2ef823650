/*
 * Drives the mod's listeners through the stub server: each test builds a level with seedlings and
 * a player, fires full chunk status changes for chunks at z 0, ticks the level and reads plant
 * ages back, where each age step is one random tick a stub plant received. The mod is initialized
 * once for all tests.
 */
package com.example.chunkforwardwind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChunkForwardWindModTest {
    static final BlockState SEEDLING = new BlockState("wheat", 0, 20);

    @BeforeAll
    static void initialize() {
        // The stub events are static lists, so whatever this registers stays in place for every
        // test.
        new ChunkForwardWindMod().onInitialize();
    }

    /** A level of its own with a player in chunk (playerChunkX, 0) and a seedling at (1, 64, 1) of each chunk (x, 0) named. */
    static ServerLevel level(String name, int playerChunkX, int... chunkXs) {
        ServerLevel level = new ServerLevel(new ResourceKey<>(Identifier.fromNamespaceAndPath("test", name)));
        level.players().add(new ServerPlayer(new BlockPos(playerChunkX * 16 + 8, 64, 8)));
        for (int x : chunkXs) {
            level.setBlock(new BlockPos(x * 16 + 1, 64, 1), SEEDLING);
        }
        return level;
    }

    static void status(ServerLevel level, FullChunkStatus from, FullChunkStatus to, int... chunkXs) {
        for (int x : chunkXs) {
            ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(level, level.getChunk(x, 0), from, to);
        }
    }

    static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    /**
     * Same order as a real absence: leave entity ticking, let the ticks pass, then come back.
     */
    static void away(ServerLevel level, int ticks, int... chunkXs) {
        status(level, FullChunkStatus.ENTITY_TICKING, FullChunkStatus.BLOCK_TICKING, chunkXs);
        tick(level, ticks);
        status(level, FullChunkStatus.BLOCK_TICKING, FullChunkStatus.ENTITY_TICKING, chunkXs);
    }

    static int age(ServerLevel level, int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).age();
    }

    @Test
    void returningChunkCatchesUpOnMissedRandomTicks() {
        ServerLevel level = level("catch_up", 0, 0);
        away(level, 2 * 4096, 0);
        // After two 4096-tick gaps, the first tick back is expected to age the seedling by exactly
        // one.
        tick(level, 1);
        assertEquals(1, age(level, 1, 64, 1));
        // Placed after the return, yet it is expected to gain the same 5 ages over the next 10
        // ticks as the first seedling, so catch-up acts on what the chunk holds at each tick.
        level.setBlock(new BlockPos(1, 64, 2), SEEDLING);
        tick(level, 10);
        assertEquals(6, age(level, 1, 64, 1));
        assertEquals(5, age(level, 1, 64, 2));
    }

    @Test
    void tenNearestChunksAreForwardedPerTick() {
        // Player in chunk 0, seedlings in chunks 0 to 10; chunk 10 is listed first, so the order
        // of status events does not pick the ten nearest.
        ServerLevel level = level("pacing", 0, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        away(level, 4096, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        tick(level, 1);
        for (int x = 0; x < 10; x++) {
            assertEquals(1, age(level, x * 16 + 1, 64, 1));
        }
        // Chunk 10, the farthest, is skipped on the first tick and is expected to reach age 3
        // within the next 10.
        assertEquals(0, age(level, 10 * 16 + 1, 64, 1));
        tick(level, 10);
        assertEquals(3, age(level, 10 * 16 + 1, 64, 1));
    }

    @Test
    void idIsInTheModsNamespace() {
        assertEquals("chunkforwardwind:x", ChunkForwardWindMod.id("x").toString());
    }

    @Test
    void nothingIsForwardedWithoutAFullMissedTickOrANearbyPlayerOrOnceUnloadedAgain() {
        ServerLevel tooShort = level("too_short", 0, 0, 1);
        // 4095 ticks is one short of the 4096-tick gap; chunk 1 comes up from FULL without ever
        // having left entity ticking.
        away(tooShort, 4095, 0);
        status(tooShort, FullChunkStatus.FULL, FullChunkStatus.ENTITY_TICKING, 1);
        tick(tooShort, 5);
        assertEquals(0, age(tooShort, 1, 64, 1));
        assertEquals(0, age(tooShort, 17, 64, 1));

        ServerLevel farPlayer = level("far_player", 16, 0);
        away(farPlayer, 4096, 0);
        tick(farPlayer, 5);
        assertEquals(0, age(farPlayer, 1, 64, 1));

        ServerLevel unloadedAgain = level("unloaded_again", 0, 0);
        away(unloadedAgain, 2 * 4096, 0);
        tick(unloadedAgain, 1);
        // Leaving entity ticking again after one caught-up tick is expected to freeze the seedling
        // at age 1.
        status(unloadedAgain, FullChunkStatus.ENTITY_TICKING, FullChunkStatus.BLOCK_TICKING, 0);
        tick(unloadedAgain, 10);
        assertEquals(1, age(unloadedAgain, 1, 64, 1));
    }
}
