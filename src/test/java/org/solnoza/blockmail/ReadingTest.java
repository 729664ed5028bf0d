package org.solnoza.blockmail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solnoza.blockmail.database.DatabaseManager;
import org.solnoza.blockmail.enums.MailType;
import org.solnoza.blockmail.interfaces.MailStorage;
import org.solnoza.blockmail.managers.ErrorAwareMailManager;
import org.solnoza.blockmail.repository.MailRepository;
import org.solnoza.blockmail.storage.DatabaseMailStorage;
import org.solnoza.blockmail.util.ErrorHandler;
import org.solnoza.blockmail.util.GracefulDegradation;

/** Bob reads what Alice sent: the mail list, Reading Mail and its actions. */
class ReadingTest {
    /**
     * JUnit gives each test a new empty folder, and the harness keeps the plugin's files under it,
     * so a second harness opened on the same folder finds the first one's database.
     */
    @TempDir
    File root;
    private StandInHarness server;

    @BeforeEach
    void start() {
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Sends one letter from Alice to Bob. writeLetterToBob ends in the composition menu, slot 22
     * opens the attachment menu, the given lines pick items, slot 45 goes back and slot 20 sends.
     * With no attachLines the attachment menu is never opened, and only the send click's output is
     * checked.
     */
    private void send(String signLine, String... attachLines) {
        server.writeLetterToBob(signLine);
        if (attachLines.length > 0) {
            server.run("Alice click 22");
            server.run(attachLines);
            server.run("Alice click 45");
        }
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
    }

    @Test
    void readingMarksReadGivesTheBookAndClaimAllArchives() {
        // Each attach click takes one item, so the two clicks on slot 9 make two single-diamond
        // attachments, read back at slots 28 and 29, and the apple lands at 30.
        server.run("Alice give DIAMOND 2 9", "Alice give APPLE 1 10");
        send("With items | look inside", "Alice click 9", "Alice click 9", "Alice click 10");
        assertTrue(server.run("Bob /mailbox", "Bob show").contains("\"Normal Mail\" | (1 unread)"));

        // Slot 10 opens the Normal Mail list and slot 9 its first entry, the 54-slot Reading Mail
        // view.
        String reading = server.run("Bob click 10", "Bob click 9", "Bob show");
        assertTrue(reading.contains("== Reading Mail (54)") && reading.contains("Subject: With items"), reading);
        assertTrue(reading.contains("28 DIAMOND x1") && reading.contains("30 APPLE x1"), reading);

        assertTrue(server.run("Bob click 22").contains("Book added to your inventory to read"));
        // Slot 48 claims everything, archives the mail and returns to the now empty list; Bob must
        // then hold the book, 2 diamonds and 1 apple.
        String claimed = server.run("Bob click 48", "Bob show");
        assertTrue(claimed.contains("All items claimed! Mail has been archived."), claimed);
        assertTrue(claimed.contains("== Normal Mail") && claimed.contains("No Regular Mail"), claimed);
        String inventory = server.run("Bob inv");
        assertTrue(inventory.contains("WRITTEN_BOOK x1") && inventory.contains("DIAMOND x2")
            && inventory.contains("APPLE x1"), inventory);
        assertTrue(server.run("Bob /mailbox", "Bob show").contains("\"Normal Mail\" | (No new mail)"));
    }

    @Test
    void claimingOneAttachmentLeavesTheOthersClaimableAlsoAfterARestart() {
        server.run("Alice give DIAMOND 1 9", "Alice give APPLE 1 10");
        send("Two things | here", "Alice click 9", "Alice click 10");
        // Slot 29 is the second attachment, the apple, so the diamond at 28 stays unclaimed.
        String claimed = server.run("Bob /mailbox", "Bob click 10", "Bob click 9", "Bob click 29", "Bob inv");
        assertTrue(claimed.contains("Item claimed: APPLE") && claimed.contains("APPLE x1"), claimed);

        server.close();
        server = new StandInHarness(root);
        // The new server gets the chest and Bob again, but /setmailbox is not re-run, so opening
        // the mailbox relies on the stored registration.
        String reopened = server.run("set 30 64 0 CHEST", "join Bob", "Bob /mailbox", "Bob click 10", "Bob click 9", "Bob show");
        // Only the diamond is left and still claimable, so the single claim made before the
        // restart was saved.
        assertTrue(reopened.contains("28 DIAMOND x1 |  | Click to claim this item") && !reopened.contains("APPLE"), reopened);
        String last = server.run("Bob click 28", "Bob click 9", "Bob show", "Bob inv");
        assertTrue(last.contains("Item claimed: DIAMOND") && last.contains("No Attachments") && last.contains("DIAMOND x1"), last);
    }

    @Test
    void aClaimWhoseUpdateFailsGivesNothingSoTheItemsComeOnceLater() throws Exception {
        server.run("Alice give DIAMOND 1 9");
        send("Guarded | items", "Alice click 9");
        // Leaves Bob in the letter's Reading Mail view, so the later clicks on 28 and 48 hit its
        // claim buttons.
        server.run("Bob /mailbox", "Bob click 10", "Bob click 9");
        BlockMail plugin = BlockMail.getInstance();
        // A second DatabaseManager and ErrorAwareMailManager built on the running plugin read the
        // same data as its menus, so the trigger below affects both.
        DatabaseManager database = new DatabaseManager(plugin);
        assertTrue(database.initialize());
        MailStorage storage = new DatabaseMailStorage(new MailRepository(database, plugin.getLogger()), plugin.getLogger());
        ErrorAwareMailManager manager = new ErrorAwareMailManager(storage, new ErrorHandler(plugin),
            new GracefulDegradation(plugin), plugin.getLogger());
        Player bob = Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals("Bob")).findFirst().orElseThrow();
        String mailId = storage.getPlayerMail(bob.getUniqueId(), MailType.REGULAR).get(0).getId();

        // An SQLite trigger that aborts every UPDATE on mail_messages, so no claim can be
        // recorded.
        database.executeUpdate("CREATE TRIGGER refuse BEFORE UPDATE ON mail_messages BEGIN SELECT RAISE(ABORT, 'refused'); END");
        // Because || stops at the first true, this passes only if both attempts return false; a
        // claim that failed to save must not report success, even on retry.
        assertFalse(manager.claimItems(bob, mailId) || manager.claimItems(bob, mailId));
        assertFalse(server.run("Bob click 28", "Bob click 48", "Bob inv").contains("DIAMOND"));
        database.executeUpdate("DROP TRIGGER refuse");
        // With updates allowed again, && requires the first claim to succeed and the second to
        // return false because the items are already claimed.
        assertTrue(manager.claimItems(bob, mailId) && !manager.claimItems(bob, mailId));
        // A single diamond in total shows that the failed attempts handed out nothing.
        assertTrue(server.run("Bob inv").contains("DIAMOND x1"));
    }

