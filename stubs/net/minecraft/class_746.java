// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player on the client side.
package net.minecraft;

public class class_746 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) {
        this.field_3944 = networkHandler;
    }
}
