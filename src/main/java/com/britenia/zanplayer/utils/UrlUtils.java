package com.britenia.zanplayer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

	/**
	 * http: //www.host.example
	 * http: //www.host.example/download/view.html
	 */
	public static String getHost(String url) {
		if (url == null)
			return null;
		int p0 = url.indexOf("://");
		if (p0 < 0)
			return null;
		int p1 = p0 + 3;
		int p2 = url.indexOf('/', p1);
		int p3 = url.indexOf(':', p1);
		if (p2 >= 0) {
			// case-3 with Path, port == -1 or port > path
			if (p3 > 0 && p3 < p2)
				return url.substring(p1, p3);
			// case-2 without Path, with Port
			return url.substring(p1, p2);
		} else {
			// case-1 without Path, with Port
			if (p3 > 0)
				return url.substring(p1, p3);
			// case-0 without Port&Path
			// just "http://host.example"
			return url.substring(p1);
		}
	}

	/**
	 * Get filename from a url string or url file path
	 * Example:
	 * "http://host.example/b/c.file" -> should return "c.file"
	 * "/var/usr/data/c.file" -> "c.file"
	 * "http://host.example/b/c.file/" -> "http://host.example/b/c.file"
	 * "/var/usr/data/c.file/" -> "/var/usr/data/c.file"
	 * @param strFullname http://host.example/b/c.file or /var/usr/data/c.file
	 * @return c.file
	 */
	public static String getFileName(String strFullname)  {
		if (strFullname == null || strFullname.length() <= 0)
			return null;
		int pos = strFullname.lastIndexOf('/');
		if (pos >= 0) {
			if (pos < strFullname.length() - 1) {
				return strFullname.substring(pos + 1);
			} else {
				return strFullname.substring(0, pos);
			}
		}

		// Backslashes are only looked at when the name contains no '/'.
		pos = strFullname.lastIndexOf('\\');
		if (pos >= 0) {
			if (pos < strFullname.length() - 1) {
				return strFullname.substring(pos + 1);
			} else {
				return strFullname.substring(0, pos);
			}
		}

		return strFullname.substring(0);
	}

	/**
	 *	http://host.example			-> "/"
	 *	http://host.example/			-> "/"
	 *	http://host.example/test		-> /test
	 *	http://host.example/download/	-> /download/
	 */
	public static String getUrlPath(String url) {
		if (url == null)
			return null;
		int p0 = url.indexOf("://");
		// Input without a scheme is treated as a path and returned as is.
		if (p0 < 0)
			return new String(url);
		int p1 = p0 + 3;
		int p2 = url.indexOf('/', p1);
		return (p2 >= 0) ? url.substring(p2) : (new String("/"));
	}

	public static String encodeUrl(String url, String enc) {
		if (url == null)
			return null;
		if (enc == null)
			return new String(url);
		try {
			String x = URLEncoder.encode(url, enc);
			x = x.replace("%3A", ":");
			return x.replace("%2F", "/");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown encoding name returns the input unencoded.
			return new String(url);
		}
	}

}
