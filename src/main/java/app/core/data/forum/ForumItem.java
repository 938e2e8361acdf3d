package app.core.data.forum;

import java.util.Date;

/**
 * A row of the topic list: a forum (forumId, forumName, hasNewPost) or a topic.
 */
public class ForumItem {
    /**
     * The adapter uses the ordinals as view types, so the order must stay Forum, Topic.
     */
    public enum ItemType {
        Forum,
        Topic
    }

    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String avatarUrl;
    public Date postDate;
    public Date replyDate;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean hasNewPost;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean canReply;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean isApproved;
}
