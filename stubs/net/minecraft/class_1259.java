// Stand-in for Minecraft's BossBar (class_1259): a name, how full the bar is, and its colour.
package net.minecraft;

public abstract class class_1259 {
    private class_2561 name;
    private float percent = 1.0f;
    private class_1260 color;

    /**
     * The style argument is ignored here, whereas Minecraft's boss bar keeps it.
     */
    protected class_1259(class_2561 name, class_1260 color, class_1261 style) {
        this.name = name;
        this.color = color;
    }

    public void method_5408(float percent) {
        this.percent = percent;
    }

    public void method_5416(class_1260 color) {
        this.color = color;
    }

    public void method_5413(class_2561 name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name.getString() + " (" + Math.round(percent * 100) + "%, " + color + ")";
    }

    public enum class_1260 {
        field_5785("green"), field_5784("red"), field_5780("blue");

        private final String name;

        class_1260(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum class_1261 {
        field_5795 // PROGRESS
    }
}
