// Plain stand-in of the host's API for this mod: FormattedCharSequence.
package net.minecraft.util;

/** One line of already-laid-out text (what Font splits a component into). */
@FunctionalInterface
public interface FormattedCharSequence {

    /** The characters of this line. */
    String getText();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
