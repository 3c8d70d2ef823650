// Stand-in for Minecraft's ServerLevel: its chunks and blocks, clock, players and game rules, as high as the overworld.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;

public class ServerLevel extends Level {
    public static final int MIN_SECTION_Y = -4;
    public static final int SECTIONS = 24;

    private final ResourceKey<Level> dimension;
    private final GameRules gameRules = new GameRules();
    private final RandomSource random = new RandomSource();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final HashMap<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private long clockTime;

    public ServerLevel(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public GameRules getGameRules() { return gameRules; }
    public long getDefaultClockTime() { return clockTime; }
    public List<ServerPlayer> players() { return players; }
    public RandomSource getRandom() { return random; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - MIN_SECTION_Y; }
    public int getSectionYFromSectionIndex(int index) { return index + MIN_SECTION_Y; }

    /** One level tick: the clock moves on, then END_LEVEL_TICK fires for this level. */
    public void tick() {
        // Unlike Minecraft's level tick, no block gets a random tick here, so stub plants grow
        // only when a listener ticks them.
        clockTime++;
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), pos -> new LevelChunk(this, pos));
    }

    /** The section that holds pos, or null above and below the level. */
    private LevelChunkSection sectionAt(BlockPos pos) {
        SectionPos sectionPos = SectionPos.of(pos);
        int index = getSectionIndexFromSectionY(sectionPos.y());
        return index < 0 || index >= SECTIONS ? null : getChunk(sectionPos.x(), sectionPos.z()).getSection(index);
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = sectionAt(pos);
        return section == null ? BlockState.AIR : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        // Above or below the level, sectionAt gives null and this throws a NullPointerException,
        // where Minecraft's setBlock returns false.
        sectionAt(pos).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
