// Stand-in for Minecraft's Identifier (class_2960): namespace:path, the namespace minecraft when left
// out; lower-case letters, digits, _ - . and, in the path, / are allowed, anything else throws.
package net.minecraft;

public record class_2960(String namespace, String path) {
    public class_2960 {
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9_./-]*")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
    }

    public static class_2960 method_60654(String id) {
        int colon = id.indexOf(':');
        return new class_2960(colon > 0 ? id.substring(0, colon) : "minecraft", id.substring(colon + 1));
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
