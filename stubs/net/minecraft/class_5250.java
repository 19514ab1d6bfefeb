// Stand-in for Minecraft's MutableText (class_5250): a text that takes formatting, which the stand-in
// does not show.
package net.minecraft;

public class class_5250 extends class_2561 {
    class_5250(String string) {
        super(string);
    }

    public class_5250 method_27695(class_124... formattings) {
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        return this;
    }
}
