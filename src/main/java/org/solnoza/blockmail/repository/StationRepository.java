/*
 * Stores and reads mail stations in the mail_stations table, keyed by world name plus block
 * coordinates, through the shared DatabaseManager's executeUpdate and executeQuery calls. Writes
 * report success as an affected-row count above zero. Reads turn each row into an immutable
 * MailStation through one shared mapper. Every SQLException is caught and logged at SEVERE, then
 * replaced by false, an empty Optional, an empty list or zero, so a caller sees a database failure
 * the same way as a miss. StationStats bundles three counts read in separate queries.
 */
package org.solnoza.blockmail.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.solnoza.blockmail.database.DatabaseManager;
import org.solnoza.blockmail.enums.StationType;

/**
 * Database operations for mail stations
 */
public class StationRepository {
    
    private final DatabaseManager databaseManager;
    private final Logger logger;
    
    public StationRepository(DatabaseManager databaseManager, Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }
    
    /**
     * Store a new station in the database
     */
    public boolean saveStation(Location location, String name, StationType type, UUID ownerUuid) {
        // A station's identity is its world name plus integer block coordinates, so two Locations
        // inside the same block map to the same row key.
        String query = """
            INSERT INTO mail_stations 
            (world, x, y, z, name, station_type, owner_uuid, created_at) 
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """;
        
        try {
            // getBlockX floors, so x = 10.7 stores 10 and x = -0.5 stores -1. The location must
            // have a world, or getWorld().getName() fails before any SQL runs. A null owner is
            // stored as SQL NULL. created_at is epoch milliseconds and drives every newest-first
            // ORDER BY below. The argument order must match the column list above.
            int result = databaseManager.executeUpdate(query,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                name,
                type.name(),
                ownerUuid != null ? ownerUuid.toString() : null,
                System.currentTimeMillis()
            );
            // A single-row insert reports 1 affected row on success.
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save station at: " + location, e);
            return false;
        }
    }
    
    /**
     * Update an existing station
     */
    public boolean updateStation(Location location, String name, StationType type, UUID ownerUuid) {
        // Only name, type and owner change; the position and created_at stay as first saved. The
        // SET values are passed before the WHERE key, matching the placeholder order.
        String query = """
            UPDATE mail_stations 
            SET name = ?, station_type = ?, owner_uuid = ?
            WHERE world = ? AND x = ? AND y = ? AND z = ?
        """;
        
        try {
            int result = databaseManager.executeUpdate(query,
                name,
                type.name(),
                ownerUuid != null ? ownerUuid.toString() : null,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
            );
            // Zero rows means no station existed at that block. The same false also comes back
            // from the catch below, so a miss and a database error look alike.
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to update station at: " + location, e);
            return false;
        }
    }
    
    /**
     * Get station by exact location
     */
    public Optional<MailStation> getStationByLocation(Location location) {
        String query = "SELECT * FROM mail_stations WHERE world = ? AND x = ? AND y = ? AND z = ?";
        
        try (var rs = databaseManager.executeQuery(query,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ())) {
            
            // Only the first matching row is mapped; any further rows at the same block are
            // ignored.
            if (rs.next()) {
                return Optional.of(mapResultSetToStation(rs));
            }
            
            return Optional.empty();
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get station by location: " + location, e);
            return Optional.empty();
        }
    }
    
    /**
     * Check if a location is a station
     */
    public boolean isStation(Location location) {
        // SELECT 1 with LIMIT 1 only tests existence, so no row is mapped and the stored
        // station_type is never parsed here.
        String query = "SELECT 1 FROM mail_stations WHERE world = ? AND x = ? AND y = ? AND z = ? LIMIT 1";
        
        try (var rs = databaseManager.executeQuery(query,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ())) {
            return rs.next();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check if location is station: " + location, e);
            return false;
        }
    }
    
