package org.solnoza.blockmail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Console;
import standin.StandInServer;

/**
 * Runs BlockMail on the stand-in server as the server does: loaded from its plugin.yml in
 * target/classes and driven by console lines.
 */
final class StandInHarness implements AutoCloseable {
    /** An admin station at 10 64 0 and Bob's mailbox at 30 64 0, with Admin, Alice and Bob online. */
    static final String[] STATION_AND_MAILBOX = {
        "join Admin op", "join Alice", "join Bob",
        "set 10 64 0 CHEST", "set 30 64 0 CHEST",
        "Admin look 10 64 0", "Admin /createmailstation Central",
        "Bob look 30 64 0", "Bob /setmailbox"
    };

    /**
     * Synchronized because the server may print from other threads. Reading it as a whole needs
     * the list's lock.
     */
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInServer server;
    private final Console console;

    StandInHarness(File root) {
        server = new StandInServer(root, output::add);
        // The plugin is loaded from compiled classes, so target/classes must be built before the
        // tests run.
        server.loadPlugin(new File("target/classes"));
        console = new Console(server);
    }

    /** Runs the lines and returns what they printed, joined by newlines. */
    String run(String... lines) {
        // Only what is printed from here on belongs to these lines. Output printed after the loop
        // ends is not included.
        int from = output.size();
        for (String line : lines) {
            console.execute(line);
        }
        // subList is a view of the list, so the join must hold the same lock as the adding
        // threads.
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    /** All that the server printed since it started. */
    String printed() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    /** Alice opens the station, picks the head in headSlot, then the mail type in typeSlot. */
    String startMail(String sender, int headSlot, int typeSlot) {
        return run(sender + " use 10 64 0", sender + " click 12", sender + " click " + headSlot,
            sender + " click " + typeSlot);
    }

    /** Alice writes a regular letter to Bob and signs it, ending in the composition menu. */
    String writeLetterToBob(String signLine) {
        // Ends with /mail, so the next click lands in the composition menu.
        return startMail("Alice", 11, 12) + run("Alice click 13", "Alice sign " + signLine, "Alice /mail");
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
