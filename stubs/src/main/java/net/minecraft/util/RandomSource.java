// Stand-in for Minecraft's RandomSource: the stand-in's plants grow on every random tick, so it is never drawn from.
package net.minecraft.util;

public class RandomSource {
}
