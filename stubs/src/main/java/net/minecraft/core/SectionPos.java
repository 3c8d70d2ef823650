// Stand-in for Minecraft's SectionPos: a 16 x 16 x 16 section, in section coordinates.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunkPos, int sectionY) { return new SectionPos(chunkPos.x(), sectionY, chunkPos.z()); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public int minBlockX() { return x * 16; }
    public int minBlockY() { return y * 16; }
    public int minBlockZ() { return z * 16; }
}
