package app.core.data.forum;

import java.util.HashMap;
import java.util.List;

import app.core.service.ForumService;

/**
 * One configured forum site with its client and what has been loaded from it.
 */
public class ForumModule {
    public long id;
    public String url;
    /** get_config answer, null until loaded. */
    public HashMap<String, Object> config;
    /** get_user_info answer, null until loaded. */
    public HashMap<String, Object> profile;
    /** get_forum answer, null until loaded. */
    public List<ForumInfo> forums;
    /** get_subscribed_forum answer, null until loaded or after clearCache. */
    public List<ForumInfo> subscribedForums;
    public boolean signedIn;
    public ForumService service;

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isUnreadSupported() {
        return config != null && Boolean.TRUE.equals(config.get("can_unread"));
    }

    public boolean isGuestSearchAllowed() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }
}
