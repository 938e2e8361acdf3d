package app.core.data.forum;

/**
 * One forum of a module. parentId is "-1" for a top-level forum.
 */
public class ForumInfo {
    public String id;
    public String name;
    public String description;
    public String parentId;
    public boolean subOnly;
    public boolean hasNewPost;
    public boolean isProtected;
}
