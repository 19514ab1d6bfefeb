// Stand-in for Minecraft's ServerCommandSource (class_2168): the player a command runs for, with its
// permission level; feedback and errors go to that player.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3222 player) {
        this.player = player;
        this.permissionLevel = player.permissionLevel;
    }

    public class_3222 method_9207() {
        return player;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        player.method_7353(feedback.get(), false);
    }

    public void method_9213(class_2561 message) {
        player.method_7353(class_2561.method_43470(message.getString()).method_27692(class_124.field_1061), false);
    }
}
