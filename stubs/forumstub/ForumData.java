// Stand-in for the forum server (test/dev only): the in-memory data of forumstub.ForumServer,
// read from forum-data.txt (one record a line, fields split by '|').
package forumstub;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The whole forum lives in these in-memory lists and is read fresh from the seed on each server
 * start, so nothing is stored: topics and conversations created through the calls are gone after
 * stop, unlike on a forum server, where posts outlive a restart.
 */
public class ForumData {

    public static class User {
        public String id, login, password, name, avatar;
        public Set<String> read = new HashSet<>();
        public Set<String> topicSubs = new LinkedHashSet<>();
        public Set<String> forumSubs = new LinkedHashSet<>();
    }

    public static class Forum {
        public String id, parent, name, description;
        public boolean subOnly, isProtected;
    }

    public static class Topic {
        public String id, forum, mode, author, title, content;
        public Date postTime, lastReplyTime;
        public int views, likes;
        public boolean closed, deleted;
        public List<String> repliers = new ArrayList<>(); // login of each reply's author
    }

    public static class Conv {
        public String id, author, title;
        public Date time;
        public List<String> users = new ArrayList<>(); // logins
    }

    public Map<String, Boolean> config = new LinkedHashMap<>();
    public List<User> users = new ArrayList<>();
    public List<Forum> forums = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public List<Conv> convs = new ArrayList<>();

    public static ForumData load(InputStream in) throws Exception {
        ForumData d = new ForumData();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config":
                    d.config.put(f[1], Boolean.parseBoolean(f[2]));
                    break;
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.login = f[2];
                    u.password = f[3];
                    u.name = f[4];
                    u.avatar = f[5];
                    d.users.add(u);
                    break;
                }
                case "forum": {
                    Forum fo = new Forum();
                    fo.id = f[1];
                    fo.parent = f[2];
                    fo.subOnly = Boolean.parseBoolean(f[3]);
                    fo.isProtected = Boolean.parseBoolean(f[4]);
                    fo.name = f[5];
                    fo.description = f[6];
                    d.forums.add(fo);
                    break;
                }
                case "topic": {
                    Topic t = new Topic();
                    t.id = f[1];
                    t.forum = f[2];
                    t.mode = f[3];
                    t.author = f[4];
                    t.postTime = date(f[5]);
                    t.lastReplyTime = t.postTime;
                    t.views = Integer.parseInt(f[6]);
                    t.likes = Integer.parseInt(f[7]);
                    t.closed = f[8].contains("closed");
                    t.deleted = f[8].contains("deleted");
                    t.title = f[9];
                    t.content = f[10];
                    d.topics.add(t);
                    break;
                }
                case "reply": {
                    Topic t = d.topic(f[1]);
                    Date when = date(f[3]);
                    t.repliers.add(f[2]);
                    if (when.after(t.lastReplyTime)) {
                        t.lastReplyTime = when;
                    }
                    break;
                }
                case "read":
                    d.user(f[1]).read.addAll(list(f[2]));
                    break;
                case "subtopic":
                    d.user(f[1]).topicSubs.addAll(list(f[2]));
                    break;
                case "subforum":
                    d.user(f[1]).forumSubs.addAll(list(f[2]));
                    break;
                case "conv": {
                    Conv c = new Conv();
                    c.id = f[1];
                    c.author = f[2];
                    c.time = date(f[3]);
                    c.users.addAll(list(f[4]));
                    c.title = f[5];
                    d.convs.add(c);
                    break;
                }
                default:
                    throw new IllegalArgumentException("bad seed line: " + line);
            }
        }
        return d;
    }

    public User user(String login) {
        for (User u : users) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    public User userById(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    public Forum forum(String id) {
        for (Forum f : forums) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    public Topic topic(String id) {
        for (Topic t : topics) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    static Date date(String s) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(s);
    }

    static List<String> list(String s) {
        return s.isEmpty() ? new ArrayList<>() : Arrays.asList(s.split(","));
    }
}
