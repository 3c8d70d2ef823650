// Stand-in for Minecraft's GameRules: every rule keeps its default.
package net.minecraft.world.level.gamerules;

public class GameRules {
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>(3);

    public <T> T get(GameRule<T> rule) {
        return rule.defaultValue();
    }
}