    @Test
    void sixteenAttachmentsShowThirteenAndCountTheHiddenOnes() {
        server.run("Alice give DIAMOND 16 9");
        String[] attach = new String[16];
        java.util.Arrays.fill(attach, "Alice click 9");
        send("Many | items", attach);
        String reading = server.run("Bob /mailbox", "Bob click 10", "Bob click 9", "Bob show");
        // Slot 42 still shows a diamond and slot 43 a chest for the rest: 16 attachments minus 13
        // shown leaves 3.
        assertTrue(reading.contains("42 DIAMOND") && reading.contains("43 CHEST x1 \"+3 more items\""), reading);
    }

    @Test
    void eachListedMailOpensItselfAndArchiveAndDeleteReturnToTheList() {
        send("Older | one");
        send("Newer | two");
        String list = server.run("Bob /mailbox", "Bob click 10", "Bob show");
        assertTrue(list.contains("9 MAP x1 \"✉ Newer\"") && list.contains("10 MAP x1 \"✉ Older\""), list);

        // Opens Older from slot 10 and archives it with slot 49, which returns to the list with
        // only Newer, at slot 9.
        String archived = server.run("Bob click 10", "Bob show", "Bob click 49", "Bob show");
        assertTrue(archived.contains("Subject: Older") && archived.contains("Mail archived successfully"), archived);
        assertTrue(archived.contains("9 MAP x1 \"✉ Newer\"") && !archived.contains("10 MAP"), archived);

        String deleted = server.run("Bob click 9", "Bob click 50", "Bob show");
        assertTrue(deleted.contains("Mail deleted permanently") && deleted.contains("No Regular Mail"), deleted);
        // Slot 12 of the mailbox opens the archive, where the archived Older is listed.
        assertTrue(server.run("Bob /mailbox", "Bob click 12", "Bob show").contains("\"📁 Older\""));
    }

    @Test
    void twoPlayersAtOnceKeepTheirOwnRecipientsAndScreens() {
        server.run("join Carol", "set 40 64 0 CHEST", "Carol look 40 64 0", "Carol /setmailbox",
            "Alice give EMERALD 1 9", "Carol give DIAMOND 1 9");
        // Alice picks Carol, then Carol picks Bob, before Alice chooses Regular Mail
        server.run("Alice use 10 64 0", "Alice click 12", "Alice click 12", "Carol use 10 64 0", "Carol click 12",
            "Carol click 12", "Alice click 12", "Carol click 12", "Alice click 13", "Carol click 13",
            "Alice sign For Carol | hi", "Carol sign For Bob | hi");
        for (String sender : new String[] {"Alice", "Carol"}) {
            String sent = server.run(sender + " /mail", sender + " click 22", sender + " click 9", sender + " click 45",
                sender + " click 20");
            assertTrue(sent.contains("Mail sent successfully!"), sent);
        }
        // Bob and Carol both have Normal Mail open when each claims the letter shown
        server.run("Bob /mailbox", "Bob click 10", "Carol /mailbox", "Carol click 10");
        String read = server.run("Bob click 9", "Bob click 48", "Carol click 9", "Carol click 48");
        assertTrue(read.contains("[Bob] [Mail] All items claimed!") && read.contains("[Carol] [Mail] All items claimed!"), read);
        String bob = server.run("Bob inv");
        String carol = server.run("Carol inv");
        // Bob must hold Carol's diamond and Carol must hold Alice's emerald; shared recipient or
        // screen state between the two would swap or mix these.
        assertTrue(bob.contains("DIAMOND") && !bob.contains("EMERALD"), bob);
        assertTrue(carol.contains("EMERALD") && !carol.contains("DIAMOND"), carol);
    }
}
