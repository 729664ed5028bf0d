/*
 * Keeps sending stations as a set of locations with optional names, and receiving stations as one
 * location per player. Both are loaded from StationRepository at construction, and every later
 * change is written to the repository right after the in-memory update. Lookups use memory only
 * and match by Location equality, and the getters hand out copies of the collections.
 */
package org.solnoza.blockmail.managers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.solnoza.blockmail.enums.StationType;
import org.solnoza.blockmail.repository.StationRepository;

/**
 * Manages sending and receiving station locations, kept in memory and written through to the
 * database
 */
public class MailStationManager {
    
    private final StationRepository repository;
    private final Set<Location> sendingStations = new HashSet<>();
    /**
     * Holds one receiving station per player, keyed by its owner.
     */
    private final Map<UUID, Location> receivingStations = new HashMap<>();
    /**
     * Names exist only for sending stations and use the same location keys as sendingStations.
     */
    private final Map<Location, String> stationNames = new HashMap<>();
    
    /**
     * Loads the stations saved in the database; rows of a world that is not loaded are skipped
     */
    public MailStationManager(StationRepository repository) {
        this.repository = repository;
        for (StationRepository.MailStation station : repository.getAllStations()) {
            World world = Bukkit.getWorld(station.getWorld());
            if (world == null) {
                continue;
            }
            Location location = station.toLocation(world);
            // Any type other than SENDING is filed as receiving under its owner; if two such rows
            // share an owner, the later one replaces the earlier in the map.
            if (station.getType() == StationType.SENDING) {
                sendingStations.add(location);
                stationNames.put(location, station.getName());
            } else {
                receivingStations.put(station.getOwnerUuid(), location);
            }
        }
    }
    
    public boolean createSendingStation(Location location, String name) {
        // A location that is already registered returns false without touching the name or the
        // repository.
        if (sendingStations.contains(location)) {
            return false;
        }
        
        sendingStations.add(location);
        stationNames.put(location, name);
        repository.saveStation(location, name, StationType.SENDING, null);
        return true;
    }
    
    public boolean removeSendingStation(Location location) {
        // The name and the stored row are removed only if the location was registered.
        boolean removed = sendingStations.remove(location);
        if (removed) {
            stationNames.remove(location);
            repository.deleteStation(location);
        }
        return removed;
    }
    
    public boolean isSendingStation(Location location) {
        return sendingStations.contains(location);
    }
    
    public boolean createReceivingStation(UUID playerId, Location location) {
        // Returns false without saving when the player already has one; a station is relocated
        // through moveReceivingStation instead.
        if (receivingStations.containsKey(playerId)) {
            return false; // Player already has a receiving station
        }
        
        receivingStations.put(playerId, location);
        repository.saveStation(location, null, StationType.RECEIVING, playerId);
        return true;
    }
    
    public boolean removeReceivingStation(UUID playerId) {
        Location oldLocation = receivingStations.remove(playerId);
        if (oldLocation != null) {
            // Deletes by owner rather than by location, so every stored receiving row of that
            // player is removed.
            repository.deleteStationsByOwner(playerId);
            return true;
        }
        return false;
    }
    
    public boolean moveReceivingStation(UUID playerId, Location newLocation) {
        if (!receivingStations.containsKey(playerId)) {
            return false;
        }
        
        receivingStations.put(playerId, newLocation);
        // The delete comes before the save, so the owner ends up with one stored row at the new
        // location.
        repository.deleteStationsByOwner(playerId);
        repository.saveStation(newLocation, null, StationType.RECEIVING, playerId);
        return true;
    }
    
    public Location getReceivingStation(UUID playerId) {
        return receivingStations.get(playerId);
    }
    
    public boolean hasReceivingStation(UUID playerId) {
        return receivingStations.containsKey(playerId);
    }
    
    public boolean isReceivingStation(Location location) {
        // Scans every player's station, so the cost grows with the number of receiving stations.
        return receivingStations.containsValue(location);
    }
    
    public StationType getStationType(Location location) {
        // Sending is checked first, so a location found in both collections reports SENDING; null
        // means neither.
        if (isSendingStation(location)) {
            return StationType.SENDING;
        }
        
        if (isReceivingStation(location)) {
            return StationType.RECEIVING;
        }
        
        return null;
    }
    
    public String getStationName(Location location) {
        return stationNames.get(location);
    }
    
    public Set<Location> getAllSendingStations() {
        // The set is copied, so changes made by the caller do not reach the manager, but the
        // Location objects themselves are the same instances.
        return new HashSet<>(sendingStations);
    }
    
    public Map<UUID, Location> getAllReceivingStations() {
        return new HashMap<>(receivingStations);
    }
}
