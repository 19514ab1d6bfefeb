// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): a joined player's connection,
// which runs the commands the player types. An error is shown to the player; a result is logged.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public void executeCommand(String command) {
        try {
            int result = field_14140.server.dispatcher.execute(command, new class_2168(field_14140));
            System.out.println(field_14140.method_5477().getString() + ": /" + command + " returned " + result);
        } catch (CommandSyntaxException exception) {
            field_14140.method_7353(class_2561.method_43470(exception.getMessage()).method_27692(class_124.field_1061), false);
        }
    }
}
