// Stand-in for Minecraft's ScreenHandler (class_1703): an open screen's numbered slots. A quick move
// asks method_7601; the stand-in has no cursor, so a pick-up click outside a menu's own handling
// moves nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class class_1703 {
    public final List<Slot> slots = new ArrayList<>();

    protected class_1703(class_3917 type, int syncId) {
    }

    public record Slot(class_1263 inventory, int index) {
        public class_1799 stack() {
            return inventory.method_5438(index);
        }
    }

    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        Objects.checkIndex(slotIndex, slots.size());
        if (actionType == class_1713.field_7794) {
            method_7601(player, slotIndex);
        }
    }

    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }

    public boolean method_7597(class_1657 player) {
        return true;
    }

    /** The stand-in has no remote client screen to bring up to date. */
    public void method_7623() {
    }
}
