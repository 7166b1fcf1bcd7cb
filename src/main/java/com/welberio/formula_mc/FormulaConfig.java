package com.welberio.formula_mc;

import com.welberio.formula_mc.physics.CarInput;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Настройки мода.
 *
 * <p>Общий (COMMON) конфиг, живёт в {@code config/}.</p>
 */
public final class FormulaConfig {

    /**
     * Built last in the static block, after every value below has been defined; a spec built
     * earlier would not contain them.
     */
    public static final ForgeConfigSpec COMMON_SPEC;

    /** Секунды, за которые руль на месте идёт от центра до упора (210°). */
    public static final ForgeConfigSpec.DoubleValue STEER_RAMP_TIME;
    /**
     * Темп ВЫРАВНИВАНИЯ колёс при отпущенных клавишах (сек от упора до
     * центра). Автоускорения возврата нет: колёса выпрямляются этим темпом.
     */
    public static final ForgeConfigSpec.DoubleValue STEER_RETURN_TIME;
    /**
     * Вести в лог (logs/latest.log) телеметрию физики болида раз в секунду:
     * скорость/боковое скольжение, руль и доступный лок, прижимную силу и
     * лобовое сопротивление, нагрузки и углы увода всех 4 колёс, использование
     * круга сцепления, тягу/тормоз/утечку TC, пробуксовку, контакт с землёй,
     * поверхность под колёсами, дождь и грязный воздух. Строки помечены
     * [Formula TLM] — удобно грепать и кидать в отчёт. По умолчанию выключено.
     */
    public static final ForgeConfigSpec.BooleanValue TELEMETRY_LOG;
    /**
     * Сколько СЕКУНД идёт дождь, прежде чем трасса намокнет полностью и слики
     * (Hard/Medium/Soft) станут очень скользкими. Пока трасса намокает, слики
     * теряют зацеп ПЛАВНО: первые ~15% времени держится сухая линия (едешь
     * почти как по сухому), дальше зацеп сползает к мокрому пределу (−80%).
     * Скорость при этом не режется — просто всё труднее удержать машину.
     * Когда дождь прекращается, трасса так же постепенно высыхает. По умолчанию 120 (2 минуты).
     */
    public static final ForgeConfigSpec.DoubleValue WET_SOAK_TIME;
    /**
     * Масса болида в кг для импульсного расчёта столкновений машина-машина.
     * 798 кг близко к минимальной массе современной Формулы с пилотом. Большее значение
     * уменьшает изменение скорости от того же импульса, если позже у машин появятся
     * разные массы. По умолчанию 798.
     */
    public static final ForgeConfigSpec.DoubleValue CAR_COLLISION_MASS_KG;

    static {
        // Each push opens a TOML section and needs a matching pop before the next push, or later
        // keys nest inside the previous section.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.comment("Настройки управления болидом").push("steering");
        // The file key is "steering.steerRampTime". Renaming a key or section leaves existing user
        // values unread and writes the default in their place. 0.34 s is centre to lock, so lock
        // to lock is 0.68 s. The lower bound keeps the time above zero.
        STEER_RAMP_TIME = builder.comment(
                "Скорость вращения руля: сколько секунд руль в кокпите идёт от центра до",
                "упора (210°) НА МЕСТЕ. От упора до упора — вдвое дольше (~0.68 с). На",
                "скорости руль автоматически тяжелеет (аэронагрузка на рейку) и крутится",
                "медленнее — это уже физика, не этот параметр.",
                "Больше значение = плавнее и медленнее; меньше = острее. По умолчанию 0.34.")
                .defineInRange("steerRampTime", CarInput.DEFAULT_STEER_RAMP_TIME, 0.05, 1.0);
        // This rate applies only while the keys are released. With the default 0.22 s, full lock
        // straightens in less time than it took to reach (0.34 s).
        STEER_RETURN_TIME = builder.comment(
                "Темп ВЫРАВНИВАНИЯ колёс при отпущенных клавишах (сек от упора до центра).",
                "Автоускорение возврата НЕТ: руль не выстреливает в центр сам — колёса",
                "спокойно выпрямляются этим темпом. По умолчанию 0.22.")
                .defineInRange("steerReturnTime", CarInput.DEFAULT_STEER_RETURN_TIME, 0.05, 1.0);
        builder.pop();

        builder.comment("Отладка").push("debug");
        TELEMETRY_LOG = builder.comment(
                "Писать в лог (logs/latest.log) телеметрию физики болида раз в секунду:",
                "скорость/боковое скольжение, руль и доступный лок, прижимную силу и",
                "лобовое сопротивление, нагрузки и углы увода всех 4 колёс, использование",
                "круга сцепления, тягу/тормоз/утечку TC, пробуксовку, контакт с землёй,",
                "поверхность под колёсами, дождь и грязный воздух. Строки помечены",
                "[Formula TLM] — удобно грепать и кидать в отчёт. По умолчанию выключено.")
                .define("telemetryLog", false);
        builder.pop();

        builder.comment("Коллизии болидов").push("collisions");
        // The range 300–2000 kg keeps the mass positive and within a plausible spread around the
        // 798 default.
        CAR_COLLISION_MASS_KG = builder.comment(
                "Масса болида в кг для импульсного расчёта столкновений машина-машина.",
                "798 кг близко к минимальной массе современной Формулы с пилотом. Больше значение",
                "уменьшает изменение скорости от того же импульса, если позже у машин появятся",
                "разные массы. По умолчанию 798.")
                .defineInRange("carCollisionMassKg", 798.0, 300.0, 2000.0);
        builder.pop();

        builder.comment("Шины и погода").push("tires");
        // At the default 120 s, the dry line holds for about the first 18 s (15%). Grip then falls
        // toward the wet limit over the remaining ~102 s. The allowed range is 5 s to 20 minutes.
        WET_SOAK_TIME = builder.comment(
                "Сколько СЕКУНД идёт дождь, прежде чем трасса намокнет полностью и слики",
                "(Hard/Medium/Soft) станут очень скользкими. Пока трасса намокает, слики",
                "теряют зацеп ПЛАВНО: первые ~15% времени держится сухая линия (едешь почти",
                "как по сухому), дальше зацеп сползает к мокрому пределу (−80%). Скорость",
                "при этом не режется — просто всё труднее удержать машину. Когда дождь",
                "прекращается, трасса так же постепенно высыхает. По умолчанию 120 (2 минуты).")
                .defineInRange("wetSoakTime", 120.0, 5.0, 1200.0);
        builder.pop();

        COMMON_SPEC = builder.build();
    }

    /**
     * This is a static holder for the spec and its values and is never instantiated.
     */
    private FormulaConfig() {
    }
}
