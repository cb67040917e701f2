// Stands in for the SDK's account and payment server: an in-memory HTTP server on loopback for tests and hand runs.
package com.IxmeRex.sdk_android.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps accounts, sessions, coin balances, verify codes and orders in memory. Each endpoint takes
 * a JSON body, with the session token as "Authorization: Bearer TOKEN" where it needs one, and
 * answers JSON: 200 with its result, or an error status with a readable "message". The policy,
 * the coins each product credits and the cost of each recharge package come from
 * server-data.json beside this file. Verify codes, which a real server would e-mail, go to the
 * log and to {@link #lastCodeFor}. Hand run from the project folder: see {@link #main}.
 */
public class SdkServerStandIn {
	public static final int DEFAULT_PORT = 18765;
	/**
	 * Fallback path, relative to the working directory, read only when server-data.json is not on
	 * the classpath beside this class, which is why main is run from the project folder.
	 */
	private static final String DATA_FILE = "stubs/server/com/IxmeRex/sdk_android/server/server-data.json";

	/**
	 * One account of any login type. key and keyPassword keep the name and password it was created
	 * with, so a guest or social sign-up still finds it after /account/link renames it or
	 * /password/update changes its password; username and password are what /signin checks.
	 */
	private static class Account {
		int id;
		long coins;
		boolean linked, phoneVerified;
		String type, key, keyPassword, username, password, email, phone;
	}

	/**
	 * An order from /inapp/create; purchaseToken stays null until /inapp/success credits it, and
	 * that null is what marks the order open.
	 */
	private static class Order {
		int id, userId;
		String productId, purchaseToken;
	}

	/**
	 * Thrown by check and the endpoints to end a request; handle sends its status, with the
	 * message as JSON "message" or on an HTML error page.
	 */
	private static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/**
	 * Sections of server-data.json: products maps a product id to its base coins, packages maps a
	 * recharge id to its cost in coins, and setPolicy can change policy at run time.
	 */
	private final JsonObject policy, products, packages;
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	/**
	 * Token to user id. Tokens never expire here, and one account may hold several, since each
	 * sign-in adds a new one.
	 */
	private final Map<String, Integer> sessions = new HashMap<>();
	/**
	 * Kept in creation order, so the search in /inapp/success without an orderId finds the user's
	 * oldest open order.
	 */
	private final Map<Integer, Order> orders = new LinkedHashMap<>();
	/**
	 * Pending codes keyed "TYPE|lowercased email"; a newer code for the same key replaces the
	 * older one, and a code is removed once used.
	 */
	private final Map<String, String> codes = new HashMap<>();
	/**
	 * Last code per lowercased email of any type, kept after use so lastCodeFor can still return
	 * it.
	 */
	private final Map<String, String> lastCodes = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Counters only ever increase, so user ids (from 100001) and order ids (from 1) are not reused
	 * after a delete.
	 */
	private int nextUserId = 100001, nextOrderId = 1;
	private HttpServer http;

	/**
	 * A missing file throws IOException, and a top level that is not a JSON object throws at
	 * getAsJsonObject; a missing section leaves its field null, so requests that read it get 400.
	 */
	public SdkServerStandIn() throws IOException {
		JsonObject data;
		try (InputStream in = SdkServerStandIn.class.getResourceAsStream("server-data.json")) {
			String text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
					: new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
			data = JsonParser.parseString(text).getAsJsonObject();
		}
		policy = data.getAsJsonObject("policy");
		products = data.getAsJsonObject("products");
		packages = data.getAsJsonObject("packages");
	}

	/** Starts on 127.0.0.1:DEFAULT_PORT, or the port given as the first argument. */
	public static void main(String[] args) throws IOException {
		new SdkServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public void start(int port) throws IOException {
		// Bound to the loopback address only; a backlog of 0 lets the system choose its default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// One context for every path; handle and answer dispatch on the path themselves.
		http.createContext("/", this::handle);
		http.start();
		log("listening on http://127.0.0.1:" + port);
	}

	public void stop() {
		// stop(0) closes at once without waiting for exchanges in progress; a second call, or one
		// before start, does nothing.
		if (http != null) http.stop(0);
		http = null;
	}

	/** The last verify code sent to this email, or null. */
	public synchronized String lastCodeFor(String email) {
		// Trimmed and lowercased to match how /verifycode stores the key; a null email throws.
		return lastCodes.get(email.trim().toLowerCase());
	}

	/** Replaces one policy value of server-data.json, e.g. ("allowGuestMode", false). */
	public synchronized void setPolicy(String name, Object value) {
		// Converted by Gson, so booleans, numbers and strings become JSON values; synchronized, so
		// the next request sees the change.
		policy.add(name, new Gson().toJsonTree(value));
	}

	/** Sets the coin balance of an account. */
	public synchronized void setCoins(int userId, long coins) {
		// The account must exist; an unknown id throws NullPointerException.
		accounts.get(userId).coins = coins;
	}

	private static void log(String message) {
		System.out.println("[SdkServerStandIn] " + message);
	}

	/**
	 * Reads the header and body outside the lock, then computes the answer under this object's
	 * lock, so one request at a time touches the maps. /quicklogin, /Signup and /page/... get
	 * HTML, every other path JSON.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean page = path.equals("/quicklogin") || path.equals("/Signup") || path.startsWith("/page/");
		int status = 200;
		String text;
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// A missing or non-Bearer header gives a token that matches no session, so endpoints
			// that call auth answer 401.
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
			// An empty body counts as an empty JSON object, so every required field then fails
			// need with 400.
			byte[] in = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				text = page ? page(path, query(exchange.getRequestURI().getRawQuery()))
						: answer(path, in.length == 0 ? new JsonObject()
						: JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject(),
						token, "http://" + exchange.getRequestHeaders().getFirst("Host")).toString();
			}
		} catch (Refusal r) {
			status = r.status;
			// Refusal messages are escaped before they go into the HTML page.
			text = page ? html("Error", "<p>" + escape(r.getMessage()) + "</p>") : message(r.getMessage()).toString();
		} catch (RuntimeException ex) {
			// Covers JSON parse errors, a body that is JSON but not an object, and fields of the
			// wrong JSON kind.
			status = 400;
			text = page ? html("Error", "<p>Bad request</p>") : message("Bad request").toString();
		}
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
		// The length is the byte count of the UTF-8 text, not its char count, so non-ASCII
		// messages are sent whole.
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private JsonObject answer(String path, JsonObject in, String token, String base) {
		switch (path) {
			case "/policy": {
				// Deep copy, so making the URLs absolute in the answer leaves the stored policy
				// relative.
				JsonObject p = policy.deepCopy();
				for (String name : new String[]{"policyUrl", "supportPageUrl"}) {
					// Both keys must be present strings; a missing one throws and the request gets
					// 400.
					if (p.get(name).getAsString().startsWith("/")) p.addProperty(name, base + p.get(name).getAsString());
				}
				return p;
			}
			case "/signin": {
				String username = need(in, "username", "Username"), password = need(in, "password", "Password");
				// Any account type can sign in here by its current username, ignoring case; the
				// password is compared exactly.
				Account a = accounts.values().stream().filter(x -> x.username.equalsIgnoreCase(username)).findFirst().orElse(null);
				check(a != null, 404, "Account not found");
				check(a.password.equals(password), 401, "Wrong password");
				// Each sign-in issues a fresh token and leaves the account's older tokens valid.
				return session(a);
			}
			case "/signup":
				return signUp(in);
			case "/userinfo": {
				Account a = auth(token);
				JsonObject r = new JsonObject();
				r.addProperty("userId", a.id);
				r.addProperty("username", a.username);
				r.addProperty("email", a.email);
				r.addProperty("phone", a.phone);
				r.addProperty("isLinkNextId", a.linked);
				r.addProperty("phoneVerified", a.phoneVerified);
				// True only while the policy's otpEnforced is on and the phone is unverified, e.g.
				// otpEnforced true and phoneVerified false gives true.
				r.addProperty("needVerify", policy.get("otpEnforced").getAsBoolean() && !a.phoneVerified);
				return r;
			}
			case "/coin": {
				JsonObject r = new JsonObject();
				// rfcoin is the balance, the same name /paygame and /inapp/success use for the
				// balance after their change.
				r.addProperty("rfcoin", auth(token).coins);
				return r;
			}
			case "/account/delete": {
				Account a = auth(token);
				accounts.remove(a.id);
				// Drops every token of the account, so they get 401 afterwards; its orders stay in
				// orders.
				sessions.values().removeIf(id -> id == a.id);
				return message("Account deleted");
			}
			case "/password/update": {
				Account a = auth(token);
				// Both new-password fields are checked before the old password, so a missing
				// confirmation gives 400 even with a wrong old password.
				String old = need(in, "oldPassword", "Current password"), password = newPassword(in);
				check(a.password.equals(old), 401, "Wrong password");
				// Only password changes; keyPassword keeps the creation password for guest or
				// social sign-up.
				a.password = password;
				return message("Password changed");
			}
			case "/account/link": {
				Account a = auth(token);
				String username = need(in, "username", "Username"), password = newPassword(in);
				// Linking happens once: linked accounts, including each next_id one, get 409.
				check(!a.linked, 409, "This account is already linked to a username");
				// taken skips this account, so e.g. guest "abc" may link as "ABC".
				check(!taken(username, a), 409, "Username already taken");
				a.username = username;
				a.password = password;
				a.linked = true;
				return message("Account linked to " + username);
			}
			case "/verifycode": {
				String email = need(in, "email", "Email").trim(), type = need(in, "type", "Code type");
				// FORGOT_PASSWORD needs an account with this email and no session; LINK_EMAIL
				// needs a session and an email that is free or already this account's.
				if (type.equals("FORGOT_PASSWORD")) check(byEmail(email) != null, 404, "No account uses this email");
				else if (type.equals("LINK_EMAIL")) checkEmail(email, auth(token));
				else throw new Refusal(400, "Unknown code type");
				// Zero-padded to six digits, e.g. 4821 becomes "004821".
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(type + "|" + email.toLowerCase(), code);
				lastCodes.put(email.toLowerCase(), code);
				log("verify code for " + email + ": " + code);
				return message("A verification code was sent to " + email);
			}
			case "/email/update": {
				Account a = auth(token);
				String email = need(in, "email", "Email").trim(), code = need(in, "code", "Verification code");
				// Must match the latest LINK_EMAIL code for this email; it is removed only after
				// the link succeeds, so a refused attempt can retry with the same code.
				check(code.equals(codes.get("LINK_EMAIL|" + email.toLowerCase())), 400, "Wrong verification code");
				// Checked again here, since another account may have taken the email after the
				// code was sent.
				checkEmail(email, a);
				codes.remove("LINK_EMAIL|" + email.toLowerCase());
				a.email = email;
				return message("Email linked");
			}
			case "/password/forgot": {
				String code = need(in, "code", "Verification code"), password = newPassword(in);
				// The request has no email: the code alone picks the pending FORGOT_PASSWORD
				// entry.
				String key = codes.entrySet().stream().filter(e -> e.getKey().startsWith("FORGOT_PASSWORD|")
						&& e.getValue().equals(code)).map(Map.Entry::getKey).findFirst().orElse(null);
				check(key != null, 400, "Wrong verification code");
				Account a = byEmail(key.substring(key.indexOf('|') + 1));
				check(a != null, 404, "No account uses this email");
				codes.remove(key);
				// keyPassword stays unchanged, as in /password/update.
				a.password = password;
				return message("Password changed, please sign in");
			}
			case "/phone/verify": {
				Account a = auth(token);
				String phone = need(in, "phone", "Phone number").trim();
				// Optional plus then 6 to 15 digits, e.g. "+84901234567" passes and "090-123"
				// fails; the number is marked verified without any code.
				check(phone.matches("\\+?[0-9]{6,15}"), 400, "Invalid phone number");
				a.phone = phone;
				a.phoneVerified = true;
				return message("Phone verified");
			}
			case "/paygame": {
				Account a = auth(token);
				String id = need(in, "rechargeId", "Recharge package");
				check(packages.has(id), 404, "Unknown recharge package");
				long cost = packages.get(id).getAsLong();
				// A balance equal to the cost is enough and leaves 0, e.g. 500 coins buying a 500
				// package; otherwise 402 and the balance is unchanged.
				check(a.coins >= cost, 402, "Not enough coins");
				a.coins -= cost;
				JsonObject r = message("Payment successful");
				r.addProperty("rfcoin", a.coins);
				return r;
			}
			case "/inapp/create": {
				Account a = auth(token);
				String productId = need(in, "productId", "Product");
				check(products.has(productId), 404, "Unknown product");
				Order o = new Order();
				o.id = nextOrderId++;
				o.userId = a.id;
				o.productId = productId;
				orders.put(o.id, o);
				JsonObject r = message("Order created");
				// /inapp/success accepts this value as orderId.
				r.addProperty("orderId", o.id);
				r.addProperty("productId", productId);
				return r;
			}
			case "/inapp/success": {
				String purchaseToken = need(in, "purchaseToken", "Purchase token");
				// userId comes from the body, not from a session; a missing userId or orderId
				// counts as 0.
				int userId = in.has("userId") ? in.get("userId").getAsInt() : 0, orderId = in.has("orderId") ? in.get("orderId").getAsInt() : 0;
				// With an orderId above 0 that order is used; otherwise the user's oldest order
				// without a purchase token.
				Order o = orderId > 0 ? orders.get(orderId) : orders.values().stream()
						.filter(x -> x.userId == userId && x.purchaseToken == null).findFirst().orElse(null);
				check(o != null, 404, "Order not found");
				check(o.userId == userId, 403, "The order belongs to another user");
				check(o.purchaseToken == null, 409, "Order already credited");
				// A purchase token can credit only one order, e.g. the same token sent for a
				// second order gets 409.
				check(orders.values().stream().noneMatch(x -> purchaseToken.equals(x.purchaseToken)), 409, "Purchase already used");
				Account a = accounts.get(userId);
				check(a != null, 404, "Account not found");
				// Product base coins times the policy's googlepayKm, rounded, e.g. 100 with 1.5
				// gives 150, and 3 with 1.5 gives 4.5, rounded to 5.
				long coins = Math.round(products.get(o.productId).getAsLong() * policy.get("googlepayKm").getAsDouble());
				a.coins += coins;
				// Setting the token marks the order credited; both 409 checks above rely on it.
				o.purchaseToken = purchaseToken;
				JsonObject r = message("Payment completed");
				r.addProperty("orderId", o.id);
				r.addProperty("productId", o.productId);
				r.addProperty("coins", coins);
				r.addProperty("rfcoin", a.coins);
				return r;
			}
			default:
				throw new Refusal(404, "Unknown request " + path);
		}
	}

	/** Registers a next_id account, or signs in (creating on first use) the guest/social account of that username. */
	private JsonObject signUp(JsonObject in) {
		// password and confirmPassword are required for every login type, even on a repeat guest
		// or social sign-in; loginType is lowercased, so "GOOGLE" works.
		String username = need(in, "username", "Username"), password = newPassword(in);
		String type = need(in, "loginType", "Login type").toLowerCase();
		Account a;
		// next_id always creates a new account, so a taken username or email gives 409.
		if (type.equals("next_id")) {
			String email = need(in, "email", "Email").trim();
			checkEmail(email, null);
			a = create(type, username, password);
			a.email = email;
			a.linked = true;
		} else {
			// matches needs the whole string, so e.g. "googlex" is refused.
			check(type.matches("quick|google|facebook|apple"), 400, "Unknown login type");
			// Found by type and created name rather than current username, so renaming through
			// /account/link keeps repeat sign-in working.
			a = accounts.values().stream().filter(x -> x.type.equals(type) && x.key.equalsIgnoreCase(username)).findFirst().orElse(null);
			if (a == null) a = create(type, username, password);
			else check(a.keyPassword.equals(password), 401, "Wrong password");
		}
		return session(a);
	}

	/**
	 * The new account starts with 0 coins, no email and not linked; the name is refused if any
	 * account uses it as username or key, ignoring case.
	 */
	private Account create(String type, String username, String password) {
		check(!taken(username, null), 409, "Username already taken");
		Account a = new Account();
		a.id = nextUserId++;
		a.type = type;
		a.key = a.username = username;
		a.keyPassword = a.password = password;
		accounts.put(a.id, a);
		return a;
	}

	private JsonObject session(Account a) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, a.id);
		JsonObject r = new JsonObject();
		r.addProperty("userId", a.id);
		r.addProperty("token", token);
		r.addProperty("username", a.username);
		r.addProperty("loginType", a.type);
		return r;
	}

	/**
	 * An unknown token and a token whose account is gone are refused alike with 401.
	 */
	private Account auth(String token) {
		Integer id = sessions.get(token);
		Account a = id == null ? null : accounts.get(id);
		check(a != null, 401, "Session expired, please sign in again");
		return a;
	}

	/**
	 * Checks both current usernames and created keys, so an account's old name stays reserved
	 * after it is renamed.
	 */
	private boolean taken(String username, Account self) {
		return accounts.values().stream().anyMatch(x -> x != self
				&& (x.username.equalsIgnoreCase(username) || x.key.equalsIgnoreCase(username)));
	}

	private Account byEmail(String email) {
		// Accounts without an email never match, since equalsIgnoreCase(null) is false.
		return accounts.values().stream().filter(x -> email.equalsIgnoreCase(x.email)).findFirst().orElse(null);
	}

	private void checkEmail(String email, Account self) {
		check(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 400, "Invalid email");
		Account other = byEmail(email);
		// An email already on this same account passes, so relinking one's own email succeeds.
		check(other == null || other == self, 409, "Email already in use");
	}

	private static String newPassword(JsonObject in) {
		String password = need(in, "password", "Password"), confirm = need(in, "confirmPassword", "Password confirmation");
		// Compared exactly, spaces included, since need does not trim the value it returns.
		check(password.equals(confirm), 400, "Passwords do not match");
		return password;
	}

	private static String need(JsonObject in, String name, String label) {
		JsonElement e = in.get(name);
		// Missing or JSON null reads as blank and is refused; a JSON number is returned as its
		// text, and an object or array throws, giving 400.
		String value = e == null || e.isJsonNull() ? "" : e.getAsString();
		check(!value.trim().isEmpty(), 400, label + " is required");
		return value;
	}

	private static void check(boolean ok, int status, String message) {
		if (!ok) throw new Refusal(status, message);
	}

	private static JsonObject message(String message) {
		JsonObject r = new JsonObject();
		r.addProperty("message", message);
		return r;
	}

	// ── Web pages: account, phone verify, register (QuickLoginWebViewDialog's rfsdk:// endings) ──

	private String page(String path, Map<String, String> q) {
		// /page/NAME only shows NAME, e.g. /page/policy shows a page titled "policy".
		if (path.startsWith("/page/")) return html(path.substring(6), "<p>SDK server stand-in: " + escape(path.substring(6)) + " page.</p>");
		if (path.equals("/Signup")) {
			return form("Register", "", "/signup", "username:Username,password:Password,confirmPassword:Confirm password,email:Email",
					"b.loginType='next_id';", "'rfsdk://register-done?u='+encodeURIComponent(j.username)+'&t='+encodeURIComponent(j.token)");
		}
		String token = q.getOrDefault("token", "");
		// /quicklogin needs a valid token in the query string; without one the 401 comes back as
		// an HTML error page.
		Account a = auth(token);
		if ("verify".equals(q.get("mode"))) {
			return form("Verify phone", token, "/phone/verify", "phone:Phone number", "", "'rfsdk://verify-done'");
		}
		return html("Account", "<p>" + escape(a.username) + " (UID " + a.id + ")</p><p>Balance: " + a.coins + " coins</p>");
	}

	/** A form whose button POSTs its fields as JSON to an endpoint, then goes to the done URL or shows the message. */
	private static String form(String title, String token, String endpoint, String fields, String extra, String done) {
		// fields holds comma-separated "id:Label" pairs; an id containing "password" gets a
		// password input, and labels go in without escaping.
		StringBuilder s = new StringBuilder();
		for (String f : fields.split(",")) {
			String[] nl = f.split(":");
			s.append("<p>").append(nl[1]).append("<br><input id='").append(nl[0])
					.append(nl[0].toLowerCase().contains("password") ? "' type='password'>" : "'>").append("</p>");
		}
		// The script gathers every input by id into a JSON body, runs extra, and POSTs with the
		// page's token as Bearer; on a 2xx answer it goes to done, a JS expression that can read
		// the answer j, otherwise it shows j.message.
		return html(title, s + "<button onclick='send()'>OK</button><p id='msg'></p><script>function send(){var b={};"
				+ "document.querySelectorAll('input').forEach(function(i){b[i.id]=i.value;});" + extra
				+ "fetch('" + endpoint + "',{method:'POST',headers:{'Authorization':'Bearer " + escape(token) + "'},body:JSON.stringify(b)})"
				+ ".then(function(r){return r.json().then(function(j){if(r.ok)location.href=" + done
				+ ";else document.getElementById('msg').textContent=j.message;});});}</script>");
	}

	/**
	 * Only the title is escaped here; callers escape what they put in body.
	 */
	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>"
				+ escape(title) + "</title></head><body><h3>" + escape(title) + "</h3>" + body + "</body></html>";
	}

	private static String escape(String s) {
		// & is replaced first so the entities added after it are not escaped again; null gives no
		// text.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * Parts without '=' or with an empty name are skipped, a repeated name keeps its last value,
	 * and '+' decodes to a space.
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
