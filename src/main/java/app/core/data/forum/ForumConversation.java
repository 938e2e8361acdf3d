package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. users is keyed by login name; each value is a HashMap with a
 * "username" byte[] (UTF-8 display name) and an "icon_url" string.
 */
public class ForumConversation {
    public String id;
    public String title;
    /** Login name of the author. */
    public String authorName;
    public Date date;
    public HashMap<String, Object> users;
}
