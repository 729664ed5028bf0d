/*
 * Runs the plugin through a scripted test harness to check the admin commands. It covers the
 * /mailstats report and who may run it, /mailcleanup previews and the deletion of old read mail,
 * and config.yml edits that apply after /mailreload. Two tests age mail by rewriting timestamps
 * directly in the SQLite file. Each test builds its own harness in a fresh temporary folder, and
 * stop closes it afterwards.
 */
package org.solnoza.blockmail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The usage report, retention cleanup, and what survives a restart. */
class AdminTest {
    /**
     * JUnit gives each test a new empty directory to use as the server root; the database and
     * config.yml live under plugins/BlockMail inside it.
     */
    @TempDir
    File root;
    private StandInHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Clicking slot 20 sends the letter, and the assertion makes every later check depend on a
     * successful delivery.
     */
    private void sendToBob(String signLine) {
        server.writeLetterToBob(signLine);
        assertTrue(server.run("Alice click 20").contains("Mail sent successfully!"));
    }

    @Test
    void usageReportForConsoleAndAdminsOnly() {
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
        sendToBob("Report | one");
        String report = server.run("console /mailstats");
        assertTrue(report.contains("[console] === BlockMail System Usage Report ==="), report);
        assertTrue(report.contains("Total mails sent: 1") && report.contains("Regular mails: 1")
            && report.contains("Gift mails: 0"), report);
        assertTrue(report.contains("Top Mail Senders:") && report.contains("  Alice: 1 mails"), report);
        assertTrue(report.contains("Storage Usage:") && report.contains("Total players: 3"), report);
        assertTrue(server.run("Admin /mailstats").contains("[Admin]   Alice: 1 mails"));
        // A player without the permission gets the refusal instead of the report.
        assertTrue(server.run("Alice /mailstats").contains("You don't have permission to use this command!"));
    }

    @Test
    void oldReadMailIsCleanedUpAfterARestartWhileUnreadMailAndStationsStay() throws Exception {
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
        sendToBob("Read long ago | old");
        sendToBob("Never opened | old");
        // Bob opens only one of the two letters, so one mail is read and the other stays unread.
        server.run("Bob /mailbox", "Bob click 10", "Bob click 10", "Bob close");
        // Both mails are still new, so nothing is old enough to delete yet.
        assertTrue(server.run("console /mailcleanup").contains("No mail messages are eligible for deletion at this time."));
        // The harness is closed before the file is edited, so the restarted plugin reads the aged
        // timestamps from disk.
        server.close();

        // A fixed past instant at local midnight, far outside the 30-day window; because the
        // system zone is used, the mailbox shows the time as 00:00.
        long longAgo = LocalDate.of(2020, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/BlockMail/blockmail.db"));
             PreparedStatement update = db.prepareStatement("UPDATE mail_messages SET timestamp = ?")) {
            update.setLong(1, longAgo);
            update.executeUpdate();
        }

        server = new StandInHarness(root);
        // After the restart the chests are placed again and the players rejoin. Alice's failed
        // break shows the station was reloaded as protected, and Bob's list still shows both
        // mails.
        String restarted = server.run("set 10 64 0 CHEST", "set 30 64 0 CHEST", "join Admin op", "join Alice", "join Bob",
            "Alice break 10 64 0", "Bob use 30 64 0", "Bob click 10", "Bob show");
        assertTrue(restarted.contains("This mail station is protected"), restarted);
        assertTrue(restarted.contains("\"Read long ago\" | From: Alice | Date: Jan 01, 2020 00:00"), restarted);
        // The envelope mark identifies the mail Bob never opened.
        assertTrue(restarted.contains("\"✉ Never opened\" | From: Alice | Date: Jan 01, 2020 00:00"), restarted);

        String preview = server.run("Bob close", "console /mailcleanup");
        assertTrue(preview.contains("Retention period: 30 days") && preview.contains("Preserve unread mail: Yes"), preview);
        // Only the read mail is eligible, because unread mail is preserved.
        assertTrue(preview.contains("Total mails: 2") && preview.contains("Eligible for deletion: 1"), preview);

        String cleanup = server.run("console /mailcleanup confirm", "wait 5");
        assertTrue(cleanup.contains("[console] Processed: 2 mails") && cleanup.contains("[console] Deleted: 1 old read mails"),
            cleanup);
        assertTrue(cleanup.contains("[Admin] [BlockMail] Cleanup completed: 1 old read mails removed"), cleanup);
        String left = server.run("Bob /mailbox", "Bob click 10", "Bob show");
        assertTrue(left.contains("Never opened") && !left.contains("Read long ago"), left);
        // An argument other than confirm gets the usage line instead of running the cleanup.
        assertTrue(server.run("console /mailcleanup now").contains("Usage: /mailcleanup [confirm]"));
    }

    @Test
    void reloadAppliesRetentionSettingsAndThePingFormat() throws Exception {
        server = new StandInHarness(root);
        server.run(StandInHarness.STATION_AND_MAILBOX);
        File config = new File(root, "plugins/BlockMail/config.yml");
        java.nio.file.Files.writeString(config.toPath(), java.nio.file.Files.readString(config.toPath())
            .replace("mail-retention-days: 30", "mail-retention-days: 7")
            .replace("preserve-unread-mail: true", "preserve-unread-mail: false")
            .replace("cleanup-interval-hours: 24", "cleanup-interval-hours: 6")
            .replaceAll("ping-format: .*", "ping-format: \"&b[Post] {sender} wrote {subject}\""));
        // Editing the file changes nothing until /mailreload runs.
        assertFalse(server.run("console /mailcleanup").contains("Retention period: 7 days"));
        String reloaded = server.run("console /mailreload", "console /mailcleanup");
        assertTrue(reloaded.contains("Retention period: 7 days") && reloaded.contains("Preserve unread mail: No"), reloaded);
        assertTrue(reloaded.contains("cleanup every 6 hours"), reloaded);
        server.writeLetterToBob("Hello | there");
        String delivered = server.run("Alice click 20");
        assertTrue(delivered.contains("[Bob] [Post] Alice wrote Hello [Click to view] (click: /mailbox)"), delivered);
    }

    @Test
    void retentionCutoffIsReadInTheServersZone() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is switched for this test and restored in finally, so later tests see
        // the original zone.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            server = new StandInHarness(root);
            server.run(StandInHarness.STATION_AND_MAILBOX);
            sendToBob("Almost old | read");
            server.run("Bob /mailbox", "Bob click 10", "Bob click 9", "Bob close");
            // That is (29 * 24 + 16) = 712 hours ago, times 3,600,000 ms per hour: younger than 30
            // days, so the read mail must not be eligible.
            long youngerThanThirtyDays = System.currentTimeMillis() - (29 * 24 + 16) * 3600_000L;
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(root, "plugins/BlockMail/blockmail.db"));
                 PreparedStatement update = db.prepareStatement("UPDATE mail_messages SET timestamp = ?")) {
                update.setLong(1, youngerThanThirtyDays);
                update.executeUpdate();
            }
            String preview = server.run("console /mailcleanup");
            assertTrue(preview.contains("No mail messages are eligible for deletion at this time."), preview);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
