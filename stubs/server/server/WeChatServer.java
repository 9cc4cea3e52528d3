// Stand-in for WeChat's sign-in server: the two endpoints that ActivityCallback asks, data in memory,
// served on the account server stand-in's port (engine.HostNetwork sends https://api.weixin.qq.com/ there).
// A code that it has not seen is a new WeChat user, whose openid and nickname are made from the code.
package server;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

final class WeChatServer {
	private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();	// access_token -> openid
	private final Map<String, String> nicknames = new ConcurrentHashMap<>();	// openid -> nickname

	/** /sns/oauth2/access_token: a code works once. */
	String accessToken(Map<String, String> q) {
		String code = q.getOrDefault("code", "");
		if (code.isEmpty()) return error(41008, "missing code");
		if (!usedCodes.add(code)) return error(40163, "code been used");
		String openid = "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		nicknames.putIfAbsent(openid, "WeChat " + code);
		String token = AccountServer.hex();
		tokens.put(token, openid);
		return AccountServer.json("access_token", token, "openid", openid, "expires_in", 7200);
	}

	/** /sns/userinfo: for a token that this server issued, with its openid. */
	String userInfo(Map<String, String> q) {
		String openid = tokens.get(q.getOrDefault("access_token", ""));
		if (openid == null) return error(40014, "invalid access_token");
		if (!openid.equals(q.get("openid"))) return error(40003, "invalid openid");
		return AccountServer.json("openid", openid, "nickname", nicknames.get(openid), "headimgurl", "");
	}

	private static String error(int code, String message) { return AccountServer.json("errcode", code, "errmsg", message); }
}
