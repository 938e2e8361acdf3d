// Stand-in for the forum server (test/dev only): a small in-memory XML-RPC forum host for the app's tests,
// seeded from forum-data.txt at each start. Not the real server; only the calls the app makes.
package forumstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import forumstub.ForumData.Conv;
import forumstub.ForumData.Forum;
import forumstub.ForumData.Topic;
import forumstub.ForumData.User;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * XML-RPC at http://127.0.0.1:port/xmlrpc. The JDK's HttpServer carries HTTP (xmlrpc-server's WebServer
 * does not read request headers other than Content-Length, Connection, Authorization and Transfer-Encoding,
 * so it cannot see the Cookie header); xmlrpc-server's XmlRpcStreamServer parses calls and writes answers.
 * Session: a good login answers "Set-Cookie: session=token; Path=/", later calls send "Cookie: session=token".
 */
public class ForumServer {

    static final List<String> NO_SESSION = List.of("login", "get_config", "get_forum", "get_topic",
            "get_latest_topic", "search_topic", "get_user_topic", "get_user_reply_post");

    /** The request config of one HTTP call: the session user it came with, the token login gives it. */
    static class Call extends XmlRpcHttpRequestConfigImpl {
        User user;
        String newToken;
    }

    public final ForumData data;
    /**
     * Session tokens live only in this map and never expire; there is no logout call, and a
     * restart forgets every session.
     */
    final Map<String, User> sessions = new HashMap<>();
    final HttpServer http;
    final XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };

    /** Loads the seed fresh and listens on 127.0.0.1:port; connections are accepted when this returns. */
    public static ForumServer start(int port) throws Exception {
        try (InputStream in = ForumServer.class.getResourceAsStream("forum-data.txt")) {
            return new ForumServer(port, ForumData.load(in));
        }
    }

    ForumServer(int port, ForumData data) throws IOException {
        this.data = data;
        rpc.setHandlerMapping(name -> request -> call(name, request));
        // The JDK binds its server socket with SO_REUSEADDR on (non-Windows), so the port can be bound again at once.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/xmlrpc", this::handle);
        http.start();
    }

    /** Closes the listening socket and open connections; the port is free when this returns. */
    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("session=")) {
                    synchronized (this) {
                        call.user = sessions.get(part.trim().substring("session=".length()));
                    }
                }
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            rpc.execute(call, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return new ByteArrayInputStream(body);
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
        if (call.newToken != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + call.newToken + "; Path=/");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    synchronized Object call(String method, XmlRpcRequest r) throws XmlRpcException {
        Call call = (Call) r.getConfig();
        User me = call.user;
        if (me == null && !NO_SESSION.contains(method)) {
            return result(false, "sign in first");
        }
        switch (method) {
            case "login":
                return login(call, str(r, 0), str(r, 1));
            case "get_config":
                return new HashMap<String, Object>(data.config);
            case "get_user_info": {
                Map<String, Object> m = new HashMap<>();
                m.put("user_id", me.id);
                m.put("username", me.login);
                m.put("icon_url", me.avatar);
                return m;
            }
            case "get_forum":
                return forums(data.forums, me).toArray();
            case "get_topic": {
                String forumId = str(r, 0), mode = str(r, 3);
                return page(select(t -> t.forum.equals(forumId) && t.mode.equals(mode)), r, 1, me);
            }
            case "get_subscribed_topic":
                return page(select(t -> !t.deleted && me.topicSubs.contains(t.id)), r, 0, me);
            case "get_subscribed_forum": {
                List<Forum> subs = new ArrayList<>();
                for (Forum f : data.forums) {
                    if (me.forumSubs.contains(f.id)) {
                        subs.add(f);
                    }
                }
                Map<String, Object> m = result(true, "");
                m.put("forums", forums(subs, me).toArray());
                return m;
            }
            case "get_participated_topic": {
                User who = who(str(r, 0), str(r, 3), me);
                if (who == null) {
                    return result(false, "unknown user");
                }
                return page(select(t -> !t.deleted && (t.author.equals(who.login) || t.repliers.contains(who.login))),
                        r, 1, me);
            }
            case "get_unread_topic":
                return page(select(t -> !t.deleted && !me.read.contains(t.id)), r, 0, me);
            case "get_latest_topic":
                return page(select(t -> !t.deleted), r, 0, me);
            case "get_user_topic":
            case "get_user_reply_post": {
                User who = who(str(r, 0), str(r, 1), null);
                if (who == null) {
                    return result(false, "unknown user");
                }
                boolean started = method.equals("get_user_topic");
                List<Topic> list = select(t -> !t.deleted
                        && (started ? t.author.equals(who.login) : t.repliers.contains(who.login)));
                Map<String, Object> m = result(true, "");
                // These two calls read no paging arguments here and always return every matching
                // topic in one answer.
                m.put("topics", topics(list, 0, list.size() - 1, me));
                return m;
            }
            case "search_topic": {
                String q = str(r, 0).toLowerCase();
                return page(select(t -> !t.deleted
                        && (t.title.toLowerCase().contains(q) || t.content.toLowerCase().contains(q))), r, 1, me);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic t = data.topic(str(r, 0));
                if (t == null) {
                    return result(false, "unknown topic");
                }
                if (method.equals("subscribe_topic")) {
                    me.topicSubs.add(t.id);
                } else {
                    me.topicSubs.remove(t.id);
                }
                return result(true, "");
            }
            case "get_conversations":
                return conversations(me, num(r, 0), num(r, 1));
            case "new_topic":
                return newTopic(me, str(r, 0), str(r, 1), str(r, 2));
            case "new_conversation":
                return newConversation(me, r.getParameterCount() > 0 ? r.getParameter(0) : null, str(r, 1));
            default:
                // Only the calls the app makes are served; any other method name gets an XML-RPC
                // fault instead of a result.
                throw new XmlRpcException("no such method: " + method);
        }
    }

    Map<String, Object> login(Call call, String name, String password) {
        User u = data.user(name);
        Map<String, Object> m = result(false, u == null ? "unknown user" : "wrong password");
        m.put("user_id", "");
        m.put("username", "");
        if (u != null && u.password.equals(password)) {
            call.newToken = UUID.randomUUID().toString();
            sessions.put(call.newToken, u);
            m = result(true, "");
            m.put("user_id", u.id);
            m.put("username", u.login);
        }
        return m;
    }

    Map<String, Object> newTopic(User me, String forumId, String subject, String body) {
        if (data.forum(forumId) == null) {
            return result(false, "unknown forum");
        }
        if (subject.isBlank()) {
            return result(false, "subject is empty");
        }
        Topic t = new Topic();
        t.id = nextId(data.topics.stream().map(x -> x.id).toList());
        t.forum = forumId;
        t.mode = "";
        t.author = me.login;
        t.title = subject;
        t.content = body;
        t.postTime = new Date();
        t.lastReplyTime = t.postTime;
        data.topics.add(t);
        me.read.add(t.id);
        Map<String, Object> m = result(true, "");
        m.put("topic_id", t.id);
        return m;
    }

    Map<String, Object> newConversation(User me, Object recipients, String subject) {
        Set<String> users = new LinkedHashSet<>();
        users.add(me.login);
        for (Object o : recipients instanceof Object[] ? (Object[]) recipients : new Object[0]) {
            String login = text(o);
            if (data.user(login) == null) {
                return result(false, "unknown recipient: " + login);
            }
            users.add(login);
        }
        if (users.size() < 2) {
            return result(false, "no recipient");
        }
        if (subject.isBlank()) {
            return result(false, "subject is empty");
        }
        Conv c = new Conv();
        c.id = nextId(data.convs.stream().map(x -> x.id).toList());
        c.author = me.login;
        c.title = subject;
        c.time = new Date();
        c.users.addAll(users);
        data.convs.add(c);
        Map<String, Object> m = result(true, "");
        m.put("conv_id", c.id);
        return m;
    }

    Map<String, Object> conversations(User me, int start, int last) {
        List<Conv> mine = new ArrayList<>();
        for (Conv c : data.convs) {
            if (c.users.contains(me.login)) {
                mine.add(c);
            }
        }
        mine.sort(Comparator.comparing((Conv c) -> c.time).reversed());
        List<Object> list = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= last && i < mine.size(); i++) {
            Conv c = mine.get(i);
            Map<String, Object> participants = new HashMap<>();
            for (String login : c.users) {
                User u = data.user(login);
                Map<String, Object> p = new HashMap<>();
                p.put("username", u.name.getBytes(StandardCharsets.UTF_8));
                p.put("icon_url", u.avatar);
                participants.put(login, p);
            }
            Map<String, Object> m = new HashMap<>();
            m.put("conv_id", c.id);
            m.put("conv_title", c.title);
            m.put("conv_author", c.author);
            m.put("last_conv_time", c.time);
            m.put("participants", participants);
            list.add(m);
        }
        Map<String, Object> m = result(true, "");
        m.put("list", list.toArray());
        return m;
    }

    /** Topics matching p, newest last reply first. */
    List<Topic> select(Predicate<Topic> p) {
        List<Topic> list = new ArrayList<>(data.topics.stream().filter(p).toList());
        list.sort(Comparator.comparing((Topic t) -> t.lastReplyTime).reversed());
        return list;
    }

    /** result true and the topics from index start to last (inclusive), start and last being params at and at+1. */
    Map<String, Object> page(List<Topic> list, XmlRpcRequest r, int at, User me) {
        Map<String, Object> m = result(true, "");
        m.put("topics", topics(list, num(r, at), num(r, at + 1), me));
        return m;
    }

    Object[] topics(List<Topic> list, int start, int last, User me) {
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= last && i < list.size(); i++) {
            Topic t = list.get(i);
            User author = data.user(t.author);
            Map<String, Object> m = new HashMap<>();
            m.put("topic_id", t.id);
            m.put("forum_id", t.forum);
            m.put("topic_title", t.title);
            m.put("topic_author_name", t.author);
            m.put("reply_number", t.repliers.size());
            m.put("view_number", t.views);
            m.put("like_count", t.likes);
            m.put("new_post", me != null && !me.read.contains(t.id));
            m.put("is_closed", t.closed);
            m.put("is_deleted", t.deleted);
            m.put("is_subscribed", me != null && me.topicSubs.contains(t.id));
            m.put("post_time", t.postTime);
            m.put("last_reply_time", t.lastReplyTime);
            m.put("short_content", t.content.length() > 100 ? t.content.substring(0, 100) : t.content);
            m.put("icon_url", author == null ? "" : author.avatar);
            out.add(m);
        }
        return out.toArray();
    }

    List<Object> forums(List<Forum> list, User me) {
        List<Object> out = new ArrayList<>();
        for (Forum f : list) {
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", f.id);
            m.put("forum_name", f.name);
            m.put("description", f.description);
            m.put("parent_id", f.parent);
            m.put("sub_only", f.subOnly);
            m.put("new_post", me != null && data.topics.stream()
                    .anyMatch(t -> t.forum.equals(f.id) && !t.deleted && !me.read.contains(t.id)));
            m.put("is_protected", f.isProtected);
            out.add(m);
        }
        return out;
    }

    /** The user named by userId when non-empty, else by login name; the fallback when both are empty. */
    User who(String name, String userId, User fallback) {
        if (!userId.isEmpty()) {
            return data.userById(userId);
        }
        return name.isEmpty() ? fallback : data.user(name);
    }

    static Map<String, Object> result(boolean ok, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", ok);
        m.put("result_text", text);
        return m;
    }

    static String nextId(List<String> ids) {
        return String.valueOf(ids.stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
    }

    static String text(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o == null ? "" : o.toString();
    }

    static String str(XmlRpcRequest r, int i) {
        return text(i < r.getParameterCount() ? r.getParameter(i) : null);
    }

    static int num(XmlRpcRequest r, int i) {
        Object o = i < r.getParameterCount() ? r.getParameter(i) : null;
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(str(r, i).trim());
    }
}
