// Stand-in for Minecraft's Registries (class_7923): the item registry, which gives air for an unknown id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_7923 {
    public static final ItemRegistry field_41178 = new ItemRegistry();

    public static final class ItemRegistry {
        final Map<class_2960, class_1792> items = new HashMap<>();

        public class_1792 method_63535(class_2960 id) {
            class_1792 air = class_1802.field_8162; // loads the items, which register themselves here
            return items.getOrDefault(id, air);
        }
    }
}
