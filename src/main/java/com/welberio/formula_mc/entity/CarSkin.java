/*
 * Enumerates the car paint schemes, each pairing a lookup key with a texture location in the
 * formula_mc namespace. A stored skin can be resolved two ways: by ordinal, where any out-of-range
 * number falls back to the default, or by key, where a null or unknown key yields null so the
 * caller chooses its own fallback.
 */
package com.welberio.formula_mc.entity;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** The selectable paint schemes ("cars") for the Formula Car, one texture + one spawn item each. */
public enum CarSkin {
    RED_BULL("red_bull", "textures/entity/red_bull_formula.png"),
    FERRARI("ferrari", "textures/entity/ferrari_formula.png"),
    MCLAREN("mclaren", "textures/entity/mclaren_formula.png"),
    AMG("amg", "textures/entity/amg_formula.png"),
    ALPINE("alpine", "textures/entity/alpine_formula.png"),
    ASTON_MARTIN("aston_martin", "textures/entity/astonmartin_formula.png"),
    AUDI("audi", "textures/entity/audi_formula.png"),
    CADILLAC("cadillac", "textures/entity/cadillac_formula.png"),
    HAAS("haas", "textures/entity/haas_formula.png"),
    RACING_BULLS("racing_bulls", "textures/entity/racingbulls_formula.png"),
    WILLIAMS("williams", "textures/entity/williams_formula.png");

    private final String key;
    private final ResourceLocation texture;

    CarSkin(String key, String texturePath) {
        this.key = key;
        // The location is built once per constant, so texture() returns the same object on every
        // call.
        this.texture = ResourceLocation.fromNamespaceAndPath("formula_mc", texturePath);
    }

    public String key() {
        return key;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public static CarSkin defaultSkin() {
        return RED_BULL;
    }

    public static CarSkin byOrdinal(int ordinal) {
        CarSkin[] values = values();
        // With eleven constants, ordinal 3 gives AMG, while -1 or 11 both give RED_BULL instead of
        // throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : defaultSkin();
    }

    @Nullable
    public static CarSkin byKey(@Nullable String key) {
        if (key == null) {
            return null;
        }
        for (CarSkin skin : values()) {
            if (skin.key.equals(key)) {
                return skin;
            }
        }
        return null;
    }
}
