package app.core.helper;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;

/**
 * What the user picked last, handed from a list to the screen that opens it.
 */
public class ForumState {
    public ForumItem currentItem;
    public ForumConversation currentConversation;
}
