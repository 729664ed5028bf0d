package org.solnoza.blockmail.listeners;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.solnoza.blockmail.BlockMail;
import org.solnoza.blockmail.enums.StationType;

/**
 * Handles station chest protection and interactions
 */
public class StationProtectionListener implements Listener {
    
    private final BlockMail plugin;
    
    public StationProtectionListener(BlockMail plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        
        // Sending stations cannot be broken; receiving stations are not protected
        if (plugin.getStationManager().isSendingStation(location)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cThis mail station is protected and cannot be broken.");
            event.getPlayer().sendMessage("§7Use /removemailstation to remove it (admin only).");
        }
    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and air clicks pass through untouched so normal chest breaking and use still
        // work.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        if (event.getClickedBlock() == null || event.getClickedBlock().getType() != Material.CHEST) {
            return;
        }
        
        Location location = event.getClickedBlock().getLocation();
        StationType stationType = plugin.getStationManager().getStationType(location);
        
        if (stationType == null) {
            // Not a mail station, allow normal chest access
            return;
        }
        
        // Cancel the normal chest opening since we're handling this as a station
        event.setCancelled(true);
        
        // The event comes once for each hand; only the main hand's is answered
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        
        // Check permissions based on station type
        if (!hasStationPermission(event.getPlayer(), stationType)) {
            String permissionMessage = getPermissionMessage(stationType);
            event.getPlayer().sendMessage("§cYou don't have permission to use this mail station.");
            event.getPlayer().sendMessage("§7Required permission: " + permissionMessage);
            return;
        }
        
        // Process the station interaction
        switch (stationType) {
            case SENDING:
                handleSendingStationInteraction(event);
                break;
                
            case RECEIVING:
                handleReceivingStationInteraction(event);
                break;

            default:
                break;
        }
    }
    
    private void handleSendingStationInteraction(PlayerInteractEvent event) {
        // Open the mail station interface for sending
        String stationName = plugin.getStationManager().getStationName(event.getClickedBlock().getLocation());
        event.getPlayer().sendMessage("§a✉ Opening mail station: " + stationName);
        plugin.getMenuManager().openMenu(event.getPlayer(), "main_mail_station");
    }
    
    private void handleReceivingStationInteraction(PlayerInteractEvent event) {
        // Check if this is the player's personal mailbox
        Location clickedLocation = event.getClickedBlock().getLocation();
        Location playerMailbox = plugin.getStationManager().getReceivingStation(event.getPlayer().getUniqueId());
        
        // Only the owner's registered location opens the mailbox; a RECEIVING chest owned by
        // someone else is refused even with permission.
        if (playerMailbox != null && playerMailbox.equals(clickedLocation)) {
            event.getPlayer().sendMessage("§a✉ Opening your personal mailbox...");
            plugin.getMenuManager().openMenu(event.getPlayer(), "personal_mailbox");
        } else {
            event.getPlayer().sendMessage("§cThis is not your personal mailbox.");
        }
    }
    
    /**
     * Check if player has permission to use this station type
     */
    private boolean hasStationPermission(Player player, StationType stationType) {
        switch (stationType) {
            case SENDING:
                return player.hasPermission("blockmail.player.send");
            case RECEIVING:
                return player.hasPermission("blockmail.player.receive");

            default:
                // Unknown station types are denied by default.
                return false;
        }
    }
    
    /**
     * Get the required permission message for a station type
     */
    private String getPermissionMessage(StationType stationType) {
        switch (stationType) {
            case SENDING:
                return "blockmail.player.send";
            case RECEIVING:
                return "blockmail.player.receive";

            default:
                return "unknown";
        }
    }
}
