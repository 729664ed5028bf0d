/*
 * Stores one chest location per player in the personal_chests table, keyed by world name and
 * integer block coordinates. Rows can be looked up, removed or moved either by player UUID or by
 * location, and bulk reads return newest first by created_at. Each method catches SQLException,
 * logs it at SEVERE and returns a neutral value, so errors look like missing data. PersonalChest
 * is an immutable row snapshot whose equality depends only on the owning player, and
 * PlayerDataStats gathers counts across the table.
 */
package org.solnoza.blockmail.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.solnoza.blockmail.database.DatabaseManager;

/**
 * 玩家数据访问对象
 * 管理个人箱子位置和其他玩家相关数据
 *
 */
public class PlayerDataRepository {
    
    private final DatabaseManager databaseManager;
    private final Logger logger;

    public PlayerDataRepository(DatabaseManager databaseManager, Logger logger) {
        this.databaseManager = databaseManager;
        this.logger = logger;
    }

    /**
     * 保存玩家的个人箱子位置
     */
    public boolean savePersonalChest(UUID playerId, Location location) {
        // INSERT OR REPLACE is SQLite syntax. A row that conflicts on a table key is replaced
        // rather than causing an error, so which rows get replaced depends on the table's keys. A
        // replaced row also gets a fresh created_at.
        String query = """
            INSERT OR REPLACE INTO personal_chests 
            (player_uuid, world, x, y, z, created_at) 
            VALUES (?, ?, ?, ?, ?, ?)
        """;

        try {
            // Only block coordinates are stored; getBlockX floors, so x = -0.5 is saved as -1. A
            // location with no world throws NullPointerException, which is not caught.
            int result = databaseManager.executeUpdate(query,
                playerId.toString(),
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                System.currentTimeMillis()
            );

            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save personal chest for player: " + playerId, e);
            return false;
        }
    }

