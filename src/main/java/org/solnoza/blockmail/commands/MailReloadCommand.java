/*
 * Reloads config.yml and then has the plugin apply it to its managers, reporting success or the
 * caught exception to the sender, whether player or console.
 */
package org.solnoza.blockmail.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.solnoza.blockmail.BlockMail;

/**
 * Command to reload BlockMail configuration
 * Usage: /mailreload
 */
public class MailReloadCommand extends BaseCommand {
    
    public MailReloadCommand(BlockMail plugin) {
        super(plugin);
    }
    
    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // If reinitializeFromConfig throws, the reloaded file is already in memory while some
        // managers may still hold their earlier settings.
        try {
            // Reload the plugin configuration
            plugin.reloadConfig();
            
            // Let the plugin apply the reloaded configuration
            plugin.reinitializeFromConfig();
            
            sender.sendMessage("§aBlockMail configuration reloaded successfully!");
            sender.sendMessage("§7All settings have been updated from config.yml");
            
        } catch (Exception e) {
            sender.sendMessage("§cFailed to reload configuration: " + e.getMessage());
            plugin.getLogger().severe("Error reloading configuration: " + e.getMessage());
            // The full stack trace goes to the console; the sender sees only the exception
            // message.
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
        return "blockmail.admin.reload";
    }
}
