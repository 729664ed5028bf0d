/*
 * Opens one SQLite connection to a file in the plugin's data folder and runs every statement
 * through it. initialize must succeed before executeUpdate or executeQuery is called, since both
 * prepare statements on the connection it sets. Both go through a shared prepare helper that binds
 * parameters by position. Both are synchronized on the manager, so calls from different threads
 * take turns on the one connection.
 */
package org.solnoza.blockmail.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.solnoza.blockmail.BlockMail;

/**
 * SQLite database in the plugin's data folder, holding mail, stations and personal chests
 */
public class DatabaseManager {

    private final BlockMail plugin;
    private Connection connection;

    public DatabaseManager(BlockMail plugin) {
        this.plugin = plugin;
    }

    /**
     * Open the database file and create the tables; a failure is logged and reported as false
     */
    public boolean initialize() {
        try {
            // Loads the SQLite JDBC driver class; if it is absent, the ClassNotFoundException
            // reaches the catch and initialize returns false.
            Class.forName("org.sqlite.JDBC");
            // SQLite cannot create the file unless its folder exists; mkdirs does nothing when the
            // folder is already there.
            plugin.getDataFolder().mkdirs();
            File databaseFile = new File(plugin.getDataFolder(), "blockmail.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

            // IF NOT EXISTS lets every start run these statements against an existing file without
            // touching stored rows.
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS mail_messages (
                        id TEXT PRIMARY KEY,
                        sender_uuid TEXT NOT NULL,
                        recipient_uuid TEXT NOT NULL,
                        subject TEXT,
                        book_content TEXT,
                        attachments TEXT,
                        mail_type TEXT NOT NULL,
                        gift_type TEXT,
                        timestamp INTEGER NOT NULL,
                        read_status BOOLEAN NOT NULL DEFAULT FALSE,
                        items_claimed BOOLEAN NOT NULL DEFAULT FALSE,
                        archived BOOLEAN NOT NULL DEFAULT FALSE,
                        created_at INTEGER NOT NULL
                    )
                """);
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS mail_stations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        name TEXT,
                        station_type TEXT NOT NULL,
                        owner_uuid TEXT,
                        created_at INTEGER NOT NULL
                    )
                """);
                // player_uuid is the primary key, so each player can have at most one personal
                // chest row.
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS personal_chests (
                        player_uuid TEXT PRIMARY KEY,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        created_at INTEGER NOT NULL
                    )
                """);
            }
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not open the mail database", e);
            return false;
        }
    }

    /**
     * Run an INSERT, UPDATE or DELETE with its parameters bound in order
     * @return the number of rows changed
     */
    public synchronized int executeUpdate(String query, Object... params) throws SQLException {
        // try-with-resources closes the statement as soon as the row count has been read.
        try (PreparedStatement statement = prepare(query, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Run a SELECT with its parameters bound in order; closing the ResultSet closes its statement
     */
    public synchronized ResultSet executeQuery(String query, Object... params) throws SQLException {
        PreparedStatement statement = prepare(query, params);
        // closeOnCompletion ties the statement to the ResultSet, so the caller must close the
        // ResultSet it receives; otherwise the statement stays open.
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    private PreparedStatement prepare(String query, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(query);
        // JDBC parameters count from 1, so prepare(q, a, b) binds a to the first ? and b to the
        // second. setObject chooses the SQL type from each value's Java type.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
