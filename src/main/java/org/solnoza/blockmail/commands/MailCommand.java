/*
 * Handles /mail for players. Two subcommand shapes are handled first: folder create NAME, and
 * search FIELD TEXT, which sets one filter in the player's own search menu. Any other input
 * reopens an unfinished composition, or else the personal mailbox menu. Search filters live in
 * that per-player menu's criteria, so they build up across calls until changed.
 */
package org.solnoza.blockmail.commands;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.managers.MailSearchManager;
import org.solnoza.blockmail.menus.MailCompositionMenu;
import org.solnoza.blockmail.menus.MailSearchMenu;

/**
 * Command that handles /mail command for composing and sending mail
 */
public class MailCommand extends BaseCommand {

    public MailCommand(BlockMail plugin) {
        super(plugin);
    }

    @Override
    protected boolean executeCommand(CommandSender sender, Command command, String label, String[] args) {
        Player player = (Player) sender;
        
        // Subcommands named by the folder and search menus
        if (args.length >= 3 && args[0].equalsIgnoreCase("folder") && args[1].equalsIgnoreCase("create")) {
            // The name is every word after "create", so "/mail folder create Old Trades" creates
            // the folder "Old Trades".
            String folderName = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            if (plugin.getFolderManager().createFolder(player.getUniqueId(), folderName)) {
                player.sendMessage("§aFolder '" + folderName + "' created.");
            } else {
                player.sendMessage("§cCould not create folder '" + folderName + "': it exists already or is a system folder.");
            }
            return true;
        }
        // At least three words are needed; "/mail search sender" has two, matches neither branch
        // and opens the composition or mailbox menu instead.
        if (args.length >= 3 && args[0].equalsIgnoreCase("search")) {
            return handleSearchFilter(player, args);
        }

        // Check if player is in composition mode
        MailCompositionMenu compositionMenu = (MailCompositionMenu) plugin.getMenuManager().getMenuHandler("mail_composition");
        // A player with an open composition session is sent back to it rather than to the mailbox.
        if (compositionMenu != null && compositionMenu.getSession(player) != null) {
            // Return to composition menu
            plugin.getMenuManager().openMenu(player, "mail_composition");
        } else {
            // Open personal mailbox menu
            plugin.getMenuManager().openMenu(player, "personal_mailbox");
        }
        
        return true;
    }
    
    /**
     * Set one text filter of the player's search menu and show it:
     * sender, subject or content TEXT, or date FROM TO as YYYY-MM-DD
     */
    private boolean handleSearchFilter(Player player, String[] args) {
        // This lookup is per player, unlike the shared composition lookup above.
        MailSearchMenu searchMenu = (MailSearchMenu) plugin.getMenuManager().getMenuHandler(player, "mail_search");
        if (searchMenu == null) {
            // Built once and registered, so later calls reuse the same menu and keep its criteria.
            searchMenu = new MailSearchMenu(plugin, player, plugin.getSearchManager());
            plugin.getMenuManager().registerMenu(player, searchMenu);
        }
        // The criteria object is changed in place: each call sets one filter and leaves earlier
        // ones as they were.
        MailSearchManager.SearchCriteria criteria = searchMenu.getCurrentCriteria();
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        
        // The field word is lowercased, so "Sender" and "SUBJECT" match too.
        switch (args[1].toLowerCase()) {
            case "sender" -> criteria.setSenderName(text);
            case "subject" -> criteria.setSubjectKeyword(text);
            case "content" -> criteria.setContentKeyword(text);
            case "date" -> {
                try {
                    // Both days are included: from its first moment to the last moment of the other
                    LocalDate from = LocalDate.parse(args[2]);
                    // "/mail search date 2024-01-01" has no args[3]; the index exception is caught
                    // and the usage text is sent. Words after the second date are ignored.
                    LocalDate to = LocalDate.parse(args[3]);
                    // For dates 2024-01-01 and 2024-01-31 the range is 2024-01-01T00:00 to
                    // 2024-01-31T23:59:59.999999999.
                    criteria.setDateFrom(from.atStartOfDay());
                    criteria.setDateTo(to.atTime(LocalTime.MAX));
                } catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
                    player.sendMessage("§cUsage: /mail search date <from> <to> (YYYY-MM-DD, e.g. 2024-01-01)");
                    return true;
                }
            }
            default -> {
                player.sendMessage("§cUsage: /mail search <sender|subject|content> <text>");
                return true;
            }
        }
        
        // The menu is opened by this instance's own id, so the updated criteria are shown right
        // away.
        plugin.getMenuManager().openMenu(player, searchMenu.getMenuId());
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
