/*
 * Drives a car on the client of a Host and checks what each rendered frame shows and plays: camera
 * yaw, pitch, FOV and position under the rear-view key and the perspective toggle; the body and
 * wheel draws grouped by texture and the steering bone's turn; the HUD readouts for speed, rpm,
 * gear, gearbox and ERS; and the volumes of the engine sound layers, which stop when the car is
 * left, removed or out of hearing range. All tests share one static host, so each places its own
 * car at its own x (0, 20, 40, 60, 80, 100) on its own strip of track. The clutch helpers assume
 * rideCar has run first: revOnTheClutch needs a seated driver, and launch needs the clutch already
 * held.
 */
package com.welberio.formula_mc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welberio.formula_mc.entity.FormulaCarEntity;
import com.welberio.formula_mc.entity.Track;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import standin.Host;

/** J18-J20 and the HUD: what a frame shows and plays while the player drives a car. */
class CockpitTest {
    @TempDir
    static Path gameDir;
    static Host host;

    @BeforeAll
    static void boot() {
        host = Host.boot(gameDir);
    }

    /** Places a Ferrari at x, fits soft, soft, medium and hard tyres and gets in. */
    private static FormulaCarEntity rideCar(int x) {
        // A strip five blocks wide from z -2 to 119, one block below the car, so every tick of
        // driving has track under the wheels.
        for (int z = -2; z < 120; z++) {
            for (int dx = -2; dx <= 2; dx++) {
                host.setBlock(new BlockPos(x + dx, -1, z), "formula_mc:track_block");
            }
        }
        host.look(0.0F, 0.0F); // facing south, along the track
        host.give("car_ferrari", 1);
        host.useOn(new BlockPos(x, -1, 0), Direction.UP);
        // The placed car sits at the block centre, x + 0.5; that exact x picks this test's car out
        // of the shared level, and orElseThrow fails if none is there.
        FormulaCarEntity car = host.level.getAllEntities().stream().filter(e -> e instanceof FormulaCarEntity
                && e.m_20185_() == x + 0.5).map(FormulaCarEntity.class::cast).findFirst().orElseThrow();
        // Soft twice means two wheels share one texture, so the render test expects three wheel
        // textures rather than four.
        for (String compound : List.of("soft", "soft", "medium", "hard")) {
            host.give("formula_tire_" + compound, 1);
            host.useEntity(car);
        }
        // Empties the held slot so the next use on the car is bare-handed and seats the player
        // instead of fitting another tyre.
        host.player.m_150109_().setItem(host.player.m_150109_().selected, ItemStack.f_41583_);
        host.useEntity(car);
        host.tick(2);
        return car;
    }

    /**
     * Every call renders a new frame, so two calls in a row compare two frames, not one.
     */
    private static Minecraft.Frame frame() {
        host.render();
        return host.client.getLastFrame();
    }

    /** The camera line of the next frame. */
    private static String camera() {
        // Camera lines start with "@ "; this reads them from host.hud(), and orElseThrow fails if
        // no such line is drawn.
        return host.hud().stream().filter(line -> line.startsWith("@ ")).findFirst().orElseThrow();
    }

    @Test
    void cameraFollowsTheCarAndTurnsBackWithTheRearViewKeyAndCyclesWithF5() {
        FormulaCarEntity car = rideCar(0);
        // Turns the player's own look away from the car; the frame below still has the car's yaw
        // and pitch 0, so the driving camera follows the car, not the mouse.
        host.look(75.0F, 30.0F);
        Minecraft.Frame ahead = frame();
        assertEquals(car.m_146908_(), ahead.yaw(), 1e-3);
        assertEquals(0.0F, ahead.pitch());
        assertEquals(70.0, ahead.fov());
        // Rear view adds 180 to the car's yaw, widens FOV from 70 to 88 and puts the camera 1.9
        // above the car's y.
        Track.press(host, "key.formula_mc.rear_view_camera");
        Minecraft.Frame back = frame();
        assertEquals(car.m_146908_() + 180.0F, back.yaw(), 1e-3);
        assertEquals(88.0, back.fov());
        assertEquals(car.m_20186_() + 1.9, back.cameraPosition().f_82480_, 1e-6);
        // A second press turns rear view off: the ahead yaw and FOV 70 return.
        Track.press(host, "key.formula_mc.rear_view_camera");
        assertEquals(ahead.yaw(), frame().yaw());
        assertEquals(70.0, frame().fov());
        // Each F5 press moves one step: third-person back, third-person front, then first person
        // again, each with its own pitch and FOV in the camera line; ".*" skips the text between
        // the view name and the pitch.
        for (String view : List.of("THIRD_PERSON_BACK .* pitch 2.5 fov 92.0", "THIRD_PERSON_FRONT .* pitch 0.5 fov 92.0",
                "FIRST_PERSON .* pitch 0.0 fov 70.0")) {
            Track.press(host, "key.togglePerspective");
            assertTrue(camera().matches("@ " + view), camera());
        }
    }

