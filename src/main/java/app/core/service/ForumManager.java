/*
 * Wraps the forum server's XML-RPC methods per module: each call finds the module by id through
 * ModuleManager, calls its ForumService and converts the answer with ForumService's static
 * helpers. Loaded data is cached on the ForumModule: forums stays once loaded, and
 * subscribedForums is filled on first use and dropped by clearCache or a successful login. The
 * paged topic methods throw with the server's result_text when result is false, while the
 * user-topic and conversation methods report that flag in a ListResult. ModuleManager.getModule
 * gives null for an unknown id, so the next field access throws NullPointerException.
 */
package app.core.service;

import java.util.HashMap;
import java.util.List;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.service.ForumService.ActionResult;
import app.core.service.ForumService.ListResult;

/**
 * The forum calls the app makes, on the modules of the ModuleManager. Pages are counted from 0:
 * page p of size n asks the server for start p*n and last p*n+n-1.
 */
public class ForumManager {
    /**
     * Gives the modules by id and the active module, which isLoggedIn and login use.
     */
    private final ModuleManager moduleManager;

    public ForumManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    public ForumModule getModule(long moduleId) {
        return moduleManager.getModule(moduleId);
    }

    /** module.config = the get_config struct. */
    public void loadConfig(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Replaces config as a whole; until this runs, isUnreadSupported and isGuestSearchAllowed
        // are both false.
        module.config = ForumService.struct(module.service.call("get_config"));
    }

    /** Whether the active module is signed in. */
    public boolean isLoggedIn() {
        ForumModule module = moduleManager.getActiveModule();
        // With no module configured the active module is null, which counts as signed out.
        return module != null && module.isSignedIn();
    }

    /**
     * Signs in to the active module. An empty or null login name (a guest) makes no call and
     * gives a failed result. A good login drops the profile and subscribed forums of whoever was
     * signed in before.
     */
    public ActionResult login(String loginName, String password) throws Exception {
        ForumModule module = moduleManager.getActiveModule();
        // The guest check comes before the module is used, so a guest gets its failed result even
        // when no module is active.
        if (loginName == null || loginName.length() == 0) {
            ActionResult result = new ActionResult();
            result.success = false;
            return result;
        }
        ActionResult result = ForumService.toActionResult(module.service.call("login", loginName, password));
        // A failed login leaves signedIn as it was; it is not reset to false.
        if (result.success) {
            module.signedIn = true;
            // The profile and subscribed forums belong to the previous user and are refetched on
            // next use; config and forums are kept.
            module.profile = null;
            module.subscribedForums = null;
        }
        return result;
    }

