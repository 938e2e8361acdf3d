/*
 * Plain holder for one topic row as the server sends it. ForumService.toTopic fills the ids,
 * title, author login name, the three counts, the new_post, is_closed, is_deleted and
 * is_subscribed flags, both dates, short content and icon URL; every other field stays null, 0 or
 * false.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One topic as the server lists it. Fields the server does not send keep their defaults.
 */
public class TopicInfo {
    public String topicId;
    public String forumId;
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