    @Test
    void carRendersWithSkinSteeringWheelAndOneWheelDrawPerCompound() {
        FormulaCarEntity car = rideCar(20);
        // Five ticks of left steering so the steering-wheel bone is turned when the car is drawn.
        host.key("key.left", true);
        host.tick(5);
        // This frame is discarded; the draws are taken from the next one.
        frame();
        List<MultiBufferSource.Draw> draws = frame().buffers().getDraws();
        host.key("key.left", false);
        Map<String, List<String>> byTexture = new TreeMap<>();
        for (MultiBufferSource.Draw draw : draws) {
            // Keyed by render type, so a second draw with the same texture would replace the
            // first; the expected map instead lists every bone of a texture in one draw, e.g. soft
            // gives [wheelL0, wheelL1], medium [wheelR0], hard [wheelR1], plus the body skin: four
            // entries.
            byTexture.put(draw.renderType().toString(), draw.bones());
            // Every texture a draw names must exist as a resource under assets/formula_mc.
            assertTrue(getClass().getResource("/assets/formula_mc/" + draw.renderType().getTexture().m_135815_()) != null,
                    "texture " + draw.renderType());
        }
        Map<String, List<String>> expected = new TreeMap<>();
        expected.put("entity_translucent[formula_mc:textures/entity/ferrari_formula.png]", List.of("steering_wheel"));
        String[] bones = {"wheelL0", "wheelL1", "wheelR0", "wheelR1"};
        for (int slot = 0; slot < 4; slot++) {
            expected.computeIfAbsent("entity_translucent[formula_mc:textures/wheels/"
                    + car.getWheelCompound(slot).textureId() + "_wheel.png]", k -> new ArrayList<>()).add(bones[slot]);
        }
        assertEquals(4, expected.size(), "three compounds fitted");
        assertEquals(expected, byTexture);
        assertTrue(host.hud().contains("# formula_car " + car.m_19879_() + ": formula_mc:textures/entity/ferrari_formula.png [steering_wheel]"));
        // Reads the steering_wheel bone's Z rotation from the baked model after the render above.
        float wheelTurn = BakedGeoModel.forResource(new ResourceLocation("formula_mc", "geo/formula_car.geo.json"))
                .getBone("steering_wheel").orElseThrow().getRotZ();
        assertTrue(wheelTurn > 0.1F, "steering left turns the wheel: " + wheelTurn);
    }

    /** Manual gearbox, start clutch held at full throttle: the engine revs, the car stays. */
    private static void revOnTheClutch() {
        // Switches to the manual gearbox, then holds the start clutch and full throttle for 25
        // ticks.
        Track.press(host, "key.formula_mc.toggle_transmission");
        host.key("key.formula_mc.start_clutch", true);
        host.key("key.forward", true);
        host.tick(25);
    }

    /** Lets the clutch go and drives on in first gear; returns the client's car. */
    private static FormulaCarEntity launch() {
        host.key("key.formula_mc.start_clutch", false);
        // 21 ticks after the clutch is released the car is rolling in first gear.
        host.tick(21);
        // The client player's vehicle is the client copy, the car the HUD reads, so speed and rpm
        // compared below come from the same car.
        return (FormulaCarEntity) host.localPlayer.m_20202_();
    }

    @Test
    void hudShowsWhatTheCarReads() {
        rideCar(40);
        List<String> idle = host.render();
        // At rest in neutral: 0 km/h, 4000 rpm, automatic gearbox and ERS off at 0%.
        assertTrue(idle.containsAll(List.of("0", "km/h", "4000", "rpm", "THR", "BRK", "GEAR N", "AUTO", "ERS OFF 0%")), idle.toString());
        // ERS is switched on before the rev, so the HUD then reads ERS EMPTY with a 0% store.
        Track.press(host, "key.formula_mc.toggle_ers");
        revOnTheClutch();
        List<String> revving = host.render();
        assertTrue(revving.containsAll(List.of("CLUTCH HELD", "14800", "GEAR 1", "MANUAL", "ERS EMPTY 0%")), revving.toString());
        FormulaCarEntity car = launch();
        // The HUD's speed is m/s times 3.6, rounded; e.g. 10 m/s shows as 36, and that exact
        // string must be in the frame.
        long kmh = Math.round(car.getSpeedMs() * 3.6);
        List<String> driving = host.render();
        host.key("key.forward", false);
        assertTrue(kmh > 30, kmh + " km/h");
        assertTrue(driving.containsAll(List.of(String.valueOf(kmh), String.valueOf(Math.round(car.getEngineRpm())))), driving.toString());
        assertTrue(!driving.contains("CLUTCH HELD"), driving.toString());
    }

