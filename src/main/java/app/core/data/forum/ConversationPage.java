package app.core.data.forum;

import java.util.List;

/**
 * One page of conversations.
 */
public class ConversationPage {
    public List<ForumConversation> conversations;
}
