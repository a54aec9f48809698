// Stand-in for the wallet web service the app talks to (everything under MainActivity.GetURL()), written from the
// app's callers (IntroFragment, MainSccWalletFragment, DialogSend, DialogSendDeposit, DialogExchange, SccTab4Fragment):
// a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) taking form-encoded POSTs and answering JSON with every
// value as a string. It keeps accounts keyed by social_name + social_id with a PIN, session tokens, SPAY and SMP wallets
// (one address each), transfers, share links to a mobile number, deposit requests, exchange at the currency prices
// and the transaction history. All state is in memory.
package walletserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WalletServer {

    /** A coin the service keeps; price is in KRW per coin. Map order is the getBalance/ payload order. */
    static class Coin {
        final String symbol, name;
        final BigDecimal price;
        final int decimals;
        Coin(String symbol, String name, String price, int decimals) {
            this.symbol = symbol; this.name = name; this.price = new BigDecimal(price); this.decimals = decimals;
        }
    }

    static class Wallet {
        String symbol, address;
        BigDecimal balance = BigDecimal.ZERO;
    }

    static class Account {
        String key, socialId, socialName, pin, userno, regdate, token;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, Wallet> wallets = new LinkedHashMap<>();
        String name() { return profile.getOrDefault("name", ""); }
    }

    /** One history row, owned by one account. */
    static class Txn {
        long id, regtime;
        String owner, type, symbol, fromName, toName, fromAddress, toAddress, msg;
        BigDecimal amount;
    }

    /** Coins sent to a mobile number; held here until an account with that number claims them. */
    static class ShareLink {
        String code, sender, symbol, media, receiver, msg, claimedBy;
        BigDecimal amount;
        long regtime;
    }

    /** A deposit request (a bank transfer of krw under a depositor name); credited only when confirmed. */
    static class Deposit {
        long id, regtime;
        String owner, symbol, name, address;
        BigDecimal krw, coins;
        boolean confirmed;
    }

    private static final Map<String, Coin> COINS = new LinkedHashMap<>();
    static {
        COINS.put("SMP", new Coin("SMP", "POINT", "1", 0));
        COINS.put("SPAY", new Coin("SPAY", "PAY", "1", 0));
    }

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<String, Account> byToken = new HashMap<>();
    private static final Map<String, Account> byAddress = new HashMap<>();
    private static final List<Txn> history = new ArrayList<>();
    private static final Map<String, ShareLink> links = new LinkedHashMap<>();
    private static final List<Deposit> deposits = new ArrayList<>();
    private static long nextId = 1;
    private static HttpServer server;
    private static String baseUrl;

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts the server (port 0 = any free port) and returns its base URL "http://127.0.0.1:<port>/". */
    public static String start(int port) {
        synchronized (LOCK) {
            if (server != null) {
                if (port == 0 || port == server.getAddress().getPort()) return baseUrl;
                stop();
            }
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", WalletServer::handle);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            return baseUrl;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (server != null) server.stop(0);
            server = null;
        }
    }

    /** Clears all accounts, tokens, history, share links and deposit requests. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear(); byToken.clear(); byAddress.clear(); history.clear(); links.clear(); deposits.clear();
            nextId = 1;
        }
    }

    /** Test support: adds amount of symbol to the account (by social_id or by one of its addresses), as a "입금" row. */
    public static void credit(String socialIdOrAddress, String symbol, double amount) {
        synchronized (LOCK) {
            Account a = find(socialIdOrAddress);
            if (a == null || !COINS.containsKey(symbol)) throw new IllegalArgumentException(socialIdOrAddress + " " + symbol);
            Wallet w = a.wallets.get(symbol);
            w.balance = w.balance.add(BigDecimal.valueOf(amount));
            row(a, "입금", symbol, BigDecimal.valueOf(amount), "", a.name(), "", w.address, "");
        }
    }

    /** Test support (the operator's side): confirms the account's pending deposit requests, crediting them; returns how many. */
    public static int confirmDeposits(String socialIdOrAddress) {
        synchronized (LOCK) {
            Account a = find(socialIdOrAddress);
            int n = 0;
            for (Deposit d : deposits) {
                if (d.confirmed || a == null || !d.owner.equals(a.key)) continue;
                d.confirmed = true;
                Wallet w = a.wallets.get(d.symbol);
                w.balance = w.balance.add(d.coins);
                row(a, "입금", d.symbol, d.coins, d.name, a.name(), "", w.address, "");
                n++;
            }
            return n;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> f = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), f);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
        String body;
        int status = 200;
        try {
            synchronized (LOCK) {
                body = dispatch(name, f);
            }
            if (body == null) {
                body = fail("not found: " + name);
                status = 404;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = fail(String.valueOf(e));
            status = 500;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String dispatch(String name, Map<String, String> f) {
        if (name.equals("getCurrency")) {
            List<Object> list = new ArrayList<>();
            for (Coin c : COINS.values())
                list.add(obj("symbol", c.symbol, "name", c.name, "currency_price", num(c.price), "display_decimals", c.decimals, "price_close", num(c.price)));
            return ok(list);
        }
        if (name.startsWith("shareLink/")) {
            ShareLink l = links.get(name.substring("shareLink/".length()));
            return l == null ? fail("링크를 찾을 수 없습니다.") : ok(linkJson(l));
        }
        if (name.equals("socialJoin")) return join(f);
        if (name.equals("socialLogin")) {
            Account a = accounts.get(f.getOrDefault("social_name", "") + "/" + f.getOrDefault("social_id", ""));
            if (a == null) return fail("가입된 회원이 아닙니다.");
            copy(f, a.profile, "uuid", "os", "fcm_tokenid", "mobile_country_code");
            if (a.token != null) byToken.remove(a.token);
            a.token = randomHex(16);
            byToken.put(a.token, a);
            return ok(obj("token", a.token, "userno", a.userno, "name", a.name()));
        }
        if (!Arrays.asList("getBalance", "putMyInfo", "checkPin", "send", "createShareLink", "deposit", "exchange", "getTransactionList").contains(name))
            return null;
        Account a = byToken.get(f.getOrDefault("token", ""));
        if (a == null) return fail("로그인 정보가 없습니다. 다시 로그인 해주세요.");
        switch (name) {
            case "getBalance": {
                List<Object> list = new ArrayList<>();
                for (Wallet w : a.wallets.values()) {
                    Coin c = COINS.get(w.symbol);
                    BigDecimal pending = BigDecimal.ZERO;
                    for (Deposit d : deposits)
                        if (!d.confirmed && d.owner.equals(a.key) && d.symbol.equals(w.symbol)) pending = pending.add(d.coins);
                    list.add(obj("symbol", w.symbol, "userno", a.userno, "address", w.address, "confirmed", num(w.balance),
                            "unconfirmed", num(pending), "currency_price", num(c.price), "display_decimals", c.decimals,
                            "balance", num(w.balance), "balance_evaluated", num(w.balance.multiply(c.price)),
                            "regdate", a.regdate, "price_close", num(c.price)));
                }
                return ok(list);
            }
            case "putMyInfo":
                f.remove("token");
                a.profile.putAll(f);
                return ok(obj("userno", a.userno, "name", a.name()));
            case "checkPin":
                return a.pin.equals(f.get("pin")) ? ok(obj("userno", a.userno)) : fail("PIN번호가 일치하지 않습니다.");
            case "send":
            case "createShareLink":
                return send(a, name.equals("send"), f);
            case "deposit": {
                Coin c = COINS.get(f.getOrDefault("symbol", ""));
                if (c == null) return fail("지원하지 않는 코인입니다.");
                BigDecimal krw = number(f.get("deposit_amount"));
                BigDecimal coins = krw == null ? null : krw.divide(c.price, c.decimals, RoundingMode.DOWN);
                if (coins == null || coins.signum() <= 0) return fail("입금액을 확인해주세요.");
                if (f.getOrDefault("deposit_name", "").trim().isEmpty()) return fail("입금자명을 확인해주세요.");
                Deposit d = new Deposit();
                d.id = nextId++; d.regtime = now(); d.owner = a.key; d.symbol = c.symbol; d.krw = krw; d.coins = coins;
                d.name = f.get("deposit_name"); d.address = f.getOrDefault("address", "");
                deposits.add(d);
                return ok(obj("deposit_id", d.id, "symbol", d.symbol, "deposit_amount", num(krw), "amount", num(coins),
                        "deposit_name", d.name, "address", d.address, "status", "pending"));
            }
            case "exchange": {
                Coin from = COINS.get(f.getOrDefault("symbol", "")), to = COINS.get(f.getOrDefault("exchange", ""));
                if (from == null || to == null || from == to) return fail("교환할 코인을 확인해주세요.");
                BigDecimal amount = amount(f.get("amount"), from);
                if (amount == null) return fail("교환 수량을 확인해주세요.");
                BigDecimal got = amount.multiply(from.price).divide(to.price, to.decimals, RoundingMode.DOWN);
                if (got.signum() <= 0) return fail("교환 수량을 확인해주세요.");
                Wallet wf = a.wallets.get(from.symbol), wt = a.wallets.get(to.symbol);
                if (wf.balance.compareTo(amount) < 0) return fail("잔액이 부족합니다.");
                wf.balance = wf.balance.subtract(amount);
                wt.balance = wt.balance.add(got);
                row(a, "교환", from.symbol, amount, "", "", wf.address, wt.address, "");
                row(a, "입금", to.symbol, got, "", "", wf.address, wt.address, "");
                return ok(obj("symbol", from.symbol, "amount", num(amount), "exchange", to.symbol, "exchange_amount", num(got)));
            }
            default: { // getTransactionList
                List<String> symbols = Arrays.asList(f.getOrDefault("symbol", "").split(","));
                BigDecimal rows = number(f.get("rows"));
                int max = rows == null ? 50 : rows.intValue();
                List<Object> list = new ArrayList<>();
                for (int i = history.size() - 1; i >= 0 && list.size() < max; i--) {
                    Txn t = history.get(i);
                    if (!t.owner.equals(a.key) || !(symbols.contains(t.symbol) || f.getOrDefault("symbol", "").isEmpty())) continue;
                    list.add(obj("txn_id", t.id, "txn_type_str", t.type, "symbol", t.symbol, "amount", num(t.amount),
                            "from_name", t.fromName, "to_name", t.toName, "from_address", t.fromAddress,
                            "to_address", t.toAddress, "msg", t.msg, "regtime", t.regtime));
                }
                return ok(list);
            }
        }
    }

    private static String join(Map<String, String> f) {
        String socialId = f.getOrDefault("social_id", "").trim(), key = f.getOrDefault("social_name", "") + "/" + socialId;
        if (socialId.isEmpty()) return fail("회원 정보를 확인해주세요.");
        if (accounts.containsKey(key)) return fail("이미 가입하셨습니다. 로그인 해주세요!");
        if (!f.getOrDefault("pin", "").matches("[0-9]{6}")) return fail("PIN번호는 숫자 6자리입니다.");
        Account a = new Account();
        a.key = key; a.socialId = socialId; a.socialName = f.getOrDefault("social_name", ""); a.pin = f.get("pin");
        a.userno = Integer.toString(accounts.size() + 1);
        a.regdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (Map.Entry<String, String> e : f.entrySet())
            if (!e.getKey().equals("pin") && !e.getKey().startsWith("social_")) a.profile.put(e.getKey(), e.getValue());
        for (Coin c : COINS.values()) {
            Wallet w = new Wallet();
            w.symbol = c.symbol;
            do { w.address = "0x" + randomHex(20); } while (byAddress.containsKey(w.address));
            a.wallets.put(c.symbol, w);
            byAddress.put(w.address, a);
        }
        accounts.put(key, a);
        for (ShareLink l : links.values()) claim(l);
        return ok(obj("userno", a.userno, "social_id", a.socialId));
    }

    /** send/ pays an address straight away; createShareLink/ holds the coins for a mobile number (claimed at once if it has an account). */
    private static String send(Account a, boolean direct, Map<String, String> f) {
        Coin c = COINS.get(f.getOrDefault("symbol", ""));
        if (c == null) return fail("지원하지 않는 코인입니다.");
        if (!a.pin.equals(f.get("pin"))) return fail("PIN번호가 일치하지 않습니다.");
        BigDecimal amount = amount(f.get("amount"), c);
        if (amount == null) return fail("금액을 확인해주세요.");
        String receiver = f.getOrDefault("receiver_address", "").trim();
        Account to = direct ? byAddress.get(receiver) : null;
        if (direct ? to == null || to == a : digits(receiver).isEmpty()) return fail("받는 주소를 확인해주세요.");
        Wallet w = a.wallets.get(c.symbol);
        if (w.balance.compareTo(amount) < 0) return fail("잔액이 부족합니다.");
        w.balance = w.balance.subtract(amount);
        String msg = f.getOrDefault("msg", "");
        if (direct) {
            Wallet tw = to.wallets.get(c.symbol);
            tw.balance = tw.balance.add(amount);
            row(a, "보내기", c.symbol, amount, a.name(), to.name(), w.address, tw.address, msg);
            row(to, "받기", c.symbol, amount, a.name(), to.name(), w.address, tw.address, msg);
            return ok(obj("symbol", c.symbol, "amount", num(amount), "receiver_address", tw.address, "balance", num(w.balance)));
        }
        ShareLink l = new ShareLink();
        do { l.code = randomHex(4).toUpperCase(); } while (links.containsKey(l.code));
        l.sender = a.key; l.symbol = c.symbol; l.amount = amount; l.media = f.getOrDefault("media", "");
        l.receiver = receiver; l.msg = msg; l.regtime = now();
        links.put(l.code, l);
        Account claimant = claim(l);
        row(a, "보내기", c.symbol, amount, a.name(), claimant != null ? claimant.name() : receiver, w.address,
                claimant != null ? claimant.wallets.get(c.symbol).address : "", msg);
        Map<String, Object> res = linkJson(l);
        res.put("balance", num(w.balance));
        return ok(res);
    }

    /** Pays a pending share link to the account whose mobile number (or social_id) has the same digits; returns it or null. */
    private static Account claim(ShareLink l) {
        if (l.claimedBy != null) return null;
        for (Account a : accounts.values()) {
            if (!digits(l.receiver).equals(digits(a.profile.getOrDefault("mobile", a.socialId)))) continue;
            Wallet w = a.wallets.get(l.symbol);
            w.balance = w.balance.add(l.amount);
            l.claimedBy = a.key;
            Account sender = accounts.get(l.sender);
            row(a, "받기", l.symbol, l.amount, sender.name(), a.name(), sender.wallets.get(l.symbol).address, w.address, l.msg);
            return a;
        }
        return null;
    }

    private static Map<String, Object> linkJson(ShareLink l) {
        return obj("code", l.code, "link", baseUrl + "shareLink/" + l.code, "symbol", l.symbol, "amount", num(l.amount),
                "media", l.media, "receiver_address", l.receiver, "status", l.claimedBy != null ? "claimed" : "pending");
    }

    private static void row(Account owner, String type, String symbol, BigDecimal amount, String fromName, String toName,
                            String fromAddress, String toAddress, String msg) {
        Txn t = new Txn();
        t.id = nextId++; t.regtime = now(); t.owner = owner.key; t.type = type; t.symbol = symbol; t.amount = amount;
        t.fromName = fromName; t.toName = toName; t.fromAddress = fromAddress; t.toAddress = toAddress; t.msg = msg;
        history.add(t);
    }

    private static Account find(String socialIdOrAddress) {
        if (byAddress.containsKey(socialIdOrAddress)) return byAddress.get(socialIdOrAddress);
        for (Account a : accounts.values()) if (a.socialId.equals(socialIdOrAddress)) return a;
        return null;
    }

    /** A positive amount with no more decimals than the coin shows ("2500.0" is fine for a 0-decimal coin), else null. */
    private static BigDecimal amount(String s, Coin c) {
        BigDecimal v = number(s);
        if (v == null || v.signum() <= 0 || v.stripTrailingZeros().scale() > c.decimals) return null;
        return v;
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String num(BigDecimal v) {
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void copy(Map<String, String> from, Map<String, String> to, String... keys) {
        for (String k : keys) if (from.containsKey(k)) to.put(k, from.get(k));
    }

    private static void parseForm(String s, Map<String, String> f) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String ok(Object payload) {
        return json(obj("success", "true", "payload", payload));
    }

    private static String fail(String message) {
        return json(obj("success", "false", "error", obj("message", message)));
    }

    /** Maps as objects, lists as arrays, everything else as a JSON string (the app reads values with getString). */
    private static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            sb.append('[');
            for (Object x : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(json(x));
            return sb.append(']').toString();
        }
        sb.append('"');
        for (char ch : String.valueOf(o).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