    /** module.profile = the get_user_info struct; does nothing when not signed in. */
    public void loadProfile(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // When signed out, profile keeps whatever it held before.
        if (!module.isSignedIn()) {
            return;
        }
        module.profile = ForumService.struct(module.service.call("get_user_info"));
    }

    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int size, String mode) throws Exception {
        // For example page 2 of size 20 asks for start 40 and last 59; a null mode is sent as ""
        // by ForumService.call.
        return pagedTopics(moduleId, "get_topic", forumId, first(page, size), last(page, size), mode);
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int size) throws Exception {
        return pagedTopics(moduleId, "get_subscribed_topic", first(page, size), last(page, size));
    }

    /**
     * Fetches get_subscribed_forum into module.subscribedForums, and the forum tree that a tap on
     * one of these rows opens by (ForumTopicFragment.openForum), here off the main thread.
     */
    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Loads the forum tree first, only when not yet cached; a failure there throws before
        // get_subscribed_forum is called.
        getForums(moduleId);
        // checked throws when result is false, and subscribedForums then keeps its old value.
        HashMap<String, Object> answer = checked(module.service.call("get_subscribed_forum"));
        // A missing "forums" key gives an empty list, not null, so getSubscribedForums will not
        // fetch again.
        module.subscribedForums = ForumService.toList(answer.get("forums"), ForumService::toForum);
    }

    /** The cached subscribed forums, fetched when there are none yet. */
    public List<ForumInfo> getSubscribedForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        // Null means not loaded; an empty list counts as loaded and is returned from the cache.
        if (module.subscribedForums == null) {
            refreshSubscribedForums(moduleId);
        }
        return module.subscribedForums;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int size, String userName, String userId) throws Exception {
        // The server takes the user name first, then start and last, then the user id.
        return pagedTopics(moduleId, "get_participated_topic", userName, first(page, size), last(page, size), userId);
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int size) throws Exception {
        return pagedTopics(moduleId, "get_unread_topic", first(page, size), last(page, size));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int size) throws Exception {
        return pagedTopics(moduleId, "get_latest_topic", first(page, size), last(page, size));
    }

    public ListResult<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // Not paged; a false result comes back in the ListResult instead of being thrown.
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ListResult<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int size, String query) throws Exception {
        return pagedTopics(moduleId, "search_topic", query, first(page, size), last(page, size));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumService.toActionResult(getModule(moduleId).service.call("subscribe_topic", topicId));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return ForumService.toActionResult(getModule(moduleId).service.call("unsubscribe_topic", topicId));
    }

    /** The forum with this id from module.forums, or null. */
    public ForumInfo getForum(long moduleId, String forumId) throws Exception {
        // Loads the forums if needed, then searches the flat list in order; with duplicate ids the
        // first match wins.
        for (ForumInfo forum : getForums(moduleId)) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /** All forums of the module (flat), loaded with get_forum the first time. */
    public List<ForumInfo> getForums(long moduleId) throws Exception {
        ForumModule module = getModule(moduleId);
        if (module.forums == null) {
            // The get_forum answer is read directly as the array of forum structs, with no result
            // check.
            module.forums = ForumService.toList(module.service.call("get_forum"), ForumService::toForum);
        }
        return module.forums;
    }

    /** Drops the cached subscribed forums. */
    public void clearCache(long moduleId) {
        // Only the subscribed forums are dropped; config, profile and forums stay cached.
        getModule(moduleId).subscribedForums = null;
    }

    public ListResult<ConversationPage> getConversations(long moduleId, int page, int size) throws Exception {
        // Not checked: a false result gives success false and data left null.
        HashMap<String, Object> answer = ForumService.struct(getModule(moduleId).service.call("get_conversations", first(page, size), last(page, size)));
        ListResult<ConversationPage> result = new ListResult<ConversationPage>();
        result.success = ForumService.bool(answer, "result");
        result.message = ForumService.string(answer, "result_text");
        if (result.success) {
            result.data = new ConversationPage();
            // The conversations come under the key "list", not "topics".
            result.data.conversations = ForumService.toList(answer.get("list"), ForumService::toConversation);
        }
        return result;
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return ForumService.toActionResult(getModule(moduleId).service.call("new_topic", forumId, subject, body));
    }

    public ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        // Copies into an Object[] so the names go as one XML-RPC array; null entries become ""
        // here because call only replaces nulls among its top-level params.
        Object[] names = new Object[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            names[i] = recipients[i] == null ? "" : recipients[i];
        }
        return ForumService.toActionResult(getModule(moduleId).service.call("new_conversation", names, subject, body));
    }

    private static int first(int page, int size) {
        // The first index of the page; page 0 of size 20 starts at 0.
        return page * size;
    }

    private static int last(int page, int size) {
        // Inclusive last index: page 0 of size 20 ends at 19, page 1 at 39.
        return page * size + size - 1;
    }

    /** The answer as a struct; throws with result_text when result is false. */
    private static HashMap<String, Object> checked(Object answer) throws Exception {
        // An answer that is not a struct fails here with ClassCastException.
        HashMap<String, Object> struct = ForumService.struct(answer);
        if (!ForumService.bool(struct, "result")) {
            // The exception message is null when the server sends no result_text.
            throw new Exception(ForumService.string(struct, "result_text"));
        }
        return struct;
    }

    private List<TopicInfo> pagedTopics(long moduleId, String method, Object... params) throws Exception {
        HashMap<String, Object> answer = checked(getModule(moduleId).service.call(method, params));
        // A missing "topics" key gives an empty list.
        return ForumService.toList(answer.get("topics"), ForumService::toTopic);
    }

    private ListResult<List<TopicInfo>> userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        // Unlike pagedTopics, the topic list is filled even when result is false.
        HashMap<String, Object> answer = ForumService.struct(getModule(moduleId).service.call(method, userName, userId));
        ListResult<List<TopicInfo>> result = new ListResult<List<TopicInfo>>();
        result.success = ForumService.bool(answer, "result");
        result.message = ForumService.string(answer, "result_text");
        result.data = ForumService.toList(answer.get("topics"), ForumService::toTopic);
        return result;
    }
}
