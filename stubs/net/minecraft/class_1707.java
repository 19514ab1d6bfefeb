// Stand-in for Minecraft's GenericContainerScreenHandler (class_1707): the menu's rows of slots come
// first, then the player's main inventory (slots 9 to 35) and last its hotbar (0 to 8).
package net.minecraft;

public class class_1707 extends class_1703 {
    public class_1707(class_3917 type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        for (int slot = 0; slot < rows * 9; slot++) {
            slots.add(new Slot(inventory, slot));
        }
        for (int slot = 0; slot < 36; slot++) {
            slots.add(new Slot(playerInventory, (slot + 9) % 36));
        }
    }
}
