// Stand-in for Minecraft's PlayerEntity (class_1657): a player with its UUID (derived from its name,
// as an offline-mode server does), abilities, inventory and open screen; a message sent to it is
// printed as [NAME] text.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class class_1657 {
    private final String name;
    private final UUID uuid;
    private final class_1656 abilities = new class_1656();
    private final class_1661 inventory = new class_1661();
    private final class_1703 playerScreenHandler = new class_1707(null, 0, inventory, new class_1277(0), 0);
    public class_1703 field_7512 = playerScreenHandler;
    public String screenTitle;
    public float field_6017;
    public int field_6008;
    public boolean creative;
    public boolean spectator;
    private int syncId;

    protected class_1657(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[" + name + "] " + message.getString());
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public boolean method_7337() {
        return creative;
    }

    public boolean method_7325() {
        return spectator;
    }

    /** The stand-in has no remote client to send the abilities to. */
    public void method_7355() {
    }

    public class_1661 method_31548() {
        return inventory;
    }

    /** Makes the menu through the factory and makes it current; prints its title and filled menu slots. */
    public void method_17355(class_747 factory) {
        if (field_7512 != playerScreenHandler) {
            method_7346();
        }
        field_7512 = factory.createMenu(++syncId, inventory, this);
        screenTitle = factory.method_5476().getString();
        System.out.println("[" + name + "] screen: " + screenTitle);
        for (int slot = 0; slot < field_7512.slots.size(); slot++) {
            class_1703.Slot menuSlot = field_7512.slots.get(slot);
            if (menuSlot.inventory() != inventory && !menuSlot.stack().method_7960()) {
                System.out.println("[" + name + "]   slot " + slot + ": " + menuSlot.stack());
            }
        }
    }

    public void method_7346() {
        field_7512 = playerScreenHandler;
        screenTitle = null;
        System.out.println("[" + name + "] screen closed");
    }
}
