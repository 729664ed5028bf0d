package org.solnoza.blockmail.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Utility class for implementing graceful degradation strategies
 * Provides fallback mechanisms and error recovery options
 */
public class GracefulDegradation {
    
    private final Plugin plugin;
    private final Logger logger;
    
    /**
     * Creates a new graceful degradation handler
     * @param plugin The plugin instance
     */
    public GracefulDegradation(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }
    
    /**
     * Execute an operation with fallback behavior
     * @param operation The main operation to execute
     * @param fallback The fallback operation if main fails
     * @param operationName Name of the operation for logging
     * @return The result of the main or fallback operation, or null if both failed
     */
    public <T> T executeWithFallback(Supplier<T> operation, Supplier<T> fallback, String operationName) {
        // Any exception from the main operation, not only expected ones, switches to the fallback;
        // a null return from it counts as success and is returned.
        try {
            return operation.get();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Operation failed: " + operationName + ", using fallback", e);
            try {
                return fallback.get();
            } catch (Exception fallbackException) {
                logger.log(Level.SEVERE, "Fallback also failed for: " + operationName, fallbackException);
                return null;
            }
        }
    }
    
    /**
     * Execute an operation with retry logic
     * @param operation The operation to execute
     * @param maxRetries Maximum number of retry attempts
     * @param operationName Name of the operation for logging
     * @return The result of the operation, or null if all attempts failed
     */
    public <T> T executeWithRetry(Supplier<T> operation, int maxRetries, String operationName) {
        Exception lastException = null;
        
        // maxRetries counts total attempts, not retries after the first: 3 means three calls. Zero
        // or less means no call at all, and the severe log then has a null exception.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                return operation.get();
            } catch (Exception e) {
                lastException = e;
                logger.warning("Attempt " + attempt + "/" + maxRetries + " failed for " + operationName + ": " + e.getMessage());
                
                // No wait after the final attempt, so total sleep for 3 attempts is 1s + 2s = 3s.
                // The sleep blocks the calling thread, so this should not run on the server main
                // thread.
                if (attempt < maxRetries) {
                    // Brief delay before retry (linear backoff)
                    try {
                        Thread.sleep(1000 * attempt); // 1s, 2s, 3s, etc.
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and retrying stops, falling through to
                        // the failure log and null result.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        
        logger.log(Level.SEVERE, "All " + maxRetries + " attempts failed for " + operationName, lastException);
        return null;
    }
    
    /**
     * Execute an operation with timeout and fallback
     * @param operation The operation to execute
     * @param fallback The fallback operation
     * @param timeoutSeconds Timeout in seconds
     * @param operationName Name of the operation
     * @return The result, the fallback result on timeout/failure, or null if the fallback failed too
     */
    public <T> T executeWithTimeout(Supplier<T> operation, Supplier<T> fallback, 
                                  long timeoutSeconds, String operationName) {
        // Runs on the common fork-join pool; cancel(true) below does not interrupt work already
        // running there, so a timed-out operation may still finish in the background.
        CompletableFuture<T> future = CompletableFuture.supplyAsync(operation);
        
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warning("Operation timed out or failed: " + operationName + ", using fallback");
            future.cancel(true);
            
            try {
                return fallback.get();
            } catch (Exception fallbackException) {
                logger.log(Level.SEVERE, "Fallback also failed for: " + operationName, fallbackException);
                return null;
            }
        }
    }
    
    /**
     * Safe database operation with graceful failure
     * @param operation Database operation to execute
     * @param player Player to notify of issues
     * @param operationDescription Description of the operation
     * @return true if operation succeeded
     */
    public boolean safeDatabaseOperation(Runnable operation, Player player, String operationDescription) {
        try {
            operation.run();
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Database operation failed: " + operationDescription, e);
            
            if (player != null && player.isOnline()) {
                FeedbackUtil.sendError(player, "A database error occurred. Please try again later.");
                FeedbackUtil.sendInfo(player, "If this problem persists, please contact an administrator.");
            }
            
            return false;
        }
    }
    
    /**
     * Safe menu operation with graceful failure
     * @param operation Menu operation to execute
     * @param player Player to notify of issues
     * @param menuName Name of the menu for logging
     * @return true if operation succeeded
     */
    public boolean safeMenuOperation(Runnable operation, Player player, String menuName) {
        try {
            operation.run();
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Menu operation failed for " + menuName, e);
            
            if (player != null && player.isOnline()) {
                player.closeInventory();
                FeedbackUtil.sendError(player, "Menu error occurred. Please try again.");
            }
            
            return false;
        }
    }
    
    /**
     * Safe economy operation with graceful failure
     * @param operation Economy operation to execute
     * @param player Player involved in the operation
     * @param operationDescription Description for logging
     * @return true if operation returned true; false if it returned false or null, or failed
     */
    public boolean safeEconomyOperation(Supplier<Boolean> operation, Player player, String operationDescription) {
        try {
            Boolean result = operation.get();
            // A null result is treated as failure and never unboxed, which would throw.
            return result != null && result;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Economy operation failed: " + operationDescription, e);
            
            if (player != null && player.isOnline()) {
                FeedbackUtil.sendError(player, "Payment processing error. Please try again.");
            }
            
            return false;
        }
    }
    
    /**
     * Safe file operation with graceful failure
     * @param operation File operation to execute
     * @param operationDescription Description of the operation
     * @return true if operation succeeded
     */
    public boolean safeFileOperation(Runnable operation, String operationDescription) {
        try {
            operation.run();
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "File operation failed: " + operationDescription, e);
            logger.severe("Consider checking file permissions and disk space");
            return false;
        }
    }
    
