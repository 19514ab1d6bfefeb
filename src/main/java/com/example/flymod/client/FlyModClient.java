/*
 * Registers a key binding that defaults to the L key when the client starts, then at the end of
 * each client tick sends the "fly gui" command once for each press of that key.
 */
package com.example.flymod.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class FlyModClient implements ClientModInitializer {
    public static final String OPEN_GUI_TRANSLATION_KEY = "key.flymod.open_gui";
    public static final String CATEGORY_TRANSLATION_KEY = "key.flymod.category";

    /**
     * Assigned once in onInitializeClient; until then the tick handler returns early.
     */
    private static class_304 openGuiKey;

    @Override
    public void onInitializeClient() {
        openGuiKey = KeyBindingHelper.registerKeyBinding(new class_304(
                OPEN_GUI_TRANSLATION_KEY,
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_L,
                CATEGORY_TRANSLATION_KEY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(FlyModClient::onClientTick);
    }

    private static void onClientTick(class_310 client) {
        if (openGuiKey == null) {
            return;
        }

        // Each queued key press sends the "fly gui" command through the player's network handler.
        while (openGuiKey.method_1436()) {
            // Presses made while there is no player or handler are still consumed by the loop, so
            // they are dropped and not sent later.
            if (client.field_1724 != null && client.field_1724.field_3944 != null) {
                client.field_1724.field_3944.method_45730("fly gui");
            }
        }
    }
}
