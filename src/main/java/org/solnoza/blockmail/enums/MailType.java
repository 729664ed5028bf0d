package org.solnoza.blockmail.enums;

/**
 * Kinds of mail: regular letters and themed gifts, each with its own mailbox section
 */
public enum MailType {
    /**
     * refreshUnreadCount reads one count per constant, so adding a type adds a count
     */
    REGULAR("Regular Mail"),
    GIFT("Gift Mail");

    private final String displayName;

    MailType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