    /**
     * Circuit breaker pattern implementation
     */
    public static class CircuitBreaker {
        /**
         * Counters are plain fields with no locking, so one breaker should be used from a single
         * thread.
         */
        private final int failureThreshold;
        private final long timeoutMillis;
        private int failureCount = 0;
        private long lastFailureTime = 0;
        private boolean open = false;
        
        public CircuitBreaker(int failureThreshold, long timeoutMillis) {
            this.failureThreshold = failureThreshold;
            this.timeoutMillis = timeoutMillis;
        }
        
        /**
         * Execute operation through circuit breaker
         * @param operation Operation to execute
         * @param operationName Name for logging
         * @param logger Logger for status messages
         * @return Operation result
         * @throws Exception if operation fails or circuit is open
         */
        public <T> T execute(Supplier<T> operation, String operationName, Logger logger) throws Exception {
            // After the open period ends, the breaker closes fully and the next call runs as
            // normal; one more failure does not reopen it until the threshold is reached again.
            if (open) {
                // Check if timeout has expired
                if (System.currentTimeMillis() - lastFailureTime > timeoutMillis) {
                    open = false;
                    failureCount = 0;
                    logger.info("Circuit breaker closed for " + operationName);
                } else {
                    throw new Exception("Circuit breaker is open for " + operationName);
                }
            }
            
            try {
                T result = operation.get();
                // Only consecutive failures count, because any success resets the count.
                failureCount = 0; // Reset on success
                return result;
            } catch (Exception e) {
                failureCount++;
                lastFailureTime = System.currentTimeMillis();
                
                if (failureCount >= failureThreshold) {
                    open = true;
                    logger.warning("Circuit breaker opened for " + operationName + " after " + failureCount + " failures");
                }
                
                // The original exception is rethrown after counting, so callers still see the real
                // cause; only calls made while the breaker is open get the generic exception.
                throw e;
            }
        }
        
        public boolean isOpen() {
            return open;
        }
    }
    
    /**
     * Bulk operation handler with graceful degradation
     * @param items Items to process
     * @param operation Operation to perform on each item
     * @param operationName Name for logging
     * @return Results with successful and failed items
     */
    public <T> BulkOperationResult<T> executeBulkOperation(List<T> items, 
                                                          Function<T, Boolean> operation, 
                                                          String operationName) {
        List<T> successful = new ArrayList<>();
        List<T> failed = new ArrayList<>();
        
        for (T item : items) {
            try {
                // A false return and a thrown exception both put the item in failed; only the
                // exception is logged. A null return would throw on unboxing and also land in
                // failed.
                if (operation.apply(item)) {
                    successful.add(item);
                } else {
                    failed.add(item);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Bulk operation failed for item in " + operationName, e);
                failed.add(item);
            }
        }
        
        logger.info("Bulk operation " + operationName + " completed: " + 
                   successful.size() + " successful, " + failed.size() + " failed");
        
        return new BulkOperationResult<>(successful, failed);
    }
    
    /**
     * Result wrapper for bulk operations
     */
    public static class BulkOperationResult<T> {
        private final List<T> successful;
        private final List<T> failed;
        
        public BulkOperationResult(List<T> successful, List<T> failed) {
            // Holds the given lists directly, so getters return the same mutable lists.
            this.successful = successful;
            this.failed = failed;
        }
        
        public List<T> getSuccessful() {
            return successful;
        }
        
        public List<T> getFailed() {
            return failed;
        }
        
        public boolean hasFailures() {
            return !failed.isEmpty();
        }
        
        public boolean isCompleteSuccess() {
            return failed.isEmpty();
        }
        
        public double getSuccessRate() {
            int total = successful.size() + failed.size();
            // An empty batch reports a rate of 1.0, consistent with isCompleteSuccess() being true
            // for no items.
            return total == 0 ? 1.0 : (double) successful.size() / total;
        }
    }
}
