package org.solnoza.blockmail.commands;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;

/**
 * Command for removing mail stations (/removemailstation)
 * Allows admins to remove sending stations
 */
public class RemoveMailStationCommand extends BaseCommand {

    public RemoveMailStationCommand(BlockMail plugin) {
        super(plugin);
    }

    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // This cast relies on requiresPlayer returning true.
        Player player = (Player) sender;

        // Get the block the player is looking at, within 5 blocks
        Block targetBlock = player.getTargetBlockExact(5);

        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            player.sendMessage("§cYou must be looking at a mail station to remove it.");
            return true;
        }

        // Check if targeted block is a chest
        if (targetBlock.getType() != Material.CHEST) {
            player.sendMessage("§cMail stations must be chests.");
            return true;
        }

        // Check if this location is a mail station
        Location location = targetBlock.getLocation();
        // Only sending stations can be removed here. Personal mailboxes (receiving stations) are
        // rejected, and players remove those with /removemailbox instead.
        if (!plugin.getStationManager().isSendingStation(location)) {
            player.sendMessage("§cThis chest is not a mail sending station.");
            return true;
        }

        // Get station name before removal
        String stationName = plugin.getStationManager().getStationName(location);

        // Remove the station
        boolean success = plugin.getStationManager().removeSendingStation(location);

        if (success) {
            player.sendMessage("§aMail sending station '" + stationName + "' removed successfully!");
            player.sendMessage("§7This chest can now be broken normally.");
        } else {
            player.sendMessage("§cFailed to remove mail station.");
        }

        return true;
    }
    
    @Override
    protected boolean requiresPlayer() {
        return true;
    }
    
    @Override
    protected String getRequiredPermission() {
        return "blockmail.admin.remove";
    }
}
