// Stand-in for Minecraft's PlayerInventory (class_1661): a player's 36 slots, 0 to 8 the hotbar.
package net.minecraft;

public class class_1661 extends class_1277 {
    public class_1661() {
        super(36);
    }
}