    /**
     * Get stations by type
     */
    public List<MailStation> getStationsByType(StationType type) {
        String query = "SELECT * FROM mail_stations WHERE station_type = ? ORDER BY created_at DESC";
        
        // type.name() is the same string saveStation stores, so this filter matches rows written
        // by this class.
        try (var rs = databaseManager.executeQuery(query, type.name())) {
            
            // A fresh list is built on each call. With no matches the caller gets an empty list,
            // not null.
            List<MailStation> stations = new ArrayList<>();
            while (rs.next()) {
                stations.add(mapResultSetToStation(rs));
            }
            
            return stations;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get stations by type: " + type, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Get stations owned by a player
     */
    public List<MailStation> getStationsByOwner(UUID ownerUuid) {
        String query = "SELECT * FROM mail_stations WHERE owner_uuid = ? ORDER BY created_at DESC";
        
        // ownerUuid must be non-null: toString on null throws NullPointerException, which the
        // SQLException handler does not catch. Rows saved with a null owner never match, because
        // SQL equality is never true against NULL.
        try (var rs = databaseManager.executeQuery(query, ownerUuid.toString())) {
            
            List<MailStation> stations = new ArrayList<>();
            while (rs.next()) {
                stations.add(mapResultSetToStation(rs));
            }
            
            return stations;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get stations by owner: " + ownerUuid, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Get stations in a world
     */
    public List<MailStation> getStationsByWorld(String worldName) {
        String query = "SELECT * FROM mail_stations WHERE world = ? ORDER BY created_at DESC";
        
        try (var rs = databaseManager.executeQuery(query, worldName)) {
            
            List<MailStation> stations = new ArrayList<>();
            while (rs.next()) {
                stations.add(mapResultSetToStation(rs));
            }
            
            return stations;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get stations by world: " + worldName, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Get all stations
     */
    public List<MailStation> getAllStations() {
        String query = "SELECT * FROM mail_stations ORDER BY created_at DESC";
        
        // Every row is loaded and mapped in one pass, with no limit.
        try (var rs = databaseManager.executeQuery(query)) {
            
            List<MailStation> stations = new ArrayList<>();
            while (rs.next()) {
                stations.add(mapResultSetToStation(rs));
            }
            
            return stations;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all stations", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Delete a station by location
     */
    public boolean deleteStation(Location location) {
        String query = "DELETE FROM mail_stations WHERE world = ? AND x = ? AND y = ? AND z = ?";
        
        try {
            // True when at least one row at that block was removed.
            int result = databaseManager.executeUpdate(query,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
            );
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to delete station at: " + location, e);
            return false;
        }
    }
    
    /**
     * Delete all stations owned by a player
     */
    public int deleteStationsByOwner(UUID ownerUuid) {
        String query = "DELETE FROM mail_stations WHERE owner_uuid = ?";
        
        try {
            // Returns the number of rows removed. It is 0 both when the owner had none and when
            // the delete failed.
            return databaseManager.executeUpdate(query, ownerUuid.toString());
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to delete stations by owner: " + ownerUuid, e);
            return 0;
        }
    }
    
    /**
     * Get count of stations by type
     */
    public int getStationCount(StationType type) {
        String query = "SELECT COUNT(*) FROM mail_stations WHERE station_type = ?";
        
        try (var rs = databaseManager.executeQuery(query, type.name())) {
            // COUNT(*) always yields exactly one row, so the zero fallback only covers a result
            // with no row.
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get station count by type: " + type, e);
            return 0;
        }
    }
    
    /**
     * Get count of stations by owner
     */
    public int getStationCountByOwner(UUID ownerUuid) {
        String query = "SELECT COUNT(*) FROM mail_stations WHERE owner_uuid = ?";
        
        try (var rs = databaseManager.executeQuery(query, ownerUuid.toString())) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get station count by owner: " + ownerUuid, e);
            return 0;
        }
    }
    
    /**
     * Search stations by name
     */
    public List<MailStation> searchStationsByName(String searchTerm) {
        String query = "SELECT * FROM mail_stations WHERE name LIKE ? ORDER BY created_at DESC";
        // The term is wrapped in % on both sides, so "hub" matches "Main Hub 2". Any % or _ in the
        // term also acts as a LIKE wildcard, and case sensitivity follows the database's own LIKE
        // rules.
        String searchPattern = "%" + searchTerm + "%";
        
        try (var rs = databaseManager.executeQuery(query, searchPattern)) {
            
            List<MailStation> stations = new ArrayList<>();
            while (rs.next()) {
                stations.add(mapResultSetToStation(rs));
            }
            
            return stations;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to search stations by name: " + searchTerm, e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Get station statistics
     */
    public StationStats getStationStats() {
        try {
            StationStats stats = new StationStats();
            
            // Total stations
            try (var rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_stations")) {
                if (rs.next()) {
                    stats.totalStations = rs.getInt(1);
                }
            }
            
            // Sending stations
            try (var rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_stations WHERE station_type = 'SENDING'")) {
                if (rs.next()) {
                    stats.sendingStations = rs.getInt(1);
                }
            }
            
            // Receiving stations
            try (var rs = databaseManager.executeQuery("SELECT COUNT(*) FROM mail_stations WHERE station_type = 'RECEIVING'")) {
                if (rs.next()) {
                    stats.receivingStations = rs.getInt(1);
                }
            }
            
            return stats;
            
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get station statistics", e);
            return new StationStats();
        }
    }
    
    /**
     * Map ResultSet to MailStation
     */
    private MailStation mapResultSetToStation(ResultSet rs) throws SQLException {
        // Column names must match the table. StationType.valueOf throws IllegalArgumentException
        // for an unknown stored name, and the callers' SQLException handlers do not catch it. A
        // NULL owner_uuid becomes a null owner rather than a parse error.
        return new MailStation(
            rs.getInt("id"),
            rs.getString("world"),
            rs.getInt("x"),
            rs.getInt("y"),
            rs.getInt("z"),
            rs.getString("name"),
            StationType.valueOf(rs.getString("station_type")),
            rs.getString("owner_uuid") != null ? UUID.fromString(rs.getString("owner_uuid")) : null,
            rs.getLong("created_at")
        );
    }
    
    /**
     * MailStation data class
     */
    public static class MailStation {
        /**
         * Each field is final and set once from a row, so a MailStation is a read-only snapshot.
         * The world is held by name, so toLocation needs the World supplied by the caller.
         */
        private final int id;
        private final String world;
        private final int x, y, z;
        private final String name;
        private final StationType type;
        private final UUID ownerUuid;
        private final long createdAt;
        
        public MailStation(int id, String world, int x, int y, int z, String name, 
                          StationType type, UUID ownerUuid, long createdAt) {
            this.id = id;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.name = name;
            this.type = type;
            this.ownerUuid = ownerUuid;
            this.createdAt = createdAt;
        }
        
        // Getters
        public int getId() { return id; }
        public String getWorld() { return world; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public String getName() { return name; }
        public StationType getType() { return type; }
        public UUID getOwnerUuid() { return ownerUuid; }
        public long getCreatedAt() { return createdAt; }
        
        /**
         * Convert to Location object
         */
        public Location toLocation(World world) {
            // Integer coordinates give the block's corner rather than its centre, e.g. stored (10,
            // 64, -3) becomes 10.0, 64.0, -3.0.
            return new Location(world, x, y, z);
        }
        
        @Override
        public String toString() {
            return String.format("MailStation{id=%d, world='%s', pos=(%d,%d,%d), name='%s', type=%s, owner=%s}",
                id, world, x, y, z, name, type, ownerUuid);
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            MailStation station = (MailStation) obj;
            // Equality uses only the database id, so two snapshots of the same row with different
            // names compare equal. hashCode hashes that same single field to stay consistent with
            // equals.
            return id == station.id;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }
    
    /**
     * Station statistics data class
     */
    public static class StationStats {
        /**
         * Public mutable counters, left at zero when their query returns no row or any statistics
         * query fails.
         */
        public int totalStations = 0;
        public int sendingStations = 0;
        public int receivingStations = 0;
        
        @Override
        public String toString() {
            return String.format("StationStats{total=%d, sending=%d, receiving=%d}", 
                totalStations, sendingStations, receivingStations);
        }
    }
}
