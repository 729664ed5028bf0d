/*
 * Lets a player turn the chest they are looking at into their own receiving mailbox.
 * executeCommand runs a chain of checks, and each failed check sends a red message and returns
 * true. The player must not have a receiving station yet, must target a block within five blocks,
 * that block must be a plain chest, and its location must not already be a sending or receiving
 * station. Only then is the station manager asked to create the mailbox.
 */
package org.solnoza.blockmail.commands;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;

/**
 * Command for players to set up their personal mailbox
 * Permission: blockmail.player.setbox
 */
public class SetMailboxCommand extends BaseCommand {
    
    public SetMailboxCommand(BlockMail plugin) {
        super(plugin);
    }
    
    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // The cast throws ClassCastException for any sender that is not a Player; requiresPlayer
        // returning true marks this command as player-only.
        Player player = (Player) sender;
        
        // Check if player already has a personal mailbox
        if (plugin.getStationManager().hasReceivingStation(player.getUniqueId())) {
            player.sendMessage("§cYou already have a personal mailbox set up.");
            player.sendMessage("§7Use /removemailbox to remove it first, then set a new one.");
            return true;
        }
        
        // Check if player is looking at a chest
        Block targetBlock = player.getTargetBlockExact(5);
        // getTargetBlockExact gives null when no block lies within five blocks of the player's
        // view.
        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            player.sendMessage("§cYou must be looking at a chest to set it as your mailbox.");
            return true;
        }
        
        // Only Material.CHEST passes, so trapped chests, barrels and other containers are refused.
        if (targetBlock.getType() != Material.CHEST) {
            player.sendMessage("§cMailboxes can only be created from chests.");
            return true;
        }
        
        Location location = targetBlock.getLocation();
        
        // Check if chest is already a station
        if (plugin.getStationManager().isSendingStation(location) || 
            plugin.getStationManager().isReceivingStation(location)) {
            player.sendMessage("§cThis chest is already a mail station.");
            return true;
        }
        
        // Create the personal mailbox
        boolean success = plugin.getStationManager().createReceivingStation(player.getUniqueId(), location);
        
        if (success) {
            player.sendMessage("§aPersonal mailbox set up successfully!");
            player.sendMessage("§7You can now receive mail at this chest. Other players can send you mail from any mail station.");
            player.sendMessage("§7Note: This chest can still be broken, but your mail will be preserved if you move it.");
        } else {
            // Reached when createReceivingStation returns false; the message guesses at the cause,
            // since no reason is passed back.
            player.sendMessage("§cFailed to set up mailbox. You may already have one set up.");
        }
        
        return true;
    }
    
    @Override
    protected boolean requiresPlayer() {
        return true;
    }
    
    @Override
    protected String getRequiredPermission() {
        return "blockmail.player.setbox";
    }
}