    /**
     * 获取玩家的个人箱子位置
     */
    public Optional<PersonalChest> getPersonalChest(UUID playerId) {
        // If several rows share this player, only the first one returned is used.
        String query = "SELECT * FROM personal_chests WHERE player_uuid = ?";
        
        try (ResultSet rs = databaseManager.executeQuery(query, playerId.toString())) {
            if (rs.next()) {
                return Optional.of(mapResultSetToPersonalChest(rs));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get personal chest for player: " + playerId, e);
        }
        
        return Optional.empty();
    }

    /**
     * 检查玩家是否已有个人箱子
     */
    public boolean hasPersonalChest(UUID playerId) {
        // SELECT 1 with LIMIT 1 only tests whether a row exists and reads no columns; false also
        // covers a logged error.
        String query = "SELECT 1 FROM personal_chests WHERE player_uuid = ? LIMIT 1";
        
        try (ResultSet rs = databaseManager.executeQuery(query, playerId.toString())) {
            return rs.next();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check if player has personal chest: " + playerId, e);
            return false;
        }
    }

    /**
     * 检查位置是否是个人箱子
     */
    public boolean isPersonalChest(Location location) {
        // The match needs the exact world name and floored block coordinates. For example, a
        // location at (10.7, 64.0, -3.2) matches a row stored as (10, 64, -4).
        String query = "SELECT 1 FROM personal_chests WHERE world = ? AND x = ? AND y = ? AND z = ? LIMIT 1";
        
        try (ResultSet rs = databaseManager.executeQuery(query, 
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ())) {
            return rs.next();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check if location is personal chest: " + location, e);
            return false;
        }
    }

    /**
     * 获取个人箱子拥有者
     */
    public Optional<UUID> getPersonalChestOwner(Location location) {
        String query = "SELECT player_uuid FROM personal_chests WHERE world = ? AND x = ? AND y = ? AND z = ?";
        
        try (ResultSet rs = databaseManager.executeQuery(query, 
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ())) {
            // When several players' rows share one block, the first row returned decides the
            // owner.
            if (rs.next()) {
                return Optional.of(UUID.fromString(rs.getString("player_uuid")));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get personal chest owner at: " + location, e);
        }
        
        return Optional.empty();
    }

    /**
     * 删除玩家的个人箱子记录
     */
    public boolean removePersonalChest(UUID playerId) {
        String query = "DELETE FROM personal_chests WHERE player_uuid = ?";
        
        try {
            // True when at least one row was deleted; false when the player had none or the delete
            // failed.
            int result = databaseManager.executeUpdate(query, playerId.toString());
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to remove personal chest for player: " + playerId, e);
            return false;
        }
    }

    /**
     * 删除指定位置的个人箱子记录
     */
    public boolean removePersonalChestByLocation(Location location) {
        String query = "DELETE FROM personal_chests WHERE world = ? AND x = ? AND y = ? AND z = ?";
        
        try {
            // This uses the same flooring as savePersonalChest, so any point inside the block
            // removes the record.
            int result = databaseManager.executeUpdate(query,
                location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
            );
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to remove personal chest at: " + location, e);
            return false;
        }
    }

    /**
     * 获取世界中的所有个人箱子
     */
    public List<PersonalChest> getPersonalChestsByWorld(String worldName) {
        // The world name is compared exactly, and results are ordered by created_at rather than by
        // position.
        String query = "SELECT * FROM personal_chests WHERE world = ? ORDER BY created_at DESC";

        try (ResultSet rs = databaseManager.executeQuery(query, worldName)) {
            List<PersonalChest> chests = new ArrayList<>();
            while (rs.next()) {
                chests.add(mapResultSetToPersonalChest(rs));
            }
            return chests;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get personal chests by world: " + worldName, e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取所有个人箱子
     */
    public List<PersonalChest> getAllPersonalChests() {
        String query = "SELECT * FROM personal_chests ORDER BY created_at DESC";
        
        try (ResultSet rs = databaseManager.executeQuery(query)) {
            List<PersonalChest> chests = new ArrayList<>();
            while (rs.next()) {
                chests.add(mapResultSetToPersonalChest(rs));
            }
            return chests;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get all personal chests", e);
            return new ArrayList<>();
        }
    }

    /**
     * 获取个人箱子数量
     */
    public int getPersonalChestCount() {
        String query = "SELECT COUNT(*) FROM personal_chests";
        
        try (ResultSet rs = databaseManager.executeQuery(query)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get personal chest count", e);
        }
        
        return 0;
    }

    /**
     * 获取指定世界的个人箱子数量
     */
    public int getPersonalChestCountByWorld(String worldName) {
        String query = "SELECT COUNT(*) FROM personal_chests WHERE world = ?";
        
        try (ResultSet rs = databaseManager.executeQuery(query, worldName)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get personal chest count by world: " + worldName, e);
        }
        
        return 0;
    }

    /**
     * 更新个人箱子位置
     */
    public boolean updatePersonalChestLocation(UUID playerId, Location newLocation) {
        // Unlike savePersonalChest, this keeps the original created_at and never inserts. A player
        // without a row gets false.
        String query = "UPDATE personal_chests SET world = ?, x = ?, y = ?, z = ? WHERE player_uuid = ?";
        
        try {
            int result = databaseManager.executeUpdate(query,
                newLocation.getWorld().getName(),
                newLocation.getBlockX(),
                newLocation.getBlockY(),
                newLocation.getBlockZ(),
                playerId.toString()
            );
            return result > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to update personal chest location for player: " + playerId, e);
            return false;
        }
    }

    /**
     * 获取玩家数据统计信息
     */
    public PlayerDataStats getPlayerDataStats() {
        // The total and the per-world breakdown come from two separate queries and may disagree if
        // rows change between them. An error drops both and returns empty stats.
        try {
            PlayerDataStats stats = new PlayerDataStats();
            
            // 总个人箱子数
            try (ResultSet rs = databaseManager.executeQuery("SELECT COUNT(*) FROM personal_chests")) {
                if (rs.next()) stats.totalPersonalChests = rs.getInt(1);
            }
            
            // 按世界分组统计
            try (ResultSet rs = databaseManager.executeQuery(
                    "SELECT world, COUNT(*) FROM personal_chests GROUP BY world")) {
                while (rs.next()) {
                    // Column 1 is the world name and column 2 its row count.
                    stats.chestsByWorld.put(rs.getString(1), rs.getInt(2));
                }
            }
            
            return stats;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to get player data statistics", e);
            return new PlayerDataStats();
        }
    }

    /**
     * 清理无效的个人箱子记录
     */
    public int cleanupOrphanedChests(Set<UUID> validPlayerUuids) {
        // An empty set returns before any SQL runs, so no rows are deleted.
        if (validPlayerUuids.isEmpty()) {
            return 0;
        }
        
        // 构建 IN 子句
        StringBuilder inClause = new StringBuilder();
        // One placeholder is added per UUID, so three UUIDs give "?,?,?". The count must equal the
        // number of parameters built below.
        for (int i = 0; i < validPlayerUuids.size(); i++) {
            if (i > 0) inClause.append(",");
            inClause.append("?");
        }
        
        String query = "DELETE FROM personal_chests WHERE player_uuid NOT IN (" + inClause + ")";
        
        try {
            // Only the number of values matters, not their order, because NOT IN ignores order.
            // Every chest whose owner is not in the set is deleted, and the return value is that
            // row count.
            Object[] params = validPlayerUuids.stream().map(UUID::toString).toArray();
            return databaseManager.executeUpdate(query, params);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to cleanup orphaned personal chests", e);
            return 0;
        }
    }

    /**
     * 将ResultSet映射为PersonalChest对象
     */
    private PersonalChest mapResultSetToPersonalChest(ResultSet rs) throws SQLException {
        // UUID.fromString throws IllegalArgumentException on a malformed player_uuid. The
        // exception is not caught, so it escapes even from the list methods.
        return new PersonalChest(
            UUID.fromString(rs.getString("player_uuid")),
            rs.getString("world"),
            rs.getInt("x"),
            rs.getInt("y"),
            rs.getInt("z"),
            rs.getLong("created_at")
        );
    }

    /**
     * 个人箱子数据类
     */
    public static class PersonalChest {
        /**
         * These values are copied from one row and fixed at construction; later changes to the
         * table are not reflected.
         */
        private final UUID playerId;
        private final String world;
        private final int x, y, z;
        private final long createdAt;

        public PersonalChest(UUID playerId, String world, int x, int y, int z, long createdAt) {
            this.playerId = playerId;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.createdAt = createdAt;
        }

        // Getters
        public UUID getPlayerId() { return playerId; }
        public String getWorld() { return world; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public long getCreatedAt() { return createdAt; }

        /**
         * 获取Bukkit位置对象
         */
        public Location toLocation(World world) {
            // The caller must resolve the World from getWorld() itself, because the stored name is
            // not used here. The result sits on the block's minimum corner, with no half-block
            // offset.
            return new Location(world, x, y, z);
        }

        @Override
        public String toString() {
            return String.format("PersonalChest{player=%s, world='%s', pos=(%d,%d,%d), created=%d}",
                playerId, world, x, y, z, createdAt);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            PersonalChest chest = (PersonalChest) obj;
            // Only playerId is compared, so two chests of the same player at different places are
            // equal and collapse to one entry in a HashSet.
            return Objects.equals(playerId, chest.playerId);
        }

        @Override
        public int hashCode() {
            // The hash uses playerId alone, to stay consistent with equals.
            return Objects.hash(playerId);
        }
    }

    /**
     * 玩家数据统计类
     */
    public static class PlayerDataStats {
        public int totalPersonalChests = 0;
        /**
         * A mutable public map from world name to chest count; it stays empty when the table is
         * empty or the query fails.
         */
        public Map<String, Integer> chestsByWorld = new HashMap<>();

        @Override
        public String toString() {
            return String.format("PlayerDataStats{total=%d, byWorld=%s}", 
                totalPersonalChests, chestsByWorld);
        }
    }
}
