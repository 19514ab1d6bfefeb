// Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the server, with its
// permission level, connection, world and the boss bars it sees.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer server;
    public int permissionLevel;
    public class_3244 networkHandler;
    public class_3218 world;
    public final Set<class_3213> bossBars = new LinkedHashSet<>();

    public class_3222(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }
}
