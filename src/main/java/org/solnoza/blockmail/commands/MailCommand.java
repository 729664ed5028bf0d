package org.solnoza.blockmail.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.menus.MailCompositionMenu;

/**
 * Command that handles /mail command for composing and sending mail
 */
public class MailCommand extends BaseCommand {

    public MailCommand(BlockMail plugin) {
        super(plugin);
    }

    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        // This cast relies on requiresPlayer returning true.
        Player player = (Player) sender;

        // Check if player is in composition mode
        MailCompositionMenu compositionMenu = (MailCompositionMenu) plugin.getMenuManager().getMenuHandler("mail_composition");
        // An open composition session takes priority, so a player who closed the menu mid-draft
        // returns to that draft instead of losing it.
        if (compositionMenu != null && compositionMenu.getSession(player) != null) {
            // Return to composition menu
            plugin.getMenuManager().openMenu(player, "mail_composition");
        } else {
            // Open personal mailbox menu
            plugin.getMenuManager().openMenu(player, "personal_mailbox");
        }
        
        return true;
    }
    
    @Override
    protected boolean requiresPlayer() {
        return true;
    }
    
    @Override
    protected String getRequiredPermission() {
        return "blockmail.player.use";
    }
}
