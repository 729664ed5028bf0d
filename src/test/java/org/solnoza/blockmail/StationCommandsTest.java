/*
 * Tests the setup and protection of the mail blocks: enabling the plugin, creating and removing
 * sending stations, and setting and removing personal mailboxes. It also checks the messages for a
 * wrong block, a missing permission, a wrong owner and a console sender. Unlike the other test
 * classes, the harness starts with no players or blocks, so each test runs only the setup lines it
 * needs. One test restarts the server over a database path that can't be opened.
 */
package org.solnoza.blockmail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enabling, sending stations, personal mailboxes and the blocks' events. */
class StationCommandsTest {
    @TempDir
    File root;
    private StandInHarness server;

    @BeforeEach
    void start() {
        server = new StandInHarness(root);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void enablesFromPluginYmlAndOpensThePersonalMailbox() {
        // A player with no mailbox set can still open the 27-slot Personal Mailbox through /mail.
        String shown = server.run("join Alice", "Alice /mail", "Alice show");
        assertTrue(shown.contains("== Personal Mailbox (27)"), shown);
        assertTrue(shown.contains("10 PAPER x1 \"Normal Mail\""), shown);
        assertTrue(shown.contains("16 CHEST x1 \"Gift Mail\""), shown);
    }

    @Test
    void aDatabaseThatCannotOpenLeavesThePluginDisabled() {
        // The first start creates blockmail.db; replacing it with a directory of the same name
        // makes the next start fail to open the database.
        server.close();
        File database = new File(root, "plugins/BlockMail/blockmail.db");
        assertTrue(database.delete() && database.mkdir());
        server = new StandInHarness(root);
        // printed returns everything since start, including messages from enabling the plugin,
        // which run would not capture.
        String started = server.printed();
        assertTrue(started.contains("Failed to initialize database! Plugin will be disabled."), started);
        // Enabling stops at the database step: no commands are registered and no generic enable
        // error is logged.
        assertFalse(started.contains("Commands registered") || started.contains("Error occurred while enabling"), started);
    }

    @Test
    void createMailStationRefusesWhatIsNotAFreeChest() {
        server.run("join Admin op", "set 10 64 0 CHEST", "set 12 64 0 STONE");
        // Admin has not looked at any block yet.
        assertTrue(server.run("Admin /createmailstation Central").contains("You must be looking at a chest"));
        assertTrue(server.run("Admin look 12 64 0", "Admin /createmailstation Central")
            .contains("Mail stations can only be created from chests."));
        assertTrue(server.run("Admin look 10 64 0", "Admin /createmailstation").contains("Usage: /createmailstation <name>"));
        // A name of several words is joined with spaces.
        assertTrue(server.run("Admin /createmailstation Central Post")
            .contains("Mail sending station 'Central Post' created successfully!"));
        assertTrue(server.run("Admin /createmailstation Again").contains("This chest is already a mail station."));
        // Alice is not an operator, so she lacks the command's permission.
        assertTrue(server.run("join Alice", "Alice look 10 64 0", "Alice /createmailstation Mine")
            .contains("You don't have permission to use this command!"));
    }

    @Test
    void sendingStationIsProtectedOpensTheStationMenuAndCanBeRemoved() {
        server.run(StandInHarness.STATION_AND_MAILBOX);
        assertTrue(server.run("Alice break 10 64 0").contains("This mail station is protected and cannot be broken."));
        String opened = server.run("Alice use 10 64 0", "Alice show");
        assertTrue(opened.contains("Opening mail station: Central") && opened.contains("== Mail Station (27)"), opened);

        // Alice closes the open station menu before trying again without the send permission.
        assertTrue(server.run("deny Alice blockmail.player.send", "Alice close", "Alice use 10 64 0")
            .contains("You don't have permission to use this mail station."));

        // Bob's mailbox chest is a mail station, but not a sending one.
        assertTrue(server.run("Admin look 30 64 0", "Admin /removemailstation")
            .contains("This chest is not a mail sending station."));
        assertTrue(server.run("Admin look 10 64 0", "Admin /removemailstation")
            .contains("Mail sending station 'Central' removed successfully!"));
        // Once the station is removed the chest can be broken, and using that spot opens no view.
        String broken = server.run("Alice break 10 64 0", "Alice use 10 64 0", "Alice show");
        assertFalse(broken.contains("protected"), broken);
        assertTrue(broken.contains("== no open view"), broken);
    }

    @Test
    void personalMailboxOpensOnlyForItsOwnerAndIsRemovedWithoutItsMail() {
        server.run(StandInHarness.STATION_AND_MAILBOX);
        // A player may have only one personal mailbox, and a chest that is already a station can't
        // become one.
        assertTrue(server.run("Bob look 10 64 0", "Bob /setmailbox").contains("You already have a personal mailbox set up."));
        assertTrue(server.run("Alice look 30 64 0", "Alice /setmailbox").contains("This chest is already a mail station."));
        assertTrue(server.run("Alice use 30 64 0").contains("This is not your personal mailbox."));
        String own = server.run("Bob use 30 64 0", "Bob show");
        assertTrue(own.contains("Opening your personal mailbox...") && own.contains("== Personal Mailbox"), own);

        assertTrue(server.run("Bob close", "Bob /mailbox", "Bob show").contains("== Personal Mailbox"));
        // Replacing the chest with air makes the stored mailbox invalid, after which a new one can
        // be set at 40 64 0.
        String gone = server.run("Bob close", "set 30 64 0 AIR", "Bob /mailbox");
        assertTrue(gone.contains("Your mailbox is no longer valid!"), gone);
        assertTrue(server.run("set 40 64 0 CHEST", "Bob look 40 64 0", "Bob /setmailbox")
            .contains("Personal mailbox set up successfully!"));

        String removed = server.run("Bob /removemailbox");
        // The removal message reports the chest's block coordinates and its world's name.
        assertTrue(removed.contains("Personal mailbox removed successfully!")
            && removed.contains("The chest at (40, 64, 0) in world can now be used normally."), removed);
        assertTrue(server.run("Bob /mailbox").contains("You don't have a personal mailbox set up!"));
        assertTrue(server.run("Bob /removemailbox").contains("You don't have a personal mailbox set up."));
    }

    @Test
    void consoleCannotRunPlayerCommands() {
        assertTrue(server.run("console /mailbox").contains("[console] This command can only be used by players!"));
        assertTrue(server.run("console /setmailbox").contains("[console] This command can only be used by players!"));
    }
}
