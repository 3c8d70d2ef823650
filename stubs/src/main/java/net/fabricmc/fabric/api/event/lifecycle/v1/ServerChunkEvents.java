// Stand-in for Fabric API's ServerChunkEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    /**
     * Fired here only by explicit invoker calls; in Fabric API the server fires it itself.
     */
    public static final Event<FullChunkStatusChange> FULL_CHUNK_STATUS_CHANGE = new Event<>(listeners -> (level, chunk, oldStatus, newStatus) ->
            listeners.forEach(listener -> listener.onFullChunkStatusChange(level, chunk, oldStatus, newStatus)));

    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }

    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }

    public interface FullChunkStatusChange {
        void onFullChunkStatusChange(ServerLevel level, LevelChunk chunk, FullChunkStatus oldStatus, FullChunkStatus newStatus);
    }
}
