/*
 * Sends XML-RPC calls to one module's endpoint through Apache XML-RPC and keeps a session between
 * them. A custom transport factory builds a transport per request that adds the stored cookie to
 * the headers and, once the response arrives, keeps the name=value part of any Set-Cookie header.
 * The cookie field is volatile and shared by every transport of this instance, so the session is
 * the same on any thread. The package-level static helpers read struct fields with the defaults
 * null, 0 and false and turn structs and arrays into TopicInfo, ForumInfo, ForumConversation and
 * result objects, which ForumManager uses.
 */
package app.core.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;

/**
 * The XML-RPC client of one forum module. It keeps the session cookie that the server sets and
 * sends it back on every later call. The static to* methods turn the server's structs into the
 * app's data classes.
 */
public class ForumService {
    /** A list answer: the server's result and result_text, and the list itself. */
    public static class ListResult<T> {
        /**
         * False when the result key is absent or holds anything other than Boolean.TRUE.
         */
        public boolean success;
        public String message;
        /**
         * May be null, as in getConversations when the server reports failure.
         */
        public T data;
    }

    /** The server's result and result_text. */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Set up once in the constructor with the module URL and the cookie transport.
     */
    private final XmlRpcClient client;
    /** name=value of the session cookie that the server set last, sent back on every call. */
    public volatile String cookie;

    public ForumService(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // The URL must carry a protocol; a malformed one becomes IllegalArgumentException,
            // which fails ModuleManager's constructor for that module.
            config.setServerURL(new URL(url));
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Bad module URL: " + url, ex);
        }
        client = new XmlRpcClient();
        client.setConfig(config);
        // Replaces the default factory so every request goes through CookieTransport.
        client.setTransportFactory(new CookieTransportFactory(client));
    }

    /**
     * Calls method with params; a null param is sent as "" (XML-RPC has no null). Returns the
     * answer as Apache XML-RPC gives it: HashMap for a struct, Object[] for an array.
     */
    public Object call(String method, Object... params) throws XmlRpcException {
        Object[] sent = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            // Only top-level nulls are replaced; a null inside an array param is sent as it is.
            sent[i] = params[i] == null ? "" : params[i];
        }
        // Throws XmlRpcException for a server fault or a transport error.
        return client.execute(method, sent);
    }

    /** <site>/viewtopic.php?f=<forumId>&t=<topicId>, or without f for an announcement. */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        if (isAnnouncement) {
            return getSiteUrl(module) + "/viewtopic.php?t=" + topicId;
        }
        return getSiteUrl(module) + "/viewtopic.php?f=" + forumId + "&t=" + topicId;
    }

    /** scheme://host[:port] of the module's URL, e.g. http://localhost:8321. */
    public static String getSiteUrl(ForumModule module) {
        URI uri = URI.create(module.url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    private class CookieTransportFactory extends XmlRpcSunHttpTransportFactory {
        CookieTransportFactory(XmlRpcClient client) {
            super(client);
        }

        @Override
        public XmlRpcTransport getTransport() {
            // A fresh transport per request; being an inner class it reads and writes the outer
            // cookie field.
            return new CookieTransport(getClient());
        }
    }

    private class CookieTransport extends XmlRpcSunHttpTransport {
        CookieTransport(XmlRpcClient client) {
            super(client);
        }

        @Override
        protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
            super.initHttpHeaders(request);
            // No Cookie header is sent until a response has set one.
            if (cookie != null) {
                setRequestHeader("Cookie", cookie);
            }
        }

        @Override
        protected InputStream getInputStream() throws XmlRpcException {
            InputStream in = super.getInputStream();
            // Only a single Set-Cookie value is read, so when the server sets several cookies only
            // one is kept.
            String setCookie = getURLConnection().getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Keeps only the part before the first ";", so "sid=abc; path=/; HttpOnly" gives
                // "sid=abc", replacing any earlier cookie.
                cookie = setCookie.split(";", 2)[0];
            }
            return in;
        }
    }

    // Struct conversion

    static String string(Map<String, Object> struct, String key) {
        Object value = struct.get(key);
        // Any non-null value is turned into its toString(), so an Integer 5 gives "5".
        return value == null ? null : value.toString();
    }

    static int integer(Map<String, Object> struct, String key) {
        Object value = struct.get(key);
        // A value that is not a Number fails with ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    static boolean bool(Map<String, Object> struct, String key) {
        // Only Boolean.TRUE counts; a missing key, an Integer 1 or the string "true" all give
        // false.
        return Boolean.TRUE.equals(struct.get(key));
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> struct(Object answer) {
        // Unchecked cast: a null answer passes through as null, and a non-map answer throws
        // ClassCastException.
        return (HashMap<String, Object>) answer;
    }

    static ActionResult toActionResult(Object answer) {
        HashMap<String, Object> struct = struct(answer);
        ActionResult result = new ActionResult();
        result.success = bool(struct, "result");
        result.message = string(struct, "result_text");
        return result;
    }

    static TopicInfo toTopic(Map<String, Object> struct) {
        TopicInfo topic = new TopicInfo();
        topic.topicId = string(struct, "topic_id");
        topic.forumId = string(struct, "forum_id");
        topic.title = string(struct, "topic_title");
        topic.authorName = string(struct, "topic_author_name");
        topic.replyCount = integer(struct, "reply_number");
        topic.viewCount = integer(struct, "view_number");
        topic.likeCount = integer(struct, "like_count");
        topic.hasNewPost = bool(struct, "new_post");
        topic.isClosed = bool(struct, "is_closed");
        topic.isDeleted = bool(struct, "is_deleted");
        topic.isSubscribed = bool(struct, "is_subscribed");
        // The server's dateTime values arrive from Apache XML-RPC as Date; a missing key leaves
        // null.
        topic.postDate = (Date) struct.get("post_time");
        topic.replyDate = (Date) struct.get("last_reply_time");
        topic.shortContent = string(struct, "short_content");
        topic.avatarUrl = string(struct, "icon_url");
        return topic;
    }

    static ForumInfo toForum(Map<String, Object> struct) {
        ForumInfo forum = new ForumInfo();
        forum.id = string(struct, "forum_id");
        forum.name = string(struct, "forum_name");
        forum.description = string(struct, "description");
        forum.parentId = string(struct, "parent_id");
        forum.subOnly = bool(struct, "sub_only");
        forum.hasNewPost = bool(struct, "new_post");
        forum.isProtected = bool(struct, "is_protected");
        return forum;
    }

    static ForumConversation toConversation(Map<String, Object> struct) {
        ForumConversation conversation = new ForumConversation();
        conversation.id = string(struct, "conv_id");
        conversation.title = string(struct, "conv_title");
        conversation.authorName = string(struct, "conv_author");
        conversation.date = (Date) struct.get("last_conv_time");
        // The participants struct keyed by login name, as ForumConversation.users describes it.
        conversation.users = struct(struct.get("participants"));
        return conversation;
    }

    /** An Object[] of structs, each converted; null gives an empty list. */
    static <T> List<T> toList(Object array, Function<Map<String, Object>, T> convert) {
        List<T> list = new ArrayList<T>();
        if (array != null) {
            // The array must be an Object[] whose elements are all structs, or the casts throw.
            for (Object struct : (Object[]) array) {
                list.add(convert.apply(struct(struct)));
            }
        }
        return list;
    }
}
