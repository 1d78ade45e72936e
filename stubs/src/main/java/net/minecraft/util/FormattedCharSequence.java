// Stand-in for Minecraft's FormattedCharSequence: one laid-out line of text (here just its characters).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
