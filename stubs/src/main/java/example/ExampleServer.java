// Stand-in for the game's part: loads the mod as Fabric Loader does, then runs a level as the server does.
package example;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ExampleServer {
    public static void main(String[] args) throws Exception {
        // The loader: create the main entrypoint named in fabric.mod.json and initialize it.
        try (InputStreamReader manifest = new InputStreamReader(
                ExampleServer.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entrypoints = JsonParser.parseReader(manifest).getAsJsonObject().getAsJsonObject("entrypoints");
            // Only the first main entrypoint is created; Fabric Loader creates every one listed.
            String main = entrypoints.getAsJsonArray("main").get(0).getAsString();
            ((ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance()).onInitialize();
        }

        // The server: a chunk with a few crops and a player in it.
        ServerLevel level = new ServerLevel(new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld")));
        level.players().add(new ServerPlayer(new BlockPos(8, 64, 8)));
        LevelChunk chunk = level.getChunk(0, 0);
        List<BlockPos> crops = List.of(new BlockPos(2, 64, 2), new BlockPos(5, 64, 9), new BlockPos(12, 30, 4));
        List<BlockState> before = List.of(new BlockState("wheat", 0, 7), new BlockState("sugar_cane", 0, 15), new BlockState("kelp", 2, 25));
        for (int i = 0; i < crops.size(); i++) {
            level.setBlock(crops.get(i), before.get(i));
        }

        // The chunk leaves entity ticking, a day passes, and it comes back.
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(level, chunk, FullChunkStatus.ENTITY_TICKING, FullChunkStatus.BLOCK_TICKING);
        for (int tick = 0; tick < 24000; tick++) {
            level.tick();
        }
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(level, chunk, FullChunkStatus.BLOCK_TICKING, FullChunkStatus.ENTITY_TICKING);
        // Ample ticks for the catch-up to end; the stand-in's level gives no random ticks of its own.
        for (int tick = 0; tick < 100; tick++) {
            level.tick();
        }

        for (int i = 0; i < crops.size(); i++) {
            System.out.println(crops.get(i) + ": " + before.get(i) + " -> " + level.getBlockState(crops.get(i)));
        }
    }
}
