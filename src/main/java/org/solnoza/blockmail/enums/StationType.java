package org.solnoza.blockmail.enums;

/**
 * Mail station roles: sending stations set up by admins, receiving stations as personal mailboxes
 */
public enum StationType {
    /**
     * mail_stations.station_type is NOT NULL, so every stored station has a role
     */
    SENDING,
    RECEIVING
}
