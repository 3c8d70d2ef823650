// Stand-in for Minecraft's LevelChunk: a column of sections as high as its level.
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ServerLevel level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[ServerLevel.SECTIONS];

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() { return pos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getSectionYFromSectionIndex(int index) { return level.getSectionYFromSectionIndex(index); }
}
