/*
 * Runs the shared checks before any command's own code: a subclass says whether a player is needed
 * and which permission applies, and onCommand sends a refusal and stops at the first failing
 * check, or else passes the same arguments to executeCommand and returns its result.
 */
package org.solnoza.blockmail.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.solnoza.blockmail.BlockMail;

/**
 * Base for BlockMail commands: rejects console senders where a player is required and checks the
 * permission before executeCommand runs
 */
public abstract class BaseCommand implements CommandExecutor {

    protected final BlockMail plugin;

    protected BaseCommand(BlockMail plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (requiresPlayer() && !(sender instanceof Player)) {
            sender.sendMessage("§cThis command can only be used by players!");
            // Returning true marks the command as handled, so Bukkit does not also print the usage
            // text after the refusal.
            return true;
        }

        String permission = getRequiredPermission();
        // A null permission skips the permission check.
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
            return true;
        }

        return executeCommand(sender, command, label, args);
    }

    protected abstract boolean executeCommand(CommandSender sender, Command command, String label, String[] args);

    protected abstract boolean requiresPlayer();

    protected abstract String getRequiredPermission();
}
