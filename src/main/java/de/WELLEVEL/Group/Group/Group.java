/*
 * Enum constants naming each rank, declared from OWNER first to SPIELER last.
 */
package de.WELLEVEL.Group.Group;

public enum Group {

    OWNER, HOSTER, MANAGER, ADMIN, SRDEVELOPER, SRMODERATOR, DEVELOPER, MODERATOR, SUPPORTER, SRBUILDER, BUILDER, TESTSUPPORTER, YOUTUBER, STREAMER,
    PREMIUMPLUS, PREMIUM,
    SPIELER;

}
