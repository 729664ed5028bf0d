/*
 * Shows admins, or the console, the monitoring manager's usage report. Each report line is given a
 * color code by its shape, between two green rules of 50 equals signs.
 */
package org.solnoza.blockmail.commands;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MailMonitoringManager;

/**
 * Command to display mail system statistics and usage report
 * Usage: /mailstats
 */
public class MailStatsCommand extends BaseCommand {
    
    public MailStatsCommand(BlockMail plugin) {
        super(plugin);
    }
    
    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        MailMonitoringManager monitoringManager = plugin.getMonitoringManager();
        
        if (monitoringManager == null) {
            sender.sendMessage("§cMail monitoring system is not available.");
            return true;
        }
        
        try {
            // The report comes as ready-made text lines; this command only decides their color.
            List<String> report = monitoringManager.generateUsageReport();
            
            // Send header
            sender.sendMessage("§a" + "=".repeat(50));
            
            // Send report lines with appropriate formatting
            for (String line : report) {
                // Order decides ties: a line starting with === is yellow even if it ends with a
                // colon, and an indented line ending in ":" is aqua, not gray, since the colon
                // test comes first. "  item: 5" is gray, and "Totals" is white.
                if (line.startsWith("===")) {
                    sender.sendMessage("§e" + line);
                } else if (line.isEmpty()) {
                    // Empty lines are sent as blank chat lines, not given a color code.
                    sender.sendMessage("");
                } else if (line.endsWith(":")) {
                    sender.sendMessage("§b" + line);
                } else if (line.startsWith("  ")) {
                    sender.sendMessage("§7" + line);
                } else {
                    sender.sendMessage("§f" + line);
                }
            }
            
            // Send footer
            sender.sendMessage("§a" + "=".repeat(50));
            
        } catch (Exception e) {
            // A failure while building or sending the report is shown to the sender, and the stack
            // trace is logged to the console.
            sender.sendMessage("§cFailed to generate statistics report: " + e.getMessage());
            plugin.getLogger().severe("Error generating mail statistics: " + e.getMessage());
            e.printStackTrace();
        }
        
        return true;
    }
    
    @Override
    protected boolean requiresPlayer() {
        return false;
    }
    
    @Override
    protected String getRequiredPermission() {
        return "blockmail.admin.stats";
    }
}
