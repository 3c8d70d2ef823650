/*
 * Simulates the random ticks a chunk missed while it was out of entity-ticking range. When a chunk
 * leaves ENTITY_TICKING, its clock time is recorded per dimension. When it returns, the elapsed
 * time becomes a count of batches, which is queued with the distance to the nearest player. At the
 * end of each level tick, up to ten queued chunks, nearest first, each get one batch: every cached
 * randomly ticking block in their sections is random-ticked once, and newly found ticking
 * neighbours are added to the cache. A chunk's cached block lists are dropped after its last
 * batch, or if it leaves entity ticking again before finishing.
 */
package com.example.chunkforwardwind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.PriorityQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;

import org.jspecify.annotations.NonNull;

import oshi.util.tuples.Triplet;

public class ChunkForwardWindHandler implements
        ServerChunkEvents.Load,
        ServerChunkEvents.Unload,
        ServerChunkEvents.FullChunkStatusChange,

        ServerTickEvents.EndLevelTick
{

    /**
     * Per dimension, the clock time at which each chunk last left entity ticking. An entry is
     * removed as soon as the chunk comes back, so a present key means the chunk is currently out.
     */
    HashMap<ResourceKey<Level>, HashMap<ChunkPos, Long>> unloadTimeRegistry;
    /**
     * Per dimension, a queue of (chunk, batches left, player distance in chunks) ordered by
     * smallest distance. The distance is fixed when the entry is made and does not follow players
     * as they move.
     */
    HashMap<ResourceKey<Level>, PriorityQueue<Triplet<ChunkPos, Integer, Integer>>> scheduledWindTicks;
    /**
     * Per dimension, world positions of randomly ticking blocks keyed by section, filled lazily on
     * the first batch that needs each section.
     */
    HashMap<ResourceKey<Level>, HashMap<SectionPos, ArrayList<BlockPos>>> tickingBlocksBySection;

    //Avg ticks consumed from a schedule per batch
    final int AVG_TICKS_BATCH = 1;
    /**
     * Upper limit on batches run per level tick; schedules skipped because their chunk left again
     * do not count toward it.
     */
    final long CHUNKS_WIND_FOR_ONE_TICK = 10;

    public ChunkForwardWindHandler() {
        unloadTimeRegistry = new HashMap<>();
        scheduledWindTicks = new HashMap<>();
        tickingBlocksBySection = new HashMap<>();

    }

    @Override
    public void onChunkLoad(@NonNull ServerLevel level, @NonNull LevelChunk chunk, boolean generated) {
        //Don't do anything about new chunks
        if (generated) {
            return;
        }

        final ChunkPos chunkPos = chunk.getPos();

        HashMap<ChunkPos, Long> levelRegistry = unloadTimeRegistry.get(level.dimension());
        if (levelRegistry == null) {
            return;
        }
        // Removing here means the elapsed time is used up on every return, even when one of the
        // early exits below schedules nothing.
        Long wasUnloadAt = levelRegistry.remove(chunkPos);
        if (wasUnloadAt == null) {
            //This chunk was never unloaded
            return;
        }

        //Calculate how long was the unloading for
        int randomTickSpeed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        long currentTime = level.getDefaultClockTime();

        long ticksPassed = currentTime - wasUnloadAt;
        // The division happens before the multiplication. With 12288 ticks elapsed and a random
        // tick speed of 3, this gives (12288 / 4096) * 3 = 9 batches. Any gap under 4096 ticks, or
        // a tick speed of 0, gives 0.
        long averageTicksPerBlock = (ticksPassed / (16*16*16)) * randomTickSpeed;

        if (averageTicksPerBlock == 0) {
            //Unloaded for less than enough for 16 * 16 * 16 blocks to get a random tick
            return;
        }

        //Only forward wind if there is a player within 16 chunks of it
        Optional<Integer> player_dist_opt = level.players().stream()
                .map((p) -> Math.max(
                        Math.abs((p.getBlockX() >> 4) - chunkPos.x()),
                        Math.abs((p.getBlockZ() >> 4) - chunkPos.z())
                ))
                .filter((Integer player_dist) -> player_dist < 16)
                .min(Comparator.comparing((dist) -> dist));

        // player_dist_opt holds the Chebyshev distance in chunks to the nearest player under 16
        // chunks away. The shift by 4 turns a block coordinate into a chunk coordinate, flooring
        // for negatives, so block -1 is in chunk -1.
        if (player_dist_opt.isEmpty()) {
            return;
        }

        if (!scheduledWindTicks.containsKey(level.dimension())) {
            // Created lazily and ordered by the third element, the player distance, so nearer
            // chunks are dequeued first.
            scheduledWindTicks.put(level.dimension(), new PriorityQueue<>(Comparator.comparing(Triplet::getC)));
        }
        scheduledWindTicks.get(level.dimension()).add(new Triplet<>(chunkPos, (int) averageTicksPerBlock, player_dist_opt.get()));
    }

    @Override
    public void onChunkUnload(ServerLevel level, @NonNull LevelChunk chunk) {
        if (!unloadTimeRegistry.containsKey(level.dimension())) {
            unloadTimeRegistry.put(level.dimension(), new HashMap<>());
        }
        // Overwrites any earlier time, so the gap is always measured from the most recent
        // departure.
        unloadTimeRegistry.get(level.dimension()).put(chunk.getPos(), level.getDefaultClockTime());
    }

    /**
     * Called at the end of the level tick.
     * Forward winds a limited number of scheduled chunks per tick, closest chunks first.
     */
    @Override
    public void onEndTick(ServerLevel level) {
        if (scheduledWindTicks.containsKey(level.dimension())) {
            PriorityQueue<Triplet<ChunkPos, Integer, Integer>> scheduledForLevel = scheduledWindTicks.get(level.dimension());

            if (scheduledForLevel.isEmpty()) {
                return;
            }
            
            // This is null if the dimension has never seen an unload; the check inside the loop
            // allows for that.
            HashMap<ChunkPos, Long> unloadedAt = unloadTimeRegistry.get(level.dimension());
            
            ArrayList<Triplet<ChunkPos, Integer, Integer>> toReschedule = new ArrayList<>((int) CHUNKS_WIND_FOR_ONE_TICK);

            int processedSchedules = 0;
            while (processedSchedules < CHUNKS_WIND_FOR_ONE_TICK && !scheduledForLevel.isEmpty()) {
                Triplet<ChunkPos, Integer, Integer> schedule = scheduledForLevel.remove();
                ChunkPos chunkPos = schedule.getA();
                LevelChunk chunk = level.getChunk(chunkPos.x(), chunkPos.z());

                //Skip chunk if it was re-unloaded before we could finish forwarding the ticks
                if (unloadedAt != null && unloadedAt.containsKey(chunkPos)) {
                    //Because the chunk is/was removed, we need to manually refresh the ticking blocks
                    clearTickingBlocksForChunk(level, chunk);
                    // The schedule is dropped, not requeued, so its remaining batches are lost. If
                    // the chunk returns, onChunkLoad schedules it afresh from its new unload time.
                    continue;
                }


                // Counted only after the skip check, so at most ten chunks actually advance each
                // tick.
                processedSchedules++;
                forwardWindChunkTicks(level, chunk);

                // Example: an entry with 3 batches runs now and is requeued with 2, then with 1.
                // The pass at 1 is its last, so it gets 3 passes in all and then clears its cache.
                if (schedule.getB() > 1) {
                    toReschedule.add(new Triplet<>(
                        schedule.getA(),
                        schedule.getB() - AVG_TICKS_BATCH,
                        schedule.getC()
                    ));
                } else {
                    //Technically there might be player modification of the world which adds new randomly ticking blocks
                    //Remove the ticking blocks to ensure that we are getting up-to-date data
                    clearTickingBlocksForChunk(level, chunk);
                }
            }

            // Requeued only after the loop. Adding inside the loop would let the same nearest
            // entry be dequeued again in this tick, because its priority does not change.
            scheduledForLevel.addAll(toReschedule);
        }
    }

    void forwardWindChunkTicks(ServerLevel level, LevelChunk chunk) {
        //Do the wind forwarding
        ChunkPos chunkPos = chunk.getPos();
        RandomSource randomSource = level.getRandom();

        LevelChunkSection[] sections = chunk.getSections();

        // Shared across all sections of this chunk for one batch, so each neighbour position,
        // including the ticked blocks themselves, is inspected at most once per call.
        HashSet<BlockPos> visitedBlocks = new HashSet<>();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // Sections that report no randomly ticking blocks are skipped without touching the
            // cache.
            if (section.isRandomlyTickingBlocks()) {
                int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
                ArrayList<BlockPos> tickingBlocks = getTickingBlocksForSection(level, SectionPos.of(chunkPos, sectionY));

                // This is an indexed loop that re-reads size(). addTickingBlock may append
                // neighbours from this same section to this very list, and those are then ticked
                // in the same pass; an iterator would throw ConcurrentModificationException.
                for (int tbi = 0; tbi < tickingBlocks.size(); tbi++) {
                    BlockPos pos = tickingBlocks.get(tbi);
                    visitedBlocks.add(pos);

                    // Masking with 15 turns the world coordinate into the 0..15 offset inside the
                    // section; for example, x = -3 gives 13.
                    BlockState state = section.getBlockState(
                            pos.getX() & 15,
                            pos.getY() & 15,
                            pos.getZ() & 15
                    );
                    state.randomTick(level, pos, randomSource);

                    //Check adjacent block for new randomly ticking blocks
                    BlockPos[] blocksToCheck = new BlockPos[] {pos.above(), pos.below(), pos.east(), pos.west(), pos.north(), pos.south()};
                    // Neighbours may lie in another section or chunk. They are read through the
                    // level and stored only if their section is already cached.
                    for (BlockPos blockCheckPos : blocksToCheck) {
                        if (!visitedBlocks.contains(blockCheckPos)) {
                            visitedBlocks.add(blockCheckPos);

                            BlockState blockCheckState = level.getBlockState(blockCheckPos);
                            if (blockCheckState.isRandomlyTicking()) {
                                addTickingBlock(level, blockCheckPos, blockCheckState);
                            }
                        }
                    }
                }
            }
        }
    }

    ArrayList<BlockPos> getTickingBlocksForSection(ServerLevel level, SectionPos sectionPos) {
        if (!tickingBlocksBySection.containsKey(level.dimension())) {
            // Creating the dimension map here is what lets addTickingBlock and
            // clearTickingBlocksForChunk do anything, since both return early without it.
            tickingBlocksBySection.put(level.dimension(), new HashMap<>());
        }

        HashMap<SectionPos, ArrayList<BlockPos>> tickingBlocksBySectionOnLevel = tickingBlocksBySection.get(level.dimension());

        if (!tickingBlocksBySectionOnLevel.containsKey(sectionPos)) {
            // Converts the section's Y coordinate into the array index that getSection expects.
            int sectionIndex = level.getSectionIndexFromSectionY(sectionPos.y());
            LevelChunkSection section = level.getChunk(sectionPos.x(), sectionPos.z()).getSection(sectionIndex);

            ArrayList<BlockPos> tickingBlocks = collectTickingBlocksFromSection(section, sectionPos);
            tickingBlocksBySectionOnLevel.put(sectionPos, tickingBlocks);
        }

        return tickingBlocksBySectionOnLevel.get(sectionPos);
    }

    void clearTickingBlocksForChunk(ServerLevel level, LevelChunk chunk) {
        if (!tickingBlocksBySection.containsKey(level.dimension())) {
            return;
        }
        HashMap<SectionPos, ArrayList<BlockPos>> tickingBlocksBySectionOnLevel = tickingBlocksBySection.get(level.dimension());

        ChunkPos chunkPos = chunk.getPos();
        int sectionsSize = chunk.getSections().length;

        for (int sectionIndex = 0; sectionIndex < sectionsSize; sectionIndex++) {
            // Each index is converted back to a section Y, so the keys match those built in
            // forwardWindChunkTicks.
            int sectionY = level.getSectionYFromSectionIndex(sectionIndex);
            SectionPos sectionPos = SectionPos.of(chunkPos, sectionY);
            //Only clear the ticking blocks for this section if they are already cached for it
            tickingBlocksBySectionOnLevel.remove(sectionPos);
        }
    }

    void addTickingBlock(ServerLevel level, BlockPos blockPos, BlockState blockState) {
        if (!tickingBlocksBySection.containsKey(level.dimension())) {
            return;
        }
        HashMap<SectionPos, ArrayList<BlockPos>> tickingBlocksBySectionOnLevel = tickingBlocksBySection.get(level.dimension());

        SectionPos sectionPos = SectionPos.of(blockPos);

        // Uncached sections are left alone, because their first scan in
        // collectTickingBlocksFromSection will find the block anyway.
        if (tickingBlocksBySectionOnLevel.containsKey(sectionPos)) {
            ArrayList<BlockPos> tickingBlocks = tickingBlocksBySectionOnLevel.get(sectionPos);
            //Only add blocks that are not already tracked, to avoid ticking them more than once
            if (!tickingBlocks.contains(blockPos)) {
                tickingBlocks.add(blockPos);
            }
        }
    }

    ArrayList<BlockPos> collectTickingBlocksFromSection(LevelChunkSection section, SectionPos sectionPos) {
        ArrayList<BlockPos> tickingBlocks = new ArrayList<>();
        //Avoid recalculating the min pos in every iteration
        BlockPos minBlockPos = new BlockPos(sectionPos.minBlockX(), sectionPos.minBlockY(), sectionPos.minBlockZ());
        // Scans all 4096 positions with z innermost, so the list is ordered by x, then y, then z.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    BlockState blockState = section.getBlockState(x, y, z);
                    if (blockState.isRandomlyTicking()) {
                        // Adding the local offsets to the section's minimum corner gives world
                        // coordinates.
                        BlockPos blockPos = new BlockPos(
                            minBlockPos.getX() + x,
                            minBlockPos.getY() + y,
                            minBlockPos.getZ() + z
                        );
                        tickingBlocks.add(blockPos);
                    }
                }
            }
        }

        return tickingBlocks;
    }

    /**
     * Treats a chunk becoming entity ticking as a load, and a chunk leaving entity ticking as an unload.
     */
    @Override
    public void onFullChunkStatusChange(@NonNull ServerLevel level, @NonNull LevelChunk chunk, @NonNull FullChunkStatus oldChunkStatus, @NonNull FullChunkStatus newChunkStatus) {
        // Entering ENTITY_TICKING is checked first, so a change into it never counts as an unload.
        // A change between two other statuses matches neither branch and does nothing.
        if (newChunkStatus == FullChunkStatus.ENTITY_TICKING) {
            onChunkLoad(level, chunk, false);
        } else if (oldChunkStatus == FullChunkStatus.ENTITY_TICKING ) {
            onChunkUnload(level, chunk);
        }
    }
}