    /**
     * Maps each playing sound's path to its volume; TreeMap keeps the order fixed, and two sounds
     * with the same path would leave only the later volume.
     */
    private static Map<String, Float> engineVolumes() {
        Map<String, Float> volumes = new TreeMap<>();
        for (SoundInstance sound : host.client.m_91106_().getPlaying()) {
            volumes.put(sound.getSoundEvent().getLocation().getPath(), sound.getVolume());
        }
        return volumes;
    }

    @Test
    void engineLayersFollowTheRpmAndStopWhenTheCarIsLeftOrRemoved() {
        rideCar(60);
        // Idle off throttle: the idle layer plays at 0.7 × 0.72 and the other three at volume 0,
        // so all four layers are playing at once.
        assertEquals(Map.of("formula_engine_high", 0.0F, "formula_engine_idle", 0.7F * 0.72F,
                "formula_engine_low", 0.0F, "formula_engine_mid", 0.0F), engineVolumes(), "idle, off throttle");
        // 0.7 × 0.72 = 0.504, which the HUD prints as 0.50.
        assertTrue(host.hud().contains("~ formula_mc:formula_engine_idle volume 0.50 pitch 0.97"));
        revOnTheClutch();
        // At the limiter only the high layer is audible, at the full 0.7.
        assertEquals(Map.of("formula_engine_high", 0.7F, "formula_engine_idle", 0.0F,
                "formula_engine_low", 0.0F, "formula_engine_mid", 0.0F), engineVolumes(), "at the limiter");
        double rpm = launch().getEngineRpm();
        host.key("key.forward", false);
        Map<String, Float> volumes = engineVolumes();
        // Between 7500 and 14500 rpm idle is silent, exactly two layers are above zero and their
        // volumes add up to 0.7, so the crossfade moves volume between neighbours without changing
        // the total.
        assertTrue(rpm > 7500 && rpm < 14500, "road speed rpm " + rpm);
        assertEquals(0.0F, volumes.get("formula_engine_idle"));
        assertEquals(0.7F, volumes.values().stream().reduce(0.0F, Float::sum), 1e-4, "neighbours crossfade: " + volumes);
        assertTrue(volumes.values().stream().filter(v -> v > 0).count() == 2, volumes.toString());

        // Two sneaking ticks get the player out; the car's engine must then be silent.
        host.sneak(true);
        host.tick(2);
        host.sneak(false);
        assertEquals(Map.of(), engineVolumes(), "leaving the car stops its engine");
        FormulaCarEntity car = rideCar(80);
        assertEquals(4, engineVolumes().size());
        // Sneak-use removes the car, and its four layers stop with it.
        host.sneak(true);
        host.useEntity(car);
        host.tick(1);
        host.sneak(false);
        assertEquals(Map.of(), engineVolumes(), "removing the car stops its engine");

        // Another player's car, out of hearing range and back: one set of layers plays.
        car = rideCar(100);
        // Gets out first so the car at x 100 is driven by someone else.
        host.sneak(true);
        host.tick(2);
        host.sneak(false);
        // Alex, joined 30 blocks down the strip, uses the car and rides it; the local client then
        // hears its four layers.
        car.m_6096_(host.join("Alex", 0, new Vec3(100.5, 0, 30.5)), InteractionHand.MAIN_HAND);
        host.tick(1);
        assertEquals(4, host.client.m_91106_().getPlaying().size());
        // 200 blocks away no layer plays; moving back starts them again, and the count of four
        // shows one set, not a second one on top.
        host.localPlayer.m_6034_(300.5, 0, 0.5);
        host.tick(1);
        assertEquals(0, host.client.m_91106_().getPlaying().size(), "out of range");
        host.localPlayer.m_6034_(100.5, 0, 0.5);
        host.tick(1);
        assertEquals(4, host.client.m_91106_().getPlaying().size(), "back in range");
    }
}
