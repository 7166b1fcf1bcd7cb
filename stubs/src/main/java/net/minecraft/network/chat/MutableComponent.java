// Plain stand-in of the host's API for this mod: MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed; the with-style calls return this. */
public class MutableComponent implements Component {
    /** Literal text, or null for a translatable component. */
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text == null ? "" : text, null, null);
    }

    static MutableComponent translatable(String key, Object[] args) {
        return new MutableComponent(null, key, args == null ? new Object[0] : args.clone());
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    /** Applies the given style over the current one (values it sets win). */
    public MutableComponent m_130948_(Style applied) {
        style = applied.applyTo(style);
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        // In this stub this is a read-only view. The game's MutableComponent hands back its own
        // sibling list, which callers can add to.
        return Collections.unmodifiableList(siblings);
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** Fills %s, %N$s and %% of the translated pattern; a bad pattern shows the key. */
    private String translate() {
        String pattern = LanguageTable.get(key);
        StringBuilder out = new StringBuilder();
        int nextArg = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < pattern.length() && Character.isDigit(pattern.charAt(end))) {
                end++;
            }
            if (end < pattern.length() && pattern.charAt(end) == '%' && end == i + 1) {
                out.append('%');
                i = end;
                continue;
            }
            int index;
            if (end > i + 1 && end + 1 < pattern.length() && pattern.charAt(end) == '$' && pattern.charAt(end + 1) == 's') {
                index = Integer.parseInt(pattern.substring(i + 1, end)) - 1;
                end++;
            } else if (end == i + 1 && end < pattern.length() && pattern.charAt(end) == 's') {
                index = nextArg++;
            } else {
                return key;
            }
            if (index < 0 || index >= args.length) {
                return key;
            }
            Object arg = args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            i = end;
        }
        return out.toString();
    }

    /**
     * Writes a length-prefixed text form that keeps only contents, arguments, colour, bold, italic
     * and siblings. The game uses JSON for components instead.
     */
    static void encode(Component component, StringBuilder out) {
        if (component instanceof MutableComponent mutable && mutable.key != null) {
            out.append('T');
            string(mutable.key, out);
            out.append(mutable.args.length).append(';');
            for (Object arg : mutable.args) {
                if (arg instanceof Component argComponent) {
                    out.append('C');
                    encode(argComponent, out);
                } else {
                    out.append('S');
                    string(String.valueOf(arg), out);
                }
            }
        } else {
            out.append('L');
            string(component instanceof MutableComponent mutable ? mutable.literal : component.getString(), out);
        }
        Style style = component.getStyle();
        out.append(style.getColor() == null ? "-" : Integer.toHexString(style.getColor().getValue())).append(';');
        out.append(flag(style.boldValue())).append(flag(style.italicValue()));
        List<Component> children = component instanceof MutableComponent ? component.getSiblings() : List.of();
        out.append(children.size()).append(';');
        for (Component child : children) {
            encode(child, out);
        }
    }

    static MutableComponent decode(String text, int[] pos) {
        char kind = text.charAt(pos[0]++);
        MutableComponent component;
        if (kind == 'T') {
            String key = string(text, pos);
            Object[] args = new Object[number(text, pos)];
            for (int i = 0; i < args.length; i++) {
                args[i] = text.charAt(pos[0]++) == 'C' ? decode(text, pos) : string(text, pos);
            }
            component = translatable(key, args);
        } else if (kind == 'L') {
            component = literal(string(text, pos));
        } else {
            throw new IllegalArgumentException("Bad component text at " + (pos[0] - 1));
        }
        String color = token(text, pos);
        Style style = Style.f_131099_;
        if (!color.equals("-")) {
            style = style.m_131148_(TextColor.m_131266_(Integer.parseInt(color, 16)));
        }
        style = style.m_131136_(flag(text.charAt(pos[0]++))).withItalic(flag(text.charAt(pos[0]++)));
        component.style = style;
        int count = number(text, pos);
        for (int i = 0; i < count; i++) {
            component.siblings.add(decode(text, pos));
        }
        return component;
    }

    private static char flag(Boolean value) {
        return value == null ? '-' : value ? '1' : '0';
    }

    private static Boolean flag(char c) {
        return c == '-' ? null : c == '1';
    }

    private static void string(String value, StringBuilder out) {
        out.append(value.length()).append(':').append(value);
    }

    private static String string(String text, int[] pos) {
        int colon = text.indexOf(':', pos[0]);
        int length = Integer.parseInt(text.substring(pos[0], colon));
        pos[0] = colon + 1 + length;
        return text.substring(colon + 1, pos[0]);
    }

    private static String token(String text, int[] pos) {
        int end = text.indexOf(';', pos[0]);
        String token = text.substring(pos[0], end);
        pos[0] = end + 1;
        return token;
    }

    private static int number(String text, int[] pos) {
        return Integer.parseInt(token(text, pos));
    }

    @Override
    public String toString() {
        return getString();
    }
}
