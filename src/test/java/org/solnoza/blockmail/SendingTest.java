package org.solnoza.blockmail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Composing, attaching, renaming and sending mail and gifts, and the rules they rest on. */
class SendingTest {
    @TempDir
    File root;
    private StandInHarness server;

    /**
     * Starts a fresh server with the shared setup and keeps it in the field so stop can close it.
     */
    private StandInHarness start() {
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
        return server;
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void regularMailWithARenamedAttachmentReachesAnOnlineRecipient() {
        start().run("Alice give DIAMOND 3 9", "Alice give APPLE 1 10");
        String draft = server.writeLetterToBob("Hello Bob | Page one");
        assertTrue(draft.contains("Book signed successfully! Subject: Hello Bob"), draft);
        assertTrue(draft.contains("Subject: Hello Bob"), draft);

        // In the attachment menu the attachments start at slot 36: the diamond goes to 36, the
        // apple to 37, and clicking 37 removes the apple again.
        String attached = server.run("Alice click 22", "Alice click 9", "Alice click 10", "Alice click 37", "Alice show");
        assertTrue(attached.contains("Added Diamond to attachments") && attached.contains("Removed Apple from attachments"),
            attached);
        assertTrue(attached.contains("36 DIAMOND x1 |  | Click to remove from attachments"), attached);

        // Clicking an attachment while sneaking opens the anvil, and slot 2 is the anvil's result
        // slot that confirms the new name.
        String renamed = server.run("Alice sneak on", "Alice click 36", "Alice rename Shiny", "Alice click 2", "wait 1",
            "Alice sneak off", "Alice show");
        assertTrue(renamed.contains("Item renamed successfully!"), renamed);
        assertTrue(renamed.contains("36 DIAMOND x1 \"Shiny\""), renamed);

        String sent = server.run("Alice click 45", "Alice show", "Alice click 20");
        // The composition menu counts a single attachment, because the apple was taken back out.
        assertTrue(sent.contains("22 CHEST x1 \"Attach Items\" | Add items to this mail | Attachments: 1"), sent);
        assertTrue(sent.contains("[Bob] [Mail] You received mail from Alice: Hello Bob [Click to view] (click: /mailbox)"),
            sent);
        assertTrue(sent.contains("[Bob sound] BLOCK_NOTE_BLOCK_CHIME") && sent.contains("Mail sent successfully!"), sent);

        String inventory = server.run("Alice inv");
        // Alice keeps 3 - 1 = 2 diamonds in slot 9 and has the removed apple back.
        assertTrue(inventory.contains("9 DIAMOND x2") && inventory.contains("APPLE x1"), inventory);
        assertTrue(server.run("Bob /mailbox", "Bob click 10", "Bob show").contains("\"✉ Hello Bob\" | From: Alice"));
    }

    @Test
    void offlineRecipientGetsTheNoticeAndUnreadCountAtTheNextJoin() {
        // Bob is offline while the letter is written and sent, yet head slot 11 in
        // writeLetterToBob still picks him.
        start().run("quit Bob", "whitelist on", "whitelist add Admin", "whitelist add Bob");
        server.writeLetterToBob("While you were away | hi");
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
        // The notices only appear after the wait that follows the join, and they repeat on each
        // join while the mail stays unread.
        String joined = server.run("join Bob", "wait 21");
        assertTrue(joined.contains("[Bob] [Mail] You received mail from Alice: While you were away"), joined);
        assertTrue(joined.contains("[Bob] You have 1 unread mail message! [Click to view] (click: /mailbox)"), joined);
        assertTrue(joined.contains("[Bob] [Mail] You have 1 unread mail! Use /mailbox to read it."), joined);
        assertTrue(server.run("quit Bob", "join Bob", "wait 21").contains("You have 1 unread mail!"));
    }

    @Test
    void giftCarriesItsOccasionAndShowsUnderIt() {
        // Head 11 is Bob and type 14 is gift mail; slot 12 then chooses the Birthday occasion,
        // which prefixes the subject.
        start().startMail("Alice", 11, 14);
        String gift = server.run("Alice click 12", "Alice click 13", "Alice sign Cake time | Happy birthday!",
            "Alice /mail", "Alice click 20");
        assertTrue(gift.contains("Selected gift type: Birthday"), gift);
        assertTrue(gift.contains("[Bob] [Mail] You received mail from Alice: [BIRTHDAY] Cake time"), gift);

        // Gift Mail sits at slot 16 of the mailbox; its Birthday entry at 21 counts one gift and
        // opens a list with the cake at slot 10.
        String byOccasion = server.run("Bob /mailbox", "Bob click 16", "Bob show", "Bob click 21", "Bob show");
        assertTrue(byOccasion.contains("21 CAKE x1 \"✨ Birthday\" | Count: 1 gift(s)"), byOccasion);
        assertTrue(byOccasion.contains("10 CAKE x1 \"✨ Birthday Gift\" | From: Alice | Subject: [BIRTHDAY] Cake time"),
            byOccasion);
        String all = server.run("Bob click 45", "Bob click 31", "Bob show");
        assertTrue(all.contains("4 CHEST x1 \"✨ All Gifts\"") && all.contains("10 CAKE x1"), all);
        String read = server.run("Bob click 10", "Bob show", "Bob click 46", "Bob show");
        assertTrue(read.contains("Gift Type: Birthday") && read.contains("== ✨ Gift Mail"), read);
    }

    @Test
    void recipientPagesMoveForwardAndBack() {
        start();
        // Names run PlayerA1 to PlayerC8, with i / 10 picking the letter and i % 10 the digit.
        for (int i = 1; i <= 28; i++) {
            server.run("join Player" + (char) ('A' + i / 10) + (i % 10));
        }
        String first = server.run("Alice use 10 64 0", "Alice click 12", "Alice show");
        // With Admin, Alice and Bob there are 31 players online; leaving out Alice as sender gives
        // 30 recipients over two pages.
        assertTrue(first.contains("Page 1 of 2") && first.contains("Total recipients: 30"), first);
        String second = server.run("Alice click 53", "Alice show");
        // Slot 53 turns to page two, where PlayerC7 and PlayerC8 fill the first head slots; slot
        // 45 turns back.
        assertTrue(second.contains("Page 2 of 2") && second.contains("10 PLAYER_HEAD x1 \"PlayerC7\"")
            && second.contains("11 PLAYER_HEAD x1 \"PlayerC8\""), second);
        assertTrue(server.run("Alice click 45", "Alice show").contains("Page 1 of 2"));
    }

    @Test
    void refusedMailTellsTheSenderAndKeepsTheDraft() {
        // Head 10 is Admin, who has no personal mailbox, so the send is refused.
        start().startMail("Alice", 10, 12);
        String refused = server.run("Alice click 13", "Alice sign To admin | text", "Alice /mail", "Alice click 20");
        assertTrue(refused.contains("Mail not sent: Recipient does not have a mail receiving station set up"), refused);
        assertFalse(refused.contains("Mail sent successfully!"), refused);
        // After the menu is closed the draft still exists, so /mail reopens it with its subject.
        assertTrue(server.run("Alice close", "Alice /mail", "Alice show").contains("Subject: To admin"));
    }

    @Test
    void signingRefusesAnEmptyTitleEmptyPagesAndLongTitles() {
        start().startMail("Alice", 11, 12);
        server.run("Alice click 13");
        assertTrue(server.run("Alice sign  | text").contains("Please provide a title for your mail!"));
        assertTrue(server.run("Alice sign Title | ").contains("Please write some content in your book!"));
        // A 51-character title is refused, and none of the three refusals signs the book, as the
        // WRITABLE_BOOK check and the final send attempt show.
        assertTrue(server.run("Alice sign " + "x".repeat(51) + " | text").contains("Title is too long!"));
        assertTrue(server.run("Alice inv").contains("WRITABLE_BOOK"));
        String composition = server.run("Alice /mail", "Alice click 20");
        assertTrue(composition.contains("Please write and sign your book first!"), composition);
    }

    @Test
    void attachmentsRefuseContainersAndStopAtSixteen() {
        start().run("Alice give SHULKER_BOX 1 9", "Alice give DIAMOND 64 10");
        server.writeLetterToBob("Gifts | many");
        // The shulker box is refused as a container; the 16 clicks that follow each attach one
        // diamond.
        assertTrue(server.run("Alice click 22", "Alice click 9").contains("This item cannot be attached to mail!"));
        for (int i = 0; i < 16; i++) {
            server.run("Alice click 10");
        }
        String full = server.run("Alice click 10", "Alice inv");
        // The 17th click is refused, leaving 64 - 16 = 48 diamonds in slot 10.
        assertTrue(full.contains("Maximum 16 attachments allowed!") && full.contains("10 DIAMOND x48"), full);
        // Slot 53 of the attachment menu returns all 16, bringing the stack back to 64.
        String cleared = server.run("Alice click 53", "Alice inv");
        assertTrue(cleared.contains("All attachments cleared and returned to inventory") && cleared.contains("DIAMOND x64"),
            cleared);
    }

    @Test
    void renameRefusesBlockedNamesAndClosingTheAnvilKeepsTheItem() {
        start().run("Alice give DIAMOND 1 9");
        server.writeLetterToBob("Hi | text");
        server.run("Alice click 22", "Alice click 9", "Alice sneak on", "Alice click 36");
        assertTrue(server.run("Alice rename Admin gem", "Alice click 2").contains("Invalid item rename!"));
        String cancelled = server.run("Alice close", "Alice show");
        // Closing the anvil cancels the rename, and the diamond stays attached at 36 with no
        // custom name.
        assertTrue(cancelled.contains("Item rename cancelled.") && cancelled.contains("36 DIAMOND x1 |"), cancelled);
    }

    @Test
    void sendsPastTheHourlyLimitAreRefusedAndAdminsAlerted() throws Exception {
        // The plugin writes its default config under the server folder on start, which the isFile
        // check confirms before the limit is lowered from 10 to 1.
        File config = new File(root, "plugins/BlockMail/config.yml");
        start();
        assertTrue(config.isFile());
        Files.writeString(config.toPath(), Files.readString(config.toPath())
            .replace("max-mails-per-hour: 10", "max-mails-per-hour: 1"));
        // The console reload applies the edited limit without a restart.
        assertTrue(server.run("console /mailreload").contains("BlockMail configuration reloaded successfully!"));

        server.writeLetterToBob("One | first");
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
        server.writeLetterToBob("Two | second");
        String refused = server.run("Alice click 20");
        assertTrue(refused.contains("Mail not sent: Rate limit exceeded: 1 mails sent in the last hour (max 1)"), refused);
        // Only Admin, an operator, gets the alert; Bob, a normal player, does not.
        assertTrue(refused.contains("[Admin] [BlockMail Alert] Player Alice: hourly rate limit exceeded"), refused);
        assertFalse(refused.contains("[Bob] [BlockMail Alert]"), refused);
    }

    @Test
    void itemsOfADraftThatEndsUnsentGoBackToTheSender() {
        start().run("Alice give DIAMOND 1 1", "Alice give APPLE 1 10");
        server.writeLetterToBob("Draft | text");
        // The hotbar diamond shows in slot 37 while no attachment is there; Esc gives it back
        String closed = server.run("Alice click 22", "Alice click 37", "Alice close", "Alice inv");
        // Esc on the attachment menu returns the attached diamond to its original hotbar slot 1.
        assertTrue(closed.contains("Added Diamond to attachments") && closed.contains("1 DIAMOND x1"), closed);

        // Slot 24 cancels the composition and gives back the apple that was attached from slot 10.
        String cancelled = server.run("Alice /mail", "Alice click 22", "Alice click 10", "Alice click 45", "Alice click 24",
            "Alice inv");
        assertTrue(cancelled.contains("Mail composition cancelled.") && cancelled.contains("APPLE x1"), cancelled);

        // A new mail at the station replaces a draft that holds the apple, now in hotbar slot 2
        server.startMail("Alice", 11, 12);
        // Hotbar slot 2 shows at 38, one past slot 1's 37; after attaching the apple and going
        // back, it is no longer in the inventory.
        server.run("Alice click 22", "Alice click 38", "Alice click 45");
        assertFalse(server.run("Alice inv").contains("APPLE"));
        // Starting another mail replaces the old draft and returns its apple.
        assertTrue(server.startMail("Alice", 11, 12).contains("Starting regular mail composition")
            && server.run("Alice inv").contains("APPLE x1"));
    }
}
