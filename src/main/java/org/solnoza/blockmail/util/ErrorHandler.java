package org.solnoza.blockmail.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Centralized error handling utility for graceful error management
 * Provides consistent error logging and user feedback
 */
public class ErrorHandler {
    
    private final Plugin plugin;
    private final Logger logger;
    
    /**
     * Creates a new error handler for the specified plugin
     * @param plugin The plugin instance
     */
    public ErrorHandler(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }
    
    /**
     * Handle a general exception with logging and user feedback
     * @param player The player to notify (can be null)
     * @param error Error message for the user
     * @param exception The exception that occurred
     * @param context Additional context for debugging
     */
    public void handleError(Player player, String error, Exception exception, String context) {
        // The online check keeps a logged-out player from being messaged; the log entry below is
        // written either way, so server-side errors are never lost.
        if (player != null && player.isOnline()) {
            player.sendMessage("§c" + error);
        }
        
        // The exception goes to the logger as the throwable argument so its stack trace is
        // printed; context and error only build the headline.
        logger.log(Level.SEVERE, "Error in " + context + ": " + error, exception);
    }
    
    /**
     * Handle validation errors with user-friendly messages
     * @param player The player to notify
     * @param validation The validation result
     * @return true if validation passed, false if it failed and the error was handled
     */
    public boolean handleValidationError(Player player, ValidationResult validation) {
        // A valid result returns true at once, so nothing is sent or logged on success.
        if (validation.isValid()) {
            return true; // No error to handle
        }
        
        if (player != null && player.isOnline()) {
            player.sendMessage("§c" + validation.getErrorMessage());
            // A suggestion is optional; a result built by invalid(String) carries null here and
            // only the error line is shown.
            if (validation.getSuggestion() != null) {
                player.sendMessage("§7Suggestion: " + validation.getSuggestion());
            }
        }
        
        // Logged at warning rather than severe because a failed validation is a user mistake, not
        // a plugin fault; a null player is logged as "unknown".
        logger.warning("Validation failed for player " + 
                      (player != null ? player.getName() : "unknown") + 
                      ": " + validation.getErrorMessage());
        
        return false;
    }
    
    /**
     * Handle database/file operation errors
     * @param player The player to notify
     * @param exception The exception that occurred
     * @param operation Description of the operation that failed
     */
    public void handleDatabaseError(Player player, Exception exception, String operation) {
        // The player always gets this fixed text, never the exception or operation, which appear
        // only in the log.
        String userMessage = "A database error occurred. Please try again later.";
        
        if (player != null && player.isOnline()) {
            player.sendMessage("§c" + userMessage);
            player.sendMessage("§7If this problem persists, please contact an administrator.");
        }
        
        logger.log(Level.SEVERE, "Database error during " + operation + 
                  " for player " + (player != null ? player.getName() : "unknown"), exception);
    }
    
    /**
     * Handle permission-related errors
     * @param player The player to notify
     * @param requiredPermission The permission that was required
     * @param action Description of the action that was denied
     */
    public void handlePermissionError(Player player, String requiredPermission, String action) {
        if (player != null && player.isOnline()) {
            player.sendMessage("§cYou don't have permission to " + action + ".");
            player.sendMessage("§7Required permission: §f" + requiredPermission);
        }
        
        // Denials are logged at info level since they are expected in normal play.
        logger.info("Permission denied for player " + 
                   (player != null ? player.getName() : "unknown") + 
                   " - required: " + requiredPermission + " for action: " + action);
    }
    
    /**
     * Handle configuration errors
     * @param configKey The configuration key that caused the error
     * @param expectedValue Description of what was expected
     * @param actualValue The actual value that was found
     */
    public void handleConfigError(String configKey, String expectedValue, String actualValue) {
        // Config errors have no player to tell, so they go only to the log, and the same key,
        // expected and actual values appear there as given.
        String message = "Configuration error - " + configKey + ": expected " + 
                        expectedValue + ", got " + actualValue;
        
        logger.severe(message);
        logger.severe("Please check your config.yml file and restart the plugin.");
    }
    
    /**
     * Handle network/connectivity errors
     * @param player The player to notify
     * @param exception The exception that occurred
     * @param service The service that failed
     */
    public void handleNetworkError(Player player, Exception exception, String service) {
        if (player != null && player.isOnline()) {
            player.sendMessage("§cConnection error with " + service + ". Please try again.");
        }
        
        logger.log(Level.WARNING, "Network error connecting to " + service, exception);
    }
    
    /**
     * Validation result wrapper class
     */
    public static class ValidationResult {
        private final boolean valid;
        private final String errorMessage;
        private final String suggestion;
        
        /**
         * Private so that results are only built through valid() or invalid(), which keep a valid
         * result free of messages.
         */
        private ValidationResult(boolean valid, String errorMessage, String suggestion) {
            this.valid = valid;
            this.errorMessage = errorMessage;
            this.suggestion = suggestion;
        }
        
        public static ValidationResult valid() {
            return new ValidationResult(true, null, null);
        }
        
        public static ValidationResult invalid(String errorMessage) {
            return new ValidationResult(false, errorMessage, null);
        }
        
        public static ValidationResult invalid(String errorMessage, String suggestion) {
            return new ValidationResult(false, errorMessage, suggestion);
        }
        
        public boolean isValid() {
            return valid;
        }
        
        public String getErrorMessage() {
            return errorMessage;
        }
        
        public String getSuggestion() {
            return suggestion;
        }
    }
}
