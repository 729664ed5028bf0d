// Stand-in for the Minecraft (Paper) server, written from BlockMail's callers; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server in the current folder: loads plugins/*.jar, then reads standard input one
 * line at a time on the main thread while it ticks 20 times a second, until end of input or "stop".
 */
public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        server.loadPlugins();
        Console console = new Console(server);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException e) {
                // end of input
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null && (line.equals(END) || !console.execute(line))) {
                break;
            }
            // A "wait" line ran its own ticks; the clock starts again from now
            nextTick = Math.max(nextTick, System.currentTimeMillis());
            if (System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick += 50;
            }
        }
        server.shutdown();
        System.exit(0);
    }
}
