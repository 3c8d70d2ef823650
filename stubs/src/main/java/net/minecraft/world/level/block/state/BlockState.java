// Stand-in for Minecraft's BlockState: a plain growing plant, one age older on each random tick up to its max age.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public record BlockState(String name, int age, int maxAge) {
    public static final BlockState AIR = new BlockState("air", 0, 0);

    public boolean isRandomlyTicking() {
        return age < maxAge;
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        if (isRandomlyTicking()) {
            level.setBlock(pos, new BlockState(name, age + 1, maxAge));
        }
    }

    @Override
    public String toString() { return name + "[age=" + age + "]"; }
}
