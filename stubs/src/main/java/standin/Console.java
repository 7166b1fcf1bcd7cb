// Plain stand-in of the host program's console for this mod: boots the mod in the stand-in host and
// runs each line of standard input as one of the player's actions.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * The start: {@code /command}, give, select, tooltip, setblock, use, useentity, sneak, press, release, look,
 * tick, hud, click, scroll, escape, join, leave, logout, login, reopen, quit.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.boot(Path.of(args.length > 0 ? args[0] : "."));
        System.out.println("Booted; type actions, one a line.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                run(host, line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            host.messages().forEach(message -> System.out.println("> " + message));
        }
        host.stop();
        System.out.println("Saved the world in " + host.gameDir.resolve(WorldSave.FILE));
    }

    /** Runs one line; what it shows goes to standard output. */
    static void run(Host host, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "give" -> host.give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "select" -> host.select(Integer.parseInt(words[1]));
            case "tooltip" -> host.tooltip().forEach(text -> System.out.println("| " + text));
            case "setblock" -> host.setBlock(pos(words, 1), words[4]);
            case "use" -> System.out.println(words.length > 1
                    ? host.useOn(pos(words, 1), Direction.byName(words[4])) : host.useItem());
            case "useentity" -> System.out.println(host.nearestEntity() == null ? "no entity"
                    : host.useEntity(host.nearestEntity()));
            case "sneak", "unsneak" -> host.sneak(words[0].equals("sneak"));
            case "press", "release" -> host.key(words[1], words[0].equals("press"));
            case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "look" -> host.look(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
            case "hud" -> host.hud().forEach(System.out::println);
            case "click" -> {
                boolean nth = words.length > 2 && words[words.length - 1].matches("\\d+");
                System.out.println(host.click(nth ? line.substring(6, line.lastIndexOf(' ')).trim() : line.substring(6),
                        nth ? Integer.parseInt(words[words.length - 1]) : 1));
            }
            case "scroll" -> System.out.println(host.scroll(Integer.parseInt(words[1])) ? "scrolled" : "nothing scrolled");
            case "escape" -> {
                host.escape();
                System.out.println(host.client.f_91080_ == null ? "no screen open"
                        : "open: " + host.client.f_91080_.getTitle().getString());
            }
            case "join" -> host.join(words[1], 0, words.length > 4 ? new Vec3(Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])) : host.player.position());
            case "leave" -> host.leave(host.online(words[1]));
            case "logout" -> host.logout();
            case "login" -> host.login(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 4);
            case "reopen" -> host.reopen();
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown action: " + words[0]);
                }
                System.out.println("= " + host.command(line));
            }
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }
}
