/*
 * Checks the archive, gift archive, folder and search screens reached from Bob's Personal Mailbox.
 * The tests script clicks, chat and sneaking through the test harness and read back what it shows.
 * Before each test, a config.yml with hourly and daily mail limits of 100 is written so the many
 * letters sent are not refused, and then the station and mailbox are built. The helpers send
 * letters and gifts from Alice and archive Bob's newest mail, so each test works only on mail it
 * created itself.
 */
package org.solnoza.blockmail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens behind the Personal Mailbox's archive and folder doors. */
class ArchiveFolderSearchTest {
    @TempDir
    File root;
    private StandInHarness server;

    @BeforeEach
    void start() throws Exception {
        // The config is written before the harness starts, so the plugin reads these limits when
        // it first loads.
        File config = new File(root, "plugins/BlockMail/config.yml");
        config.getParentFile().mkdirs();
        // The search test alone sends 22 letters, which stays under limits of 100.
        Files.writeString(config.toPath(), "abuse-prevention:\n  max-mails-per-hour: 100\n  max-mails-per-day: 100\n");
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private void sendToBob(String signLine) {
        server.writeLetterToBob(signLine);
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
    }

    private void sendGiftToBob(int occasionSlot, String signLine) {
        // After the gift is started, occasionSlot chooses its occasion, the book is signed with
        // signLine, and /mail reopens the draft so that slot 20 can send it.
        server.startMail("Alice", 11, 14);
        server.run("Alice click " + occasionSlot, "Alice click 13", "Alice sign " + signLine, "Alice /mail");
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
    }

    /** Bob reads and archives the newest mail of the list behind the mailbox slot. */
    private void archiveNewest(int listSlot, int mailSlot) {
        server.run("Bob /mailbox", "Bob click " + listSlot, "Bob click " + mailSlot, "Bob click 49", "Bob close");
    }

    @Test
    void mailArchiveListsNewestFirstOpensReadOnlyAndSearchesByChat() {
        sendToBob("Apples | one");
        sendToBob("Pears | two");
        // Pears was sent last, so the first call archives Pears and the second archives Apples.
        archiveNewest(10, 9);
        archiveNewest(10, 9);
        String archive = server.run("Bob /mailbox", "Bob click 12", "Bob show");
        // The list is newest first: Pears fills slot 9 and Apples slot 10.
        assertTrue(archive.contains("9 PAPER x1 \"📁 Pears\"") && archive.contains("10 PAPER x1 \"📁 Apples\""), archive);

        // In the read-only view, slot 48 does nothing. Slot 46 is the back button (54 - 8), which
        // returns to the normal archive.
        String view = server.run("Bob click 10", "Bob show", "Bob click 48", "Bob click 46", "Bob show");
        assertTrue(view.contains("== Archived Mail (54)") && view.contains("Subject: Apples"), view);
        assertTrue(view.contains("== Normal Mail Archive (54)"), view);

        String searched = server.run("Bob click 1", "Bob chat pear", "wait 1", "Bob show");
        // The search text is taken from chat, so it never appears as a chat message.
        assertFalse(searched.contains("[chat]"), searched);
        assertTrue(searched.contains("Current search: pear") && searched.contains("\"📁 Pears\"")
            && !searched.contains("Apples"), searched);
        String cancelled = server.run("Bob click 1", "Bob chat cancel", "wait 1", "Bob show");
        // Cancelling keeps the earlier filter.
        assertTrue(cancelled.contains("Current search: pear"), cancelled);
        String cleared = server.run("Bob click 2", "Bob show");
        assertTrue(cleared.contains("Search filter cleared") && cleared.contains("Apples"), cleared);
        // Once the menu is closed, chat works normally again.
        assertTrue(server.run("Bob close", "Bob chat hello").contains("[chat] <Bob> hello"));

        // Sneak-clicking an archived entry deletes it permanently instead of opening it.
        String deleted = server.run("Bob /mailbox", "Bob click 12", "Bob sneak on", "Bob click 9", "Bob sneak off",
            "Bob show");
        assertTrue(deleted.contains("Mail permanently deleted: Pears") && !deleted.contains("\"📁 Pears\""), deleted);
    }

    @Test
    void giftArchiveWorksByOccasionAndViewAllListsEveryGift() {
        sendGiftToBob(12, "Cake | birthday");
        sendGiftToBob(15, "Flowers | thanks");
        // The same steps run twice, archiving one gift each time.
        server.run("Bob /mailbox", "Bob click 16", "Bob click 31", "Bob click 10", "Bob click 49", "Bob close");
        server.run("Bob /mailbox", "Bob click 16", "Bob click 31", "Bob click 10", "Bob click 49", "Bob close");
        String overview = server.run("Bob /mailbox", "Bob click 14", "Bob show");
        assertTrue(overview.contains("== ✨ Gift Archive (54)") && overview.contains("Archived: 1 gift(s)"), overview);

        String all = server.run("Bob click 31", "Bob show");
        assertTrue(all.contains("All Gift Archives") && all.contains("[THANKS] Flowers") && all.contains("[BIRTHDAY] Cake"),
            all);
        String birthday = server.run("Bob click 45", "Bob click 21", "Bob show");
        assertTrue(birthday.contains("Birthday Archive") && !birthday.contains("Flowers"), birthday);
        // Slot 46 is back in the read-only view, and a gift's back leads to the gift archive.
        String view = server.run("Bob click 10", "Bob show", "Bob click 46", "Bob show");
        assertTrue(view.contains("Subject: [BIRTHDAY] Cake") && view.contains("== ✨ Gift Archive"), view);
    }

    @Test
    void foldersFileDeliveredMailAndCustomFoldersAreMadeAndDeleted() {
        sendToBob("Letter | one");
        sendGiftToBob(12, "Cake | birthday");
        String folders = server.run("Bob /mailbox", "Bob click 13", "Bob show");
        // Delivered mail is counted by kind: one letter in Inbox and one gift in Gifts.
        assertTrue(folders.contains("9 CHEST x1 \"📥 Inbox (1)\"") && folders.contains("11 CHEST x1 \"🎁 Gifts (1)\""), folders);
        assertTrue(folders.contains("18 ARROW x1 \"Back to Mail Menu\"") && folders.contains("22 COMPASS x1 \"Search Mail\""),
            folders);

        String inbox = server.run("Bob click 9", "Bob show", "Bob click 9", "Bob show");
        assertTrue(inbox.contains("== Folder: Inbox") && inbox.contains("✗ Letter"), inbox);
        assertTrue(inbox.contains("== Reading Mail") && inbox.contains("Subject: Letter"), inbox);

        String createHint = server.run("Bob /mailbox", "Bob click 13", "Bob click 4");
        assertTrue(createHint.contains("To create a folder, use: /mail folder create <name>"), createHint);
        assertTrue(server.run("Bob /mail folder create Keep Safe").contains("Folder 'Keep Safe' created."));
        // The name trash is refused.
        assertTrue(server.run("Bob /mail folder create trash").contains("Could not create folder 'trash'"));
        String custom = server.run("Bob /mailbox", "Bob click 13", "Bob show");
        assertTrue(custom.contains("14 YELLOW_SHULKER_BOX x1 \"📁 Keep Safe\"") && custom.contains("Sneak-click to delete"),
            custom);
        String deleted = server.run("Bob sneak on", "Bob click 14", "Bob sneak off", "Bob show");
        assertTrue(deleted.contains("Folder 'Keep Safe' deleted successfully.") && !deleted.contains("14 YELLOW"), deleted);
        // Sneak-clicking Inbox opens it rather than deleting it.
        assertTrue(server.run("Bob sneak on", "Bob click 9", "Bob show").contains("== Folder: Inbox"));
        // Slot 18 on the folder screen is Back to Mail Menu, as asserted above.
        assertTrue(server.run("Bob sneak off", "Bob click 4", "Bob click 18", "Bob show").contains("== Personal Mailbox"));
    }

    @Test
    void foldersFileArchivedMailCountWhatTheyListAndRefillAfterARestart() {
        sendToBob("Kept | one");
        sendToBob("Deleted | two");
        sendToBob("Archived | three");
        archiveNewest(10, 9);
        // The newest mail left is Deleted, and slot 50 removes it. This leaves Kept in Inbox and
        // Archived in Archive.
        server.run("Bob /mailbox", "Bob click 10", "Bob click 9", "Bob click 50", "Bob close");
        String folders = server.run("Bob /mailbox", "Bob click 13", "Bob show");
        assertTrue(folders.contains("\"📥 Inbox (1)\" | Total mail: 1") && folders.contains("\"📚 Archive\" | Total mail: 1"),
            folders);

        server.close();
        // The same root is reused, so the folder counts must be rebuilt from the database; only
        // Bob's chest is placed again.
        server = new StandInHarness(root);
        String restarted = server.run("set 30 64 0 CHEST", "join Bob", "Bob /mailbox", "Bob click 13", "Bob show");
        assertTrue(restarted.contains("\"📥 Inbox (1)\" | Total mail: 1") && restarted.contains("\"📚 Archive\" | Total mail: 1"),
            restarted);
    }

    @Test
    void searchRedrawsItsFiltersAndPagesThroughResults() {
        // 22 letters are more than one results page holds.
        for (int i = 1; i <= 22; i++) {
            sendToBob("Note " + i + " | text " + i);
        }
        // One note is read and archived, leaving 21 unread.
        archiveNewest(10, 9);
        server.run("Bob /mailbox", "Bob click 13", "Bob click 22");
        String filters = server.run("Bob click 13", "Bob click 15", "Bob click 16", "Bob show");
        assertTrue(filters.contains("\"Filter by Type\" | Current: REGULAR") && filters.contains("Current: Unread Only")
            && filters.contains("Current: Sender (A-Z)"), filters);
        // The archived note has been read, so the unread-only filter finds the other 21.
        assertTrue(server.run("Bob click 22").contains("Found 21 results."));

        // Two more clicks on slot 15 move the read filter on, and the search then finds all 22
        // notes.
        String results = server.run("Bob click 15", "Bob click 15", "Bob click 22", "Bob show");
        assertTrue(results.contains("Found 22 results.") && results.contains("Page 1 of 2"), results);
        assertTrue(results.contains("45 ARROW x1 \"Previous Page\"") && results.contains("48 PAPER x1 \"✗ Note"), results);
        // Slot 53 turns to the next page.
        String second = server.run("Bob click 53", "Bob show");
        assertTrue(second.contains("Page 2 of 2") && second.contains("27 PAPER x1") && !second.contains("28 PAPER"), second);
        String opened = server.run("Bob click 27", "Bob show");
        assertTrue(opened.contains("== Reading Mail"), opened);

        String subject = server.run("Bob /mail search subject note 2", "Bob click 20", "Bob show");
        assertTrue(subject.contains("All search filters cleared.") && subject.contains("Search by Subject\" | Current: Any"),
            subject);
        String bySubject = server.run("Bob /mail search subject note 2", "Bob click 22", "Bob show");
        // note 2 matches Note 2 and Notes 20 to 22, four in all, so the subject match ignores case
        // and matches anywhere in the subject.
        assertTrue(bySubject.contains("Current: note 2") && bySubject.contains("Found 4 results."), bySubject);
        // A single date, or words that are not dates, get the usage line.
        assertTrue(server.run("Bob /mail search date 2020-01-01", "Bob /mail search date yesterday today")
            .contains("Usage: /mail search date <from> <to>"));
        String dated = server.run("Bob /mail search date 2020-01-01 2020-12-31", "Bob click 22", "Bob show");
        // Every note was sent during the test, so a range long in the past finds none.
        assertTrue(dated.contains("01/01/2020 - 12/31/2020") && dated.contains("Found 0 results."), dated);
    }
}
