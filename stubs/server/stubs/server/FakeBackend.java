/*
 * Replacement backend for the app's servers (api.fitclub.example:82, service.fitapp.example:82,
 * service.fitness-app.example:82, service.example:82), used by tests and the start command.
 * Stand-in for those servers, the SMS gateway and the payment provider: a plain JDK HTTP server on
 * 127.0.0.1. The app reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort), so it
 * answers under all four names and routes by path. Everything is kept in memory: accounts and tickets,
 * trainers and members, clubs, plans and executions, body-test records, alarms, uploads, charges.
 * Catalogue, body-test definition, clubs and price come from seed.json. Wire format as in the shared
 * notes' api-contract.md: {"code":200,"result":...}, errors {"code":N,"result":{"msgs":"..."}}.
 * SMS codes are printed and readable by lastSmsCode; charges stay unpaid unless a test calls markPaid.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FakeBackend {
    /** Base of every URL the server hands out; such URLs go through the same proxy as the API calls. */
    public static final String BASE = "http://api.fitclub.example:82";

    /** An answer {"code":code,"result":{"msgs":msg}}. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static class User {
        String id, mobile, pass, name, email = "", avatar = "", ticket = "", trainer = "", club = "";
        int sex = 1;
        boolean vip;
        long lastTrain;
        JSONObject alarm;
    }

    /** The endpoints (under /op/) that need a ticket; login, phoneActivate, regist, forgetPwd, bindNewPhoneNum don't. */
    private static final List<String> TICKETED = Arrays.asList("getMyInfo", "modifyMyInfo", "getMemberLst",
            "addTrainer", "delTrainer", "changePwd", "saveAlarm", "getAlarm", "searchClubInfo", "joinClub", "quitClub",
            "getTestInfo", "postTestResult", "postTestComment", "v2/getTestHistory", "getTestDetail", "getPlanHistory",
            "getExcuteHistory", "getVIPPrice", "applyPayment", "paymentResult", "useFreeVIPCode", "getPlanList",
            "getActionData", "getGroupActionData", "newPlan", "createAutoPlans", "deletePlan", "getPlanDetail",
            "v2/postExcuteResult");

    private final HttpServer http;
    private final SecureRandom rnd = new SecureRandom();
    private int seq, vipPrice, autoPlans;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Set<String> smsUsed = new HashSet<>(), captchas = new HashSet<>(), vipCodes = new HashSet<>(),
            media = new HashSet<>(), paid = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    // seed: clubs, training categories (gid), groups, actions, and which group/category each belongs to
    private final Map<String, JSONObject> clubs = new LinkedHashMap<>(), cates = new LinkedHashMap<>(),
            groups = new LinkedHashMap<>(), actions = new LinkedHashMap<>();
    private final Map<String, String> groupOf = new HashMap<>(), cateOf = new HashMap<>();
    private JSONArray testDef;
    // state: plans, body-test records, executions, charges; each keeps its owner in "uid"
    private final Map<String, JSONObject> plans = new LinkedHashMap<>(), tests = new LinkedHashMap<>(),
            execs = new LinkedHashMap<>(), charges = new LinkedHashMap<>();

    /** Starts on 127.0.0.1:port (0 = any free port) with stubs/server/seed.json (relative to the working dir). */
    public FakeBackend(int port) throws IOException {
        Path seedFile = Paths.get("stubs/server/seed.json");
        System.setProperty("java.awt.headless", "true");
        try {
            loadSeed(new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad seed file " + seedFile, e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    // ---- helpers for tests ----

    /** The last SMS verify code sent to this phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return sms.get(phone);
    }

    /** Marks the user's charges paid; returns the id of the latest one, or null if there is none. */
    public synchronized String markPaid(String uid) {
        String last = null;
        for (JSONObject c : charges.values()) {
            if (c.optString("uid").equals(uid)) {
                last = c.optString("id");
                paid.add(last);
            }
        }
        return last;
    }

    /** Makes a free VIP code valid (once). */
    public synchronized void addVipCode(String code) {
        vipCodes.add(code);
    }

    /** Creates an account directly; returns its id. */
    public synchronized String addUser(String phone, String pass, String name) {
        if (byMobile(phone) != null) {
            throw new IllegalArgumentException("phone already registered: " + phone);
        }
        return newUser(phone, pass, name).id;
    }

    // ---- seed ----

    private void loadSeed(JSONObject s) throws JSONException {
        vipPrice = s.getInt("vipPrice");
        autoPlans = s.getInt("autoPlans");
        JSONArray a = s.getJSONArray("clubs");
        for (int i = 0; i < a.length(); i++) {
            clubs.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        }
        a = s.getJSONArray("catalogue");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            cates.put(c.getString("gid"), c);
            JSONArray gs = c.getJSONArray("groups");
            for (int j = 0; j < gs.length(); j++) {
                JSONObject g = gs.getJSONObject(j);
                groups.put(g.getString("id"), g);
                cateOf.put(g.getString("id"), c.getString("gid"));
                JSONArray as = g.getJSONArray("actions");
                for (int k = 0; k < as.length(); k++) {
                    JSONObject x = media(as.getJSONObject(k));
                    actions.put(x.getString("id"), x);
                    groupOf.put(x.getString("id"), g.getString("id"));
                }
            }
        }
        testDef = s.getJSONArray("bodyTest");
        for (int i = 0; i < testDef.length(); i++) {
            for (String k : new String[] {"cntAct1", "cntAct2", "cntActEx"}) {
                if (testDef.getJSONObject(i).has(k)) {
                    media(testDef.getJSONObject(i).getJSONObject(k));
                }
            }
        }
    }

    /** Replaces "media":M by the image, video and thumbnail URLs this server serves. */
    private JSONObject media(JSONObject x) throws JSONException {
        String m = (String) x.remove("media");
        x.put("imgs", new JSONArray().put(BASE + "/media/" + m + "_1.png").put(BASE + "/media/" + m + "_2.png"));
        x.put("video", BASE + "/media/" + m + ".mp4");
        x.put("video_thumb", BASE + "/media/" + m + "_t.png");
        Collections.addAll(media, m + "_1.png", m + "_2.png", m + ".mp4", m + "_t.png");
        return x;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                serveGet(ex, path);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Object res;
            if (path.equals("/img/avatar") || path.equals("/img/photo")) {
                res = upload(ex, body);
            } else if (path.startsWith("/op/")) {
                res = op(path.substring(4), form(body), ex);
            } else {
                throw new Fail(404, "no such API: " + path);
            }
            sendJson(ex, o("code", 200, "result", res));
        } catch (Fail f) {
            if ("GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, o("code", f.code, "result", o("msgs", f.getMessage())));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, o("code", 500, "result", o("msgs", e.toString())));
        }
    }

    private Object op(String op, Map<String, String> f, HttpExchange ex) throws Exception {
        switch (op) {
            case "login": {
                User u = byMobile(p(f, "mobile"));
                failIf(u == null || !u.pass.equals(p(f, "pass")), 401, "wrong phone number or password");
                u.ticket = hex(16);
                return account(u);
            }
            case "phoneActivate": {
                String m = need(f, "mobile"), code = String.format("%06d", rnd.nextInt(1000000));
                sms.put(m, code);
                smsUsed.remove(m);
                System.out.println("[FakeBackend] SMS to " + m + ": verify code " + code);
                return o();
            }
            case "regist": {
                String m = need(f, "mobile");
                failIf(byMobile(m) != null, 409, "phone number already registered");
                String pass = need(f, "pass"), name = need(f, "name");
                useSms(m, p(f, "vcode"));
                User u = newUser(m, pass, name);
                u.sex = num(f, "sex");
                u.email = p(f, "email");
                u.avatar = p(f, "avatar");
                return o("id", u.id);
            }
            case "forgetPwd": {
                User u = byMobile(need(f, "mobile"));
                failIf(u == null, 404, "phone number not registered");
                String pass = need(f, "newPass");
                useSms(u.mobile, p(f, "vcode"));
                u.pass = pass;
                return o();
            }
            case "bindNewPhoneNum": {
                // the client sends no ticket here: the L_TICKET cookie set by earlier answers on this host tells the user
                User u = byTicket(cookie(ex, "L_TICKET"));
                failIf(u == null, 403, "not logged in");
                failIf(!u.pass.equals(p(f, "oldPass")), 401, "wrong password");
                String m = need(f, "newMobile");
                failIf(byMobile(m) != null, 409, "phone number already registered");
                useSms(m, p(f, "vcode"));
                u.mobile = m;
                return o();
            }
            default:
                break;
        }

        failIf(!TICKETED.contains(op), 404, "no such API: /op/" + op);
        User me = byTicket(ex.getRequestHeaders().getFirst("X-L-TICKET"));
        failIf(me == null, 403, "ticket missing or expired, please log in again");
        ex.getResponseHeaders().add("Set-Cookie", "L_TICKET=" + me.ticket + "; Path=/");
        switch (op) {
            case "getMyInfo":
                return account(me);
            case "modifyMyInfo":
                me.sex = num(f, "sex");
                me.name = p(f, "name").isEmpty() ? me.name : p(f, "name");
                me.email = p(f, "email").isEmpty() ? me.email : p(f, "email");
                me.avatar = p(f, "avatar").isEmpty() ? me.avatar : p(f, "avatar");
                return o();
            case "getMemberLst": {
                JSONArray a = new JSONArray();
                for (User u : users.values()) {
                    if (u.trainer.equals(me.id)) {
                        a.put(member(u));
                    }
                }
                return a;
            }
            case "addTrainer": {
                User t = byMobile(need(f, "mobileTrainer"));
                failIf(t == null, 404, "no user with this phone number");
                failIf(t == me, 400, "you can't be your own trainer");
                me.trainer = t.id;
                return o("id", t.id, "name", t.name, "mobile", t.mobile, "avatar", t.avatar);
            }
            case "delTrainer":
                me.trainer = "";
                return o();
            case "changePwd":
                failIf(!me.pass.equals(p(f, "oldPass")), 401, "wrong password");
                me.pass = need(f, "newPass");
                return o();
            case "saveAlarm":
                failIf(!p(f, "time").matches("\\d{1,2}:\\d{2}") || !p(f, "weeks").matches("[01](,[01]){6}"), 400, "bad alarm time or weeks");
                me.alarm = o("time", p(f, "time"), "weeks", p(f, "weeks"), "minsbefore", num(f, "minsbefore"));
                return me.alarm;
            case "getAlarm": {
                User u = reach(me, p(f, "uid"));
                return u.alarm != null ? u.alarm : o("time", "08:00", "weeks", "0,0,0,0,0,0,0", "minsbefore", 0);
            }
            case "searchClubInfo": {
                JSONArray a = new JSONArray();
                for (JSONObject c : clubs.values()) {
                    String text = c.optString("brand") + " " + c.optString("name") + " " + c.optString("address");
                    if (text.toLowerCase().contains(p(f, "keyword").trim().toLowerCase())) {
                        a.put(c);
                    }
                }
                return a;
            }
            case "joinClub": {
                JSONObject c = clubs.get(p(f, "clubId"));
                failIf(c == null, 404, "no such club");
                me.club = c.getString("id");
                return c;
            }
            case "quitClub":
                me.club = "";
                return o();
            case "getTestInfo":
                return testDef;
            case "postTestResult":
                return postTest(reach(me, p(f, "uid")), new JSONArray(need(f, "results")));
            case "postTestComment": {
                JSONObject d = new JSONObject(need(f, "data")), t = tests.get(d.optString("id"));
                failIf(t == null, 404, "no such body test");
                User u = reach(me, t.getString("uid"));
                t.put("commentSelf", d.optString("commentSelf"));
                t.put("commentTrainer", d.optString("commentTrainer"));
                boolean existed = false;
                for (JSONObject pl : plans.values()) {
                    existed |= pl.getString("uid").equals(u.id) && pl.getBoolean("auto") && !pl.getBoolean("done");
                }
                if (!existed) {
                    makeAutoPlans(u, t);
                }
                return o("sharelnk", BASE + "/share/test/" + t.getString("id"), "autoPlansExisted", existed);
            }
            case "v2/getTestHistory": {
                User u = reach(me, p(f, "uid"));
                long[] r = range(f);
                JSONArray a = new JSONArray();
                for (JSONObject t : tests.values()) {
                    if (t.getString("uid").equals(u.id) && in(r, t.getLong("when"))) {
                        a.put(o("id", t.getString("id"), "result", t.getInt("result"), "when", t.getLong("when")));
                    }
                }
                return o("list", a);
            }
            case "getTestDetail": {
                User u = reach(me, p(f, "uid"));
                JSONObject t = tests.get(p(f, "id"));
                failIf(t == null || !t.getString("uid").equals(u.id), 404, "no such body test");
                return testDetail(t);
            }
            case "getPlanHistory": {
                User u = reach(me, p(f, "uid"));
                long[] r = range(f);
                JSONArray a = new JSONArray();
                for (JSONObject pl : plans.values()) {
                    if (pl.getString("uid").equals(u.id) && in(r, pl.getLong("todoDate"))) {
                        a.put(history(pl, "todoDate"));
                    }
                }
                return o("list", a);
            }
            case "getExcuteHistory": {
                User u = reach(me, p(f, "uid"));
                long[] r = range(f);
                JSONArray a = new JSONArray();
                for (JSONObject e : execs.values()) {
                    if (e.getString("uid").equals(u.id) && in(r, e.getLong("doDate"))) {
                        JSONObject h = history(e, "doDate");
                        h.put("commentSys", e.getString("commentSys"));
                        h.put("commentSelf", e.getString("commentSelf"));
                        h.put("imgs", e.getJSONArray("imgs"));
                        a.put(h);
                    }
                }
                return o("list", a);
            }
            case "getVIPPrice":
                reach(me, p(f, "uid"));
                return o("amount", vipPrice);
            case "applyPayment": {
                User u = reach(me, p(f, "uid"));
                failIf(!p(f, "channel").equals("alipay") && !p(f, "channel").equals("wx"), 400, "unknown payment channel");
                // The charge's own "paid" field is stored false and never changes. markPaid
                // records payment only in the paid set, which paymentResult reads. A real payment
                // provider's charge turns paid once the user pays.
                JSONObject c = o("id", "ch_" + hex(12), "object", "charge", "channel", p(f, "channel"),
                        "amount", vipPrice, "currency", "cny", "paid", false, "created", now(), "uid", u.id);
                charges.put(c.getString("id"), c);
                return c;
            }
            case "paymentResult": {
                User u = reach(me, p(f, "uid"));
                JSONObject c = charges.get(p(f, "chargeId"));
                failIf(c == null || !c.getString("uid").equals(u.id), 404, "no such charge");
                failIf(!paid.contains(c.getString("id")), 402, "unpaid");
                u.vip = true;
                return account(me);
            }
            case "useFreeVIPCode": {
                User u = reach(me, p(f, "uid"));
                failIf(!captchas.remove(p(f, "phrase").toLowerCase()), 400, "wrong verify code");
                failIf(!vipCodes.remove(p(f, "code")), 402, "unpaid: invalid VIP code");
                u.vip = true;
                return account(me);
            }
            case "getPlanList":
                return planList(reach(me, p(f, "uid")).id);
            case "getActionData": {
                reach(me, p(f, "uid"));
                JSONArray a = new JSONArray();
                for (JSONObject c : cates.values()) {
                    a.put(o("id", c.getString("gid"), "name", c.getString("gname"), "gcolor", c.getInt("gcolor"),
                            "items", c.getJSONArray("groups")));
                }
                return a;
            }
            case "getGroupActionData":
                return o("items", cate(p(f, "gid")).getJSONArray("groups"));
            case "newPlan": {
                User u = reach(me, p(f, "uid"));
                JSONObject d = new JSONObject(need(f, "data"));
                String gid = cate(d.optString("gid")).getString("gid");
                JSONArray in = new JSONArray(), items = d.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONArray as = items.getJSONObject(i).optJSONArray("actions");
                    for (int j = 0; as != null && j < as.length(); j++) {
                        in.put(as.get(j));
                    }
                }
                JSONArray acts = acts(in, gid);
                failIf(acts.length() == 0, 400, "choose at least one action");
                addPlan(u, me.id, gid, d.optLong("todoDate", now()), d.optString("remark"), acts, "", 0);
                return planList(u.id);
            }
            case "createAutoPlans": {
                User u = reach(me, p(f, "uid"));
                JSONObject last = null;
                for (JSONObject t : tests.values()) {
                    last = t.getString("uid").equals(u.id) ? t : last;
                }
                failIf(last == null, 404, "no body test yet");
                makeAutoPlans(u, last);
                return planList(u.id);
            }
            case "deletePlan": {
                JSONObject pl = plan(me, p(f, "planId"));
                failIf(pl.getBoolean("auto"), 400, "auto plans can't be deleted");
                plans.remove(pl.getString("id"));
                return planList(pl.getString("uid"));
            }
            case "getPlanDetail": {
                JSONObject pl = plan(me, p(f, "planId"));
                return o("id", pl.getString("id"), "gid", pl.getString("gid"), "remark", pl.getString("remark"),
                        "items", items(pl.getJSONArray("actions")));
            }
            case "v2/postExcuteResult": {
                User u = reach(me, p(f, "uid"));
                JSONObject d = new JSONObject(need(f, "data"));
                JSONObject pl = plan(me, d.optString("id"));
                failIf(!pl.getString("uid").equals(u.id), 404, "no such plan");
                JSONArray imgs = d.optJSONArray("imgs");
                JSONObject e = o("id", id("e"), "uid", u.id, "by", pl.getString("by"), "gid", pl.getString("gid"),
                        "doDate", now(), "actions", acts(d.has("actions") ? d.getJSONArray("actions") : new JSONArray(),
                                pl.getString("gid")), "commentSys", d.optString("commentSys"),
                        "commentSelf", d.optString("commentSelf"), "imgs", imgs != null ? imgs : new JSONArray());
                execs.put(e.getString("id"), e);
                pl.put("done", pl.getBoolean("auto")); // a done auto plan leaves the list
                u.lastTrain = e.getLong("doDate");
                return o("plans", planList(u.id), "sharelnk", BASE + "/share/exec/" + e.getString("id"));
            }
            default:
                throw new Fail(404, "no such API: " + op);
        }
    }

    // ---- accounts ----

    private User newUser(String phone, String pass, String name) {
        User u = new User();
        u.id = id("u");
        u.mobile = phone;
        u.pass = pass;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    private User byMobile(String m) {
        for (User u : users.values()) {
            if (u.mobile.equals(m)) {
                return u;
            }
        }
        return null;
    }

    private User byTicket(String t) {
        for (User u : users.values()) {
            if (t != null && !t.isEmpty() && u.ticket.equals(t)) {
                return u;
            }
        }
        return null;
    }

    /** The user uid, if it is the caller or one of the caller's members. */
    private User reach(User me, String uid) {
        User u = users.get(uid);
        failIf(u == null, 404, "no such user");
        failIf(u != me && !u.trainer.equals(me.id), 401, "not your member");
        return u;
    }

    private void useSms(String mobile, String code) {
        failIf(smsUsed.contains(mobile) || !code.equals(sms.get(mobile)), 400, "wrong verify code");
        smsUsed.add(mobile);
    }

    private JSONObject account(User u) throws JSONException {
        User t = users.get(u.trainer);
        JSONObject a = o("id", u.id, "ticket", u.ticket, "mobile", u.mobile, "name", u.name, "sex", u.sex,
                "email", u.email, "avatar", u.avatar, "id_trainer", t == null ? "" : t.id,
                "name_trainer", t == null ? "" : t.name, "mobile_trainer", t == null ? "" : t.mobile,
                "avatar_trainer", t == null ? "" : t.avatar, "isVip", u.vip ? 1 : 0);
        if (clubs.containsKey(u.club)) {
            a.put("club", clubs.get(u.club));
        }
        return a;
    }

    private JSONObject member(User u) throws JSONException {
        JSONObject m = o("id", u.id, "mobile", u.mobile, "name", u.name, "sex", u.sex, "email", u.email,
                "avatar", u.avatar, "isVip", u.vip ? 1 : 0, "last_train", u.lastTrain);
        if (clubs.containsKey(u.club)) {
            m.put("club", clubs.get(u.club));
        }
        return m;
    }

    // ---- plans ----

    private JSONObject cate(String gid) {
        failIf(!cates.containsKey(gid), 404, "no such training category");
        return cates.get(gid);
    }

    private JSONObject plan(User me, String planId) throws JSONException {
        JSONObject pl = plans.get(planId);
        failIf(pl == null, 404, "no such plan");
        reach(me, pl.getString("uid"));
        return pl;
    }

    private void addPlan(User u, String by, String gid, long todo, String remark, JSONArray acts, String series,
            int total) {
        String id = id("p");
        plans.put(id, o("id", id, "uid", u.id, "by", by, "gid", gid, "todoDate", todo, "ut", now(), "remark", remark,
                "actions", acts, "auto", !series.isEmpty(), "series", series, "total", total, "done", false));
    }

    /** The user's open plans (done auto plans drop out), by date. */
    private JSONArray planList(String uid) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject pl : plans.values()) {
            if (pl.getString("uid").equals(uid) && !pl.getBoolean("done")) {
                list.add(pl);
            }
        }
        list.sort(Comparator.comparingLong(pl -> pl.optLong("todoDate")));
        JSONArray a = new JSONArray();
        for (JSONObject pl : list) {
            int done = 0;
            for (JSONObject q : plans.values()) {
                done += pl.getBoolean("auto") && q.getString("series").equals(pl.getString("series"))
                        && q.getBoolean("done") ? 1 : 0;
            }
            JSONObject c = cates.get(pl.getString("gid"));
            a.put(o("id", pl.getString("id"), "gid", pl.getString("gid"), "todoDate", pl.getLong("todoDate"),
                    "ut", pl.getLong("ut"), "remark", pl.getString("remark"), "total", pl.getInt("total"),
                    "current", pl.getBoolean("auto") ? done + 1 : 0, "isAuto", pl.getBoolean("auto"),
                    "gcolor", c.getInt("gcolor"), "gname", c.getString("gname")));
        }
        return a;
    }

    /** Checks posted actions ({"id_action" or "id","nGroups","nTimes"}) against the category; stores them plainly. */
    private JSONArray acts(JSONArray in, String gid) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.getJSONObject(i);
            String id = a.optString("id_action", a.optString("id"));
            JSONObject x = actions.get(id);
            failIf(x == null || !gid.equals(cateOf.get(groupOf.get(id))), 400, "unknown action " + id);
            out.put(o("id", id, "nGroups", a.optInt("nGroups", x.getInt("nGroups")),
                    "nTimes", a.optInt("nTimes", x.getInt("nTimes"))));
        }
        return out;
    }

    /** Stored actions as catalogue groups [{"id","name","actions":[full action with these counts]}]. */
    private JSONArray items(JSONArray acts) throws JSONException {
        Map<String, JSONArray> byGroup = new LinkedHashMap<>();
        for (String g : groups.keySet()) {
            byGroup.put(g, new JSONArray());
        }
        for (int i = 0; i < acts.length(); i++) {
            JSONObject a = acts.getJSONObject(i), x = new JSONObject(actions.get(a.getString("id")).toString());
            x.put("nGroups", a.getInt("nGroups"));
            x.put("nTimes", a.getInt("nTimes"));
            byGroup.get(groupOf.get(a.getString("id"))).put(x);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byGroup.entrySet()) {
            if (e.getValue().length() > 0) {
                out.put(o("id", e.getKey(), "name", groups.get(e.getKey()).getString("name"), "actions", e.getValue()));
            }
        }
        return out;
    }

    /** A plan or an execution as the history screens read it. */
    private JSONObject history(JSONObject pl, String dateKey) throws JSONException {
        JSONObject c = cates.get(pl.getString("gid"));
        User by = users.get(pl.getString("by"));
        return o("id", pl.getString("id"), "gname", c.getString("gname"), "gcolor", c.getInt("gcolor"),
                dateKey, pl.getLong(dateKey), "name_trainer",
                by == null || by.id.equals(pl.getString("uid")) ? "" : by.name, "items", items(pl.getJSONArray("actions")));
    }

    /** Replaces the user's open auto plans by a new series aimed at the test's weakest categories. */
    private void makeAutoPlans(User u, JSONObject test) throws JSONException {
        for (Iterator<JSONObject> it = plans.values().iterator(); it.hasNext();) {
            JSONObject pl = it.next();
            if (pl.getString("uid").equals(u.id) && pl.getBoolean("auto") && !pl.getBoolean("done")) {
                it.remove();
            }
        }
        List<JSONObject> results = new ArrayList<>();
        JSONArray g = test.getJSONArray("groups");
        for (int i = 0; i < g.length(); i++) {
            results.add(g.getJSONObject(i));
        }
        results.sort(Comparator.comparingInt(r -> r.optInt("total")));
        List<String> gids = new ArrayList<>();
        for (JSONObject r : results) {
            String gid = testCate(r.optString("gid")).optString("plan");
            if (r.optInt("total") < 3 && cates.containsKey(gid) && !gids.contains(gid)) {
                gids.add(gid);
            }
        }
        if (gids.isEmpty()) {
            gids.addAll(cates.keySet());
        }
        String series = id("s");
        long day0 = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        for (int i = 0; i < autoPlans; i++) {
            String gid = gids.get(i % gids.size());
            JSONArray acts = new JSONArray();
            for (JSONObject x : actions.values()) {
                if (gid.equals(cateOf.get(groupOf.get(x.getString("id")))) && (u.vip || x.getInt("vipOnly") == 0)) {
                    acts.put(o("id", x.getString("id"), "nGroups", x.getInt("nGroups"), "nTimes", x.getInt("nTimes")));
                }
            }
            addPlan(u, "", gid, day0 + 86400L * (i + 1), "Auto plan " + (i + 1) + "/" + autoPlans
                    + " after the body test with score " + test.getInt("result"), acts, series, autoPlans);
        }
    }

    // ---- body test ----

    private JSONObject testCate(String id) throws JSONException {
        for (int i = 0; i < testDef.length(); i++) {
            if (testDef.getJSONObject(i).getString("id").equals(id)) {
                return testDef.getJSONObject(i);
            }
        }
        throw new Fail(400, "unknown body test category " + id);
    }

    /** Stores a posted result (one item per category, "total" 0-3); the score is the sum of the totals. */
    private JSONObject postTest(User u, JSONArray results) throws JSONException {
        failIf(results.length() == 0, 400, "no body test result");
        int sum = 0;
        StringBuilder weak = new StringBuilder();
        for (int i = 0; i < results.length(); i++) {
            JSONObject r = results.getJSONObject(i), def = testCate(r.optString("gid"));
            int total = Math.max(0, Math.min(3, r.optInt("total")));
            r.put("total", total);
            sum += total;
            if (total < 3) {
                weak.append(weak.length() > 0 ? ", " : "").append(def.getString("name")).append(" (").append(total)
                        .append("/3)");
            }
        }
        String comment = "Total " + sum + " of " + 3 * results.length() + ". "
                + (weak.length() == 0 ? "All areas are in good shape." : "Needs work: " + weak + ".");
        JSONObject t = o("id", id("r"), "uid", u.id, "when", now(), "result", sum, "commentSys", comment,
                "commentSelf", "", "commentTrainer", "", "groups", results);
        tests.put(t.getString("id"), t);
        return o("id", t.getString("id"), "mid", u.id, "when", t.getLong("when"), "result", sum, "commentSys", comment);
    }

    /** The posted result joined with the definition's names. */
    private JSONObject testDetail(JSONObject t) throws JSONException {
        JSONArray out = new JSONArray(), posted = t.getJSONArray("groups");
        for (int i = 0; i < posted.length(); i++) {
            JSONObject g = new JSONObject(posted.getJSONObject(i).toString()), def = testCate(g.getString("gid"));
            for (String k : new String[] {"name", "color", "isBoth", "namAct1", "namAct2", "namActEx"}) {
                g.put(k, def.opt(k) != null ? def.opt(k) : "");
            }
            JSONArray cps = g.optJSONArray("checkpoints"), names = def.getJSONArray("checkpoints");
            for (int j = 0; cps != null && j < cps.length(); j++) {
                for (int k = 0; k < names.length(); k++) {
                    if (names.getJSONObject(k).getString("id").equals(cps.getJSONObject(j).optString("cpid"))) {
                        cps.getJSONObject(j).put("name", names.getJSONObject(k).getString("name"));
                    }
                }
            }
            out.put(g);
        }
        return o("result", t.getInt("result"), "commentSys", t.getString("commentSys"),
                "commentSelf", t.getString("commentSelf"), "commentTrainer", t.getString("commentTrainer"), "groups", out);
    }

    // ---- GET: captcha, uploaded images, seed media, share pages ----

    private void serveGet(HttpExchange ex, String path) throws Exception {
        String[] s = path.split("/"); // "", kind, ...
        String name = s.length > 2 ? s[2] : "";
        if (s.length == 3 && s[1].equals("captcha") && name.matches("[A-Za-z0-9]{1,8}")) {
            captchas.add(name.toLowerCase());
            send(ex, 200, "image/png", png(name, 110, 40, 28));
        } else if (s.length >= 4 && s.length <= 5 && s[1].equals("img") && name.equals("u") && images.containsKey(s[3])
                && (s.length == 4 || s[4].matches("128|200|480"))) {
            byte[] b = images.get(s[3]);
            send(ex, 200, b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
        } else if (s.length == 3 && s[1].equals("media") && media.contains(name)) {
            if (name.endsWith(".mp4")) { // a stand-in "video": an mp4 file-type box and the name
                send(ex, 200, "video/mp4", ("\0\0\0\u0014ftypisom\0\0\0\0isom" + name).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                send(ex, 200, "image/png", png(name.substring(0, name.length() - 4), 240, 160, 18));
            }
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("test") && tests.containsKey(s[3])) {
            JSONObject t = tests.get(s[3]);
            page(ex, "Body test: score " + t.getInt("result"), t.getString("commentSys"));
        } else if (s.length == 4 && s[1].equals("share") && s[2].equals("exec") && execs.containsKey(s[3])) {
            JSONObject e = execs.get(s[3]);
            page(ex, "Training: " + cates.get(e.getString("gid")).getString("gname"),
                    e.getString("commentSys") + " " + e.getString("commentSelf"));
        } else {
            throw new Fail(404, "not found");
        }
    }

    private static void page(HttpExchange ex, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html><body><h1>" + title + "</h1><p>"
                + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The text drawn on a small PNG (captcha and placeholder media). */
    private static byte[] png(String text, int w, int h, int size) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(0xF2F0E6));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x0A9DDA));
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
        g.drawString(text, 8, (h + size) / 2 - 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** Stores the "file" part of a multipart upload; answers its URL (it also serves URL/128, /200, /480). */
    private JSONObject upload(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int part = b < 0 ? -1 : s.indexOf("name=\"file\"");
        int head = part < 0 ? -1 : s.indexOf("\r\n\r\n", part), start = head + 4;
        int end = head < 0 ? -1 : s.indexOf("\r\n--" + type.substring(b + 9).replace("\"", "").trim(), start);
        failIf(end <= start, 400, "no file in the upload");
        String id = id("i") + hex(4);
        images.put(id, Arrays.copyOfRange(body, start, end));
        return o("url", BASE + "/img/u/" + id);
    }

    // ---- small helpers ----

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                j.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    private static void sendJson(HttpExchange ex, JSONObject j) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", j.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Form fields; the client's empty form "=" gives none. */
    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    private static void failIf(boolean cond, int code, String msg) {
        if (cond) {
            throw new Fail(code, msg);
        }
    }

    private static String p(Map<String, String> f, String k) {
        return f.containsKey(k) ? f.get(k) : "";
    }

    private static String need(Map<String, String> f, String k) {
        failIf(p(f, k).trim().isEmpty(), 400, "missing " + k);
        return p(f, k);
    }

    private static int num(Map<String, String> f, String k) {
        try {
            return Integer.parseInt(p(f, k).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad number " + k);
        }
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : h.split(";")) {
                if (c.trim().startsWith(name + "=")) {
                    return c.trim().substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    /** [begin, end] from "yyyy-MM-dd" fields, as Unix seconds [start of begin, start of the day after end). */
    private static long[] range(Map<String, String> f) {
        try {
            ZoneId z = ZoneId.systemDefault();
            return new long[] {LocalDate.parse(p(f, "begin")).atStartOfDay(z).toEpochSecond(),
                    LocalDate.parse(p(f, "end")).plusDays(1).atStartOfDay(z).toEpochSecond()};
        } catch (DateTimeParseException e) {
            throw new Fail(400, "begin and end must be yyyy-MM-dd");
        }
    }

    private static boolean in(long[] r, long t) {
        return t >= r[0] && t < r[1];
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String id(String prefix) {
        return prefix + (++seq);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", rnd.nextInt(256)));
        }
        return sb.toString();
    }
}
