/*
 * Repeats the constants of Group, and gives every constant its own separate maps and list keyed by
 * Group; as written, isTeamGroup answers false and getPrefix answers null for each constant.
 */
package de.WELLEVEL.Group.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum Group2 {

    OWNER, HOSTER, MANAGER, ADMIN, SRDEVELOPER, SRMODERATOR, DEVELOPER, MODERATOR, SUPPORTER, SRBUILDER, BUILDER, TESTSUPPORTER, YOUTUBER, STREAMER,
    PREMIUMPLUS, PREMIUM,
    SPIELER;

    public Map<UUID, Group> playergroup = new HashMap<>();
    public Map<Group, String> groupprefix = new HashMap<>();

    public Boolean isTeamGroup() {
        return false;
    }

    public List<Group> team = new ArrayList<>();

    public String getPrefix() {
        return null;
    }

}
