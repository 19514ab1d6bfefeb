// Stand-in for Minecraft's MinecraftServer: the world folder, the players online and the command
// dispatcher. The game start (standin.GameStart) ticks it.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import net.minecraft.class_2168;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Path worldDir;
    private final class_3324 playerManager = new class_3324();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    public Path method_27050(class_5218 savePath) {
        return worldDir.resolve(savePath.relativePath).normalize();
    }

    public class_3324 method_3760() {
        return playerManager;
    }
}
