package org.solnoza.blockmail.commands;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;

/**
 * Command for creating mail stations (/createmailstation)
 * Allows admins to create sending stations from chests
 */
public class CreateMailStationCommand extends BaseCommand {

    public CreateMailStationCommand(BlockMail plugin) {
        super(plugin);
    }

    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // This cast relies on requiresPlayer returning true, so that the base class presumably
        // rejects console senders first.
        Player player = (Player) sender;

        // Check command arguments
        if (args.length < 1) {
            player.sendMessage("§cUsage: /createmailstation <name>");
            return true;
        }

        // Get station name from arguments
        String stationName = String.join(" ", args);

        // Get the block the player is looking at, within 5 blocks
        Block targetBlock = player.getTargetBlockExact(5);

        // getTargetBlockExact returns null when no block is within 5 blocks. AIR is checked
        // separately so that it gets a clearer message.
        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            player.sendMessage("§cYou must be looking at a chest to create a mail station.");
            return true;
        }

        // Check if targeted block is a chest
        if (targetBlock.getType() != Material.CHEST) {
            player.sendMessage("§cMail stations can only be created from chests.");
            return true;
        }

        // Check if this location is already a mail station
        Location location = targetBlock.getLocation();
        // A chest that is already a receiving station (a personal mailbox) is rejected too, so one
        // location never holds both roles.
        if (plugin.getStationManager().isSendingStation(location) || 
            plugin.getStationManager().isReceivingStation(location)) {
            player.sendMessage("§cThis chest is already a mail station.");
            return true;
        }

        // Create the sending station
        boolean success = plugin.getStationManager().createSendingStation(location, stationName);

        if (success) {
            player.sendMessage("§aMail sending station '" + stationName + "' created successfully!");
            player.sendMessage("§7This chest is now unbreakable and can be used by players to send mail.");
        } else {
            player.sendMessage("§cFailed to create mail station. It may already exist.");
        }

        return true;
    }
    
    @Override
    protected boolean requiresPlayer() {
        return true;
    }
    
    @Override
    protected String getRequiredPermission() {
        return "blockmail.admin.create";
    }
}
