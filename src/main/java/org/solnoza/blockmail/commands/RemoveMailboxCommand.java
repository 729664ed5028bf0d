/*
 * Lets a player unbind their personal mailbox. It checks that a mailbox is recorded, reads its
 * location, asks the station manager to remove the record, and on success tells the player where
 * the freed chest is.
 */
package org.solnoza.blockmail.commands;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;

/**
 * Command that handles /removemailbox command for players to remove their personal mailbox
 */
public class RemoveMailboxCommand extends BaseCommand {
    
    public RemoveMailboxCommand(BlockMail plugin) {
        super(plugin);
    }
    
    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // The cast holds because requiresPlayer returns true below.
        Player player = (Player) sender;
        
        // Check if player has a personal mailbox
        if (!plugin.getStationManager().hasReceivingStation(player.getUniqueId())) {
            player.sendMessage("§cYou don't have a personal mailbox set up.");
            player.sendMessage("§7Use /setmailbox while looking at a chest to create one.");
            return true;
        }
        
        // Get current mailbox location for confirmation message
        Location currentMailbox = plugin.getStationManager().getReceivingStation(player.getUniqueId());
        
        // Remove the personal mailbox
        boolean success = plugin.getStationManager().removeReceivingStation(player.getUniqueId());
        // currentMailbox was read before the removal, so the message can still say where the chest
        // was.
        if (success) {
            player.sendMessage("§aPersonal mailbox removed successfully!");
            player.sendMessage("§7Your mail has been preserved and will be available when you set up a new mailbox.");
            player.sendMessage("§7The chest at " + formatLocation(currentMailbox) + " can now be used normally.");
        } else {
            player.sendMessage("§cFailed to remove mailbox.");
        }
        
        return true;
    }
    
    /**
     * Formats a location for display to the player
     */
    private String formatLocation(Location location) {
        // Block coordinates are whole numbers: block (10, 64, -5) in world "world" is shown as
        // "(10, 64, -5) in world".
        return String.format("(%d, %d, %d) in %s",
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            location.getWorld().getName());
    }
    
    @Override
    protected boolean requiresPlayer() {
        return true;
    }
    
    @Override
    protected String getRequiredPermission() {
        // This node differs from blockmail.player.use, which /mail and /mailbox check, so removal
        // can be granted separately.
        return "blockmail.player.removebox";
    }
}
