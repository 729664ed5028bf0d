/*
 * Gives admins, or the console, a two-step manual mail cleanup. With no arguments it prints the
 * retention policy and current counts from the retention manager as a preview. With the single
 * argument confirm it runs the cleanup on an async thread and sends the result back from the main
 * thread. Any other input prints the usage text.
 */
package org.solnoza.blockmail.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MailRetentionManager;

/**
 * Command that handles manual mail cleanup
 */
public class MailCleanupCommand extends BaseCommand {

    public MailCleanupCommand(BlockMail plugin) {
        super(plugin);
    }

    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        MailRetentionManager retentionManager = plugin.getRetentionManager();
        // The getter may return null, so the command answers with a message instead of failing.
        if (retentionManager == null) {
            sender.sendMessage("§cMail retention system is not available.");
            return true;
        }

        if (args.length == 0) {
            // Show cleanup preview
            sender.sendMessage("§e=== Mail Cleanup Preview ===");
            // The statistics are taken on the calling thread when the command runs, so the preview
            // shows the counts as of this moment.
            MailRetentionManager.RetentionStatistics stats = retentionManager.getRetentionStatistics();

            sender.sendMessage("§7Current retention policy:");
            sender.sendMessage("§7  Retention period: §f" + stats.getRetentionDays() + " days");
            sender.sendMessage("§7  Preserve unread mail: §f" + (stats.isPreserveUnreadMail() ? "Yes" : "No"));
            sender.sendMessage("");

            sender.sendMessage("§7Mail statistics:");
            sender.sendMessage("§7  Total mails: §f" + stats.getTotalMails());
            sender.sendMessage("§7  Read mails: §f" + stats.getReadMails());
            sender.sendMessage("§7  Unread mails: §f" + stats.getUnreadMails());
            sender.sendMessage("§7  Eligible for deletion: §c" + stats.getEligibleForDeletion());
            sender.sendMessage("");

            // When nothing is eligible, the confirm hint is not shown, but a later confirm is
            // still accepted and simply runs.
            if (stats.getEligibleForDeletion() > 0) {
                sender.sendMessage("§eThis will delete §c" + stats.getEligibleForDeletion() + " §eold read mail messages.");
                sender.sendMessage("§eUse §f/mailcleanup confirm §eto proceed with cleanup.");
            } else {
                sender.sendMessage("§aNo mail messages are eligible for deletion at this time.");
            }

            return true;
        }

        // Exactly one argument is required; "confirm" matches in any case, while "confirm now"
        // falls through to the usage text.
        if (args.length == 1 && args[0].equalsIgnoreCase("confirm")) {
            sender.sendMessage("§eStarting manual mail cleanup...");

            try {
                // Run cleanup asynchronously
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    MailRetentionManager.CleanupResult result = retentionManager.performManualCleanup();

                    // Send result on main thread
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        sender.sendMessage("§a=== Cleanup Results ===");
                        sender.sendMessage("§7Processed: §f" + result.getProcessedCount() + " mails");
                        sender.sendMessage("§7Deleted: §c" + result.getDeletedCount() + " old read mails");
                        sender.sendMessage("§a" + result.getMessage());
                    });
                });

            } catch (Exception e) {
                // This catch covers only failures while scheduling; an exception thrown inside the
                // async task does not reach it.
                sender.sendMessage("§cFailed to start cleanup: " + e.getMessage());
                plugin.getLogger().severe("Error starting manual cleanup: " + e.getMessage());
            }

            return true;
        }

        sender.sendMessage("§cUsage: /mailcleanup [confirm]");
        sender.sendMessage("§7Use without arguments to preview cleanup, or with 'confirm' to execute.");
        return true;
    }

    @Override
    protected boolean requiresPlayer() {
        return false; // Can be used by console
    }

    @Override
    protected String getRequiredPermission() {
        return "blockmail.admin.cleanup";
    }
}
