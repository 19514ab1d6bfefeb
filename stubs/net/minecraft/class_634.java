// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's end of the local
// player's connection; a chat command goes to the server's end, which runs it.
package net.minecraft;

public class class_634 {
    private final class_3244 serverConnection;

    public class_634(class_3244 serverConnection) {
        this.serverConnection = serverConnection;
    }

    public void method_45730(String command) {
        serverConnection.executeCommand(command);
    }
}
