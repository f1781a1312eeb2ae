// Stand-in for the city's API server, the live GPS feed and the feedback server, which cannot be had:
// the feedback side. It issues a captcha per cookie session, checks a posted form and keeps what it
// accepted.
package stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A captcha request opens a session (cookie {@link #COOKIE}) unless the request already carries a
 * known one, and gives that session a fresh captcha code. The app hands the code back untouched in
 * the form's {@code captcha} field. A post is accepted when its session is known, the code matches
 * the session's, and name, a well-formed email and text are given; the code is then used up.
 */
public class FeedbackDesk {
    public static final String COOKIE = "fbsid";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchaBySession = new HashMap<>();
    private final List<Map<String, String>> accepted = new ArrayList<>();

    /** Reply of a captcha request: the session (new or kept) and its code. */
    public static class Captcha {
        public final String session;
        public final boolean newSession;
        public final String code;

        Captcha(String session, boolean newSession, String code) {
            this.session = session;
            this.newSession = newSession;
            this.code = code;
        }
    }

    /** Reply of a post: whether it was accepted, and the messages to show. */
    public static class Result {
        public final boolean done;
        public final List<String> messages;

        Result(boolean done, List<String> messages) {
            this.done = done;
            this.messages = messages;
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public synchronized Captcha issue(String session) {
        boolean known = session != null && captchaBySession.containsKey(session);
        String id = known ? session : token(12);
        String code = token(4);
        captchaBySession.put(id, code);
        return new Captcha(id, !known, code);
    }

    public synchronized Result post(String session, Map<String, String> form) {
        List<String> messages = new ArrayList<>();
        String expected = session == null ? null : captchaBySession.get(session);
        if (expected == null) {
            messages.add("Session expired, please reopen the form");
        } else if (!expected.equals(form.get("captcha"))) {
            messages.add("Wrong captcha");
        }
        if (blank(form.get("name"))) {
            messages.add("Name is required");
        }
        if (blank(form.get("email"))) {
            messages.add("Email is required");
        } else if (!EMAIL.matcher(form.get("email").trim()).matches()) {
            messages.add("Email is not valid");
        }
        if (blank(form.get("text"))) {
            messages.add("Message text is required");
        }
        if (!messages.isEmpty()) {
            return new Result(false, messages);
        }
        captchaBySession.remove(session);
        accepted.add(Collections.unmodifiableMap(new LinkedHashMap<>(form)));
        messages.add("Thank you, your message has been received");
        return new Result(true, messages);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The forms accepted so far, oldest first, each with all its fields. */
    public synchronized List<Map<String, String>> accepted() {
        return new ArrayList<>(accepted);
    }
}
