// Stand-in for Minecraft's Items (class_1802): the items the mod names, each registered under its id.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_8131 = register("lime_dye");
    public static final class_1792 field_8492 = register("orange_dye");
    public static final class_1792 field_8264 = register("red_dye");
    public static final class_1792 field_8407 = register("paper");
    public static final class_1792 field_8529 = register("book");
    public static final class_1792 field_8077 = register("barrier");
    public static final class_1792 field_8477 = register("diamond");

    /**
     * Only these eight items exist here, where Minecraft's Items registers every vanilla item.
     */
    private static class_1792 register(String path) {
        class_1792 item = new class_1792(class_2960.method_60655("minecraft", path));
        class_7923.field_41178.items.put(class_2960.method_60655("minecraft", path), item);
        return item;
    }
}
