// Stand-in for Minecraft's ItemStack (class_1799): an item, a count and the stack's components.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) components.put(type, value);
    }

    public boolean method_31574(class_1792 item) {
        return this.item == item;
    }

    public int method_7947() {
        return count;
    }

    public void method_7934(int amount) {
        count -= amount;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    /** The id, the count, the custom name and the lore lines, as the game start prints a stack. */
    @Override
    public String toString() {
        // Minecraft's own ItemStack.toString prints only the count and then the item id; this one
        // puts the id first, then the count, and adds the custom name and the lore lines.
        class_2561 name = (class_2561) components.get(class_9334.field_49631);
        StringBuilder text = new StringBuilder(item + " x" + count + (name == null ? "" : " \"" + name.getString() + "\""));
        class_9290 lore = (class_9290) components.get(class_9334.field_49632);
        for (class_2561 line : lore == null ? List.<class_2561>of() : lore.lines()) {
            text.append(" | ").append(line.getString());
        }
        return text.toString();
    }
}
