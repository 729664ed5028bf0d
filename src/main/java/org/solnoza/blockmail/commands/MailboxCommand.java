package org.solnoza.blockmail.commands;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MailStationManager;
import org.solnoza.blockmail.managers.MenuManager;

/**
 * Command that handles /mailbox command for personal mail storage
 */
public class MailboxCommand implements CommandExecutor {
    
    private final BlockMail plugin;
    private final MailStationManager stationManager;
    private final MenuManager menuManager;
    
    public MailboxCommand(BlockMail plugin) {
        this.plugin = plugin;
        // The managers are captured once, when the command is built. That happens after
        // initializeManagers has built them; a failed database start builds no commands.
        this.stationManager = plugin.getStationManager();
        this.menuManager = plugin.getMenuManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check permissions
        if (!player.hasPermission("blockmail.player.use")) {
            player.sendMessage("§cYou don't have permission to use the mail system!");
            return true;
        }
        
        // Check if player has a personal mailbox
        if (!stationManager.hasReceivingStation(player.getUniqueId())) {
            player.sendMessage("§cYou don't have a personal mailbox set up!");
            player.sendMessage("§7Look at a chest and use §f/setmailbox §7to create one.");
            return true;
        }
        
        // Validate that the mailbox still exists and is accessible
        Location mailboxLocation = stationManager.getReceivingStation(player.getUniqueId());
        // A recorded mailbox whose block is no longer a chest is reported as invalid and its record
        // dropped, so /setmailbox can bind a new one; the mail is kept.
        if (mailboxLocation == null || mailboxLocation.getBlock().getType() != Material.CHEST) {
            stationManager.removeReceivingStation(player.getUniqueId());
            player.sendMessage("§cYour mailbox is no longer valid!");
            player.sendMessage("§7Please set up a new one with §f/setmailbox");
            return true;
        }
        
        // Open personal mailbox menu using MenuManager
        menuManager.openMenu(player, "personal_mailbox");
        
        return true;
    }
    
}
