/*
 * Lists Facebook login permissions, each pairing its permission string with a read flag; only
 * PUBLISH_ACTIONS is not a read permission.
 */
package com.synonex.runandgun;

public enum FacebookLoginPermission {
    USER_FRIENDS("user_friends", true),
    USER_PUBLIC("public_profile", true),
    USER_GAMES("user_games_activity", true),
    USER_LOCATION("user_location", true),
    PUBLISH_ACTIONS("publish_actions", false);

    private String permission;
    private boolean isRead;

    private FacebookLoginPermission(String permission, boolean isRead) {
        this.permission = permission;
        this.isRead = isRead;
    }

    public boolean isRead() {
        return isRead;
    }

    /**
     * Returns the permission string, not the constant name, so a value can be used directly as
     * text.
     */
    @Override
    public String toString() {
        return permission;
    }

}
