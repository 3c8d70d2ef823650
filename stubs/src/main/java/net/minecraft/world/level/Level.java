// Stand-in for Minecraft's Level, the type that names dimensions; the stand-in's world is ServerLevel.
package net.minecraft.world.level;

public abstract class Level {
}
