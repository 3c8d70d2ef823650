// Stand-in for Minecraft's LevelChunkSection: 16 x 16 x 16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];

    public LevelChunkSection() {
        Arrays.fill(states, BlockState.AIR);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y * 16 + z) * 16 + x];
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        states[(y * 16 + z) * 16 + x] = state;
    }

    public boolean isRandomlyTickingBlocks() {
        // Scans all 4096 states on every call, where Minecraft keeps a running count instead.
        return Arrays.stream(states).anyMatch(BlockState::isRandomlyTicking);
    }
}
