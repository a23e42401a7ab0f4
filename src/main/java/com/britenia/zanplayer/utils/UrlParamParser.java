package com.britenia.zanplayer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParamParser {

	/**
	 * The query of url as a map, names and values URL-decoded as UTF-8, e.g.
	 * "zanplayer://openHome?type=1&id=42" gives {type=1, id=42}. A name without '=' maps to "",
	 * a repeated name keeps its last value, and the fragment after '#' is ignored. A url without a
	 * query gives an empty map; null gives null.
	 */
	public static Map<String, String> extractQueryParams(String url) {
		if (url == null) {
			return null;
		}
		Map<String, String> params = new HashMap<String, String>();
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		String query = url.substring(start + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}
}
