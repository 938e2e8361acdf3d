package app.core.constants;

public final class ForumDisplayModes {
    /**
     * What a topic list shows.
     */
    public enum DisplayMode {
        Browse,
        Subscribed,
        Participated,
        Unread,
        Timeline,
        StartedBy,
        RepliedBy,
        Search
    }

    /**
     * Screen names reported to Analytics.
     */
    public enum ScreenName {
        FeedArticleView
    }

    private ForumDisplayModes() {
    }
}
