// Stand-in for the music service, which can't be had: the catalogue (stubs/server/catalog.json) and the
// state the service keeps while it runs (accounts, sessions, SMS codes, favourites, song boxes), with
// one method per endpoint that the app calls. Field names are the ones the app's parsers read.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalog {
	/** Request parameters that are never filter categories. */
	private static final Set<String> NOT_FILTERS = new HashSet<String>(Arrays.asList("f", "size", "page", "sort", "token", "bduss"));
	/** Sessions keep [uid, ptoken, stoken] under their bduss. */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<String, Map<Integer, JsonObject>>();
	private final Map<Integer, JsonObject> users = new LinkedHashMap<Integer, JsonObject>();
	/** Per uid and kind (song, album, artist, box, show): favourite ids, newest first. */
	private final Map<Integer, Map<String, LinkedList<Integer>>> favs = new HashMap<Integer, Map<String, LinkedList<Integer>>>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	final List<JsonObject> feedback = new ArrayList<JsonObject>();
	private final JsonObject root;
	private final SecureRandom random = new SecureRandom();
	private String base = "";

	/**
	 * The catalogue file is read once, here, and never written back, so accounts, sessions, codes,
	 * favourites and box edits live only in these maps and end with the process, where the service
	 * keeps them.
	 */
	Catalog(String path) throws IOException {
		Reader in = new InputStreamReader(Files.newInputStream(Paths.get(path)), "UTF-8");
		try {
			root = JsonParser.parseReader(in).getAsJsonObject();
		} finally {
			in.close();
		}
		for (String t : new String[] {"artists", "albums", "songs", "videos", "tabs", "boxes", "users"}) {
			Map<Integer, JsonObject> m = t.equals("users") ? users : new LinkedHashMap<Integer, JsonObject>();
			for (JsonElement e : root.getAsJsonArray(t)) {
				m.put(num(e.getAsJsonObject(), t.equals("users") ? "uid" : "id"), e.getAsJsonObject());
			}
			tables.put(t, m);
		}
		for (JsonObject s : table("songs").values()) {
			s.addProperty("date", str(album(s), "date"));
		}
	}

	// ---- small helpers ----

	private Map<Integer, JsonObject> table(String name) {
		return tables.get(name);
	}

	static int num(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
	}

	static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
					: new JsonPrimitive(v.toString()));
		}
		return o;
	}

	static JsonObject code(String errorCode) {
		return obj("mErrorCode", errorCode);
	}

	private static JsonObject list(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return obj("mErrorCode", "0", "mItems", a, "mTotal", items.size());
	}

	private static <T> List<T> slice(List<T> l, int offset, int limit) {
		int from = Math.max(0, Math.min(offset, l.size()));
		return new ArrayList<T>(l.subList(from, (int) Math.min(l.size(), (long) from + Math.max(0, limit))));
	}

	private static List<Integer> ids(JsonObject o, String key) {
		List<Integer> l = new ArrayList<Integer>();
		if (o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				l.add(e.getAsInt());
			}
		}
		return l;
	}

	private static void setIds(JsonObject o, String key, List<Integer> l) {
		JsonArray a = new JsonArray();
		for (Integer i : l) {
			a.add(i);
		}
		o.add(key, a);
	}

	static String md5(String s, String charset) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName(charset)))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
	}

	private String pic(String kind, int id) {
		return base + "/pic/" + kind + "/" + id + ".png";
	}

	/** A catalogue link: a path on this server, or a full address as given. */
	private String link(String link) {
		return link.startsWith("/") ? base + link : link;
	}

	/** A lyric row's text: rows are [seconds, text], or plain text for an untimed lyric. */
	private static String line(JsonElement row) {
		return row.isJsonArray() ? row.getAsJsonArray().get(1).getAsString() : row.getAsString();
	}

	String app(String key) {
		return str(root.getAsJsonObject("app"), key);
	}

	JsonObject song(int id) {
		return table("songs").get(id);
	}

	JsonObject album(JsonObject song) {
		return table("albums").get(num(song, "album"));
	}

	JsonObject artist(JsonObject o) {
		return table("artists").get(num(o, "artist"));
	}

	// ---- views: every key any of the app's parsers reads for that kind of item ----

	JsonObject songView(JsonObject s) {
		int id = num(s, "id");
		JsonObject al = album(s), ar = artist(s);
		String cover = pic("album", num(al, "id")), video = num(s, "video") > 0 ? String.valueOf(num(s, "video")) : "";
		return obj("mSongId", id, "mTitle", str(s, "title"), "mSongTitle", str(s, "title"), "mAlias", str(s, "alias"),
				"mAuthor", str(ar, "name"), "mArtist", str(ar, "name"), "mAuthorId", num(ar, "id"), "mArtistId", num(ar, "id"),
				"mAlbum", str(al, "title"), "mAlbumTitle", str(al, "title"), "mAlbumId", num(al, "id"),
				"mPicBig", cover, "mPicSmall", cover, "mBigThumbnail", cover, "mHits", num(s, "hits"), "mSongOrder", num(s, "track"),
				"mSongVideoId", video, "mvideoId", video, "mFeat", "", "mFileLink", base + "/audio/" + id + ".wav",
				"mLrcLink", base + "/lrc/" + id + ".lrc", "mNoDown", num(s, "noDown"), "mSustain", num(s, "sustain") != 0,
				"mBuyLink", link(str(s, "buyLink")), "songId", id, "songName", str(s, "title"), "albumName", str(al, "title"), "artistId", num(ar, "id"),
				"artistName", str(ar, "name"), "artistCover", pic("artist", num(ar, "id")), "albumCover", cover,
				"issueDate", str(s, "date"));
	}

	JsonObject albumView(JsonObject a) {
		JsonObject ar = artist(a);
		int songs = 0;
		for (JsonObject s : table("songs").values()) {
			songs += num(s, "album") == num(a, "id") ? 1 : 0;
		}
		String cover = pic("album", num(a, "id"));
		return obj("mAlbumId", num(a, "id"), "mTitle", str(a, "title"), "mAlbum", str(a, "title"), "mAuthor", str(ar, "name"),
				"mArtist", str(ar, "name"), "mArtistId", num(ar, "id"), "mArtistUid", num(ar, "id"), "mArtistTingUid", num(ar, "id"),
				"mPicSmall", cover, "mPicBig", cover, "mBigThumbnail", cover, "mAuthorPic", pic("artist", num(ar, "id")),
				"mSongsTotal", songs, "mIssue", str(a, "date"), "mPublishTime", str(a, "date"), "mInfo", str(a, "info"),
				"mDetail", str(a, "info"), "mAlbumType", num(a.getAsJsonObject("tags"), "type"),
				"mAlbumLang", num(a.getAsJsonObject("tags"), "lang"), "mAlbumGenre", num(a.getAsJsonObject("tags"), "genre"),
				"mAlbumHits", num(a, "hits"), "mHits", num(a, "hits"), "mAlbumFavs", num(a, "favs") + favCount("album", num(a, "id")),
				"mArtistVideosTotal", count("videos", "artist", num(ar, "id")), "mSustain", num(a, "sustain") != 0, "mNoDown", 0,
				"mBuyLink", link(str(a, "buyLink")));
	}

	JsonObject artistView(JsonObject r) {
		int id = num(r, "id");
		int albums = count("albums", "artist", id);
		String avatar = pic("artist", id);
		return obj("mTingUid", id, "mArtistId", id, "mName", str(r, "name"), "mArtist", str(r, "name"), "mImageMiddle", avatar,
				"mAvatarSmall", avatar, "mAvatarMiddle", avatar, "mAvatar", avatar, "mBigThumbnail", avatar,
				"mDetail", str(r, "detail"), "mInfo", str(r, "detail"), "mFollowers", num(r, "followers") + favCount("artist", id),
				"mHits", num(r, "hits"), "mAlbumsTotal", albums, "mAlbumTotal", albums, "mSongsTotal", count("songs", "artist", id),
				"mVideosTotal", count("videos", "artist", id), "mSustain", false);
	}

	JsonObject videoView(JsonObject v) {
		JsonObject ar = artist(v);
		int id = num(v, "id"), sec = num(v, "seconds");
		String duration = String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60), cover = pic("video", id);
		return obj("videoId", id, "videoName", str(v, "title"), "videoCover", cover, "duration", duration,
				"videoHits", num(v, "hits"), "artistName", str(ar, "name"), "courseId", "0", "mVideoId", id,
				"mTitle", str(v, "title"), "mVideoHits", num(v, "hits"), "mDuration", duration, "mAuthor", str(ar, "name"),
				"mPicBig", cover);
	}

	JsonObject tabView(JsonObject t) {
		JsonObject ar = artist(song(num(t, "song")));
		return obj("mTabId", num(t, "id"), "mTabName", str(t, "name"), "mTitle", str(t, "name"), "mTags", str(t, "tagText"),
				"mSongbook", str(t, "songbook"), "mArtistName", str(ar, "name"));
	}

	JsonObject boxView(JsonObject b, Integer uid) {
		int id = num(b, "id"), owner = num(b, "owner");
		String cover = b.has("cover") ? base + str(b, "cover") : pic("box", id);
		String author = owner == 0 ? str(b, "author") : str(users.get(owner), "nickname");
		int songs = ids(b, "songs").size();
		return obj("boxId", id, "boxName", str(b, "name"), "boxCover", cover, "boxHits", num(b, "hits"),
				"boxIntro", str(b, "intro"), "boxStatus", b.get("public").getAsBoolean(), "songNum", songs,
				"addTime", str(b, "date"), "mAlbumId", id, "mTitle", str(b, "name"), "mHits", num(b, "hits"),
				"mArtistTingUid", owner, "mIsPublic", b.get("public").getAsBoolean(), "mAuthor", author, "mInfo", str(b, "intro"),
				"mPicBig", cover, "mAuthorCover", pic("user", owner), "mSongsTotal", songs,
				"mFavStatus", uid != null && favList(uid, "box").contains(id), "mFavs", num(b, "favs") + favCount("box", id));
	}

	private int count(String table, String key, int value) {
		int n = 0;
		for (JsonObject o : table(table).values()) {
			n += num(o, key) == value ? 1 : 0;
		}
		return n;
	}

	private List<JsonObject> songViews(Collection<Integer> songIds) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (Integer id : songIds) {
			if (song(id) != null) {
				l.add(songView(song(id)));
			}
		}
		return l;
	}

	private List<JsonObject> view(String kind, Collection<JsonObject> items, Integer uid) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : items) {
			l.add(kind.equals("song") ? songView(o) : kind.equals("album") ? albumView(o) : kind.equals("artist") ? artistView(o)
					: kind.equals("video") ? videoView(o) : kind.equals("tab") ? tabView(o) : boxView(o, uid));
		}
		return l;
	}

	private static String tableOf(String kind) {
		return kind.equals("box") ? "boxes" : kind + "s";
	}

	// ---- filtering, sorting, paging ----

	private static boolean matches(JsonObject tags, Map<String, String> params) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			int v = e.getValue() == null ? 0 : toInt(e.getValue(), 0);
			if (v != 0 && !NOT_FILTERS.contains(e.getKey()) && num(tags, e.getKey()) != v) {
				return false;
			}
		}
		return true;
	}

	/** Sorts by the order the kind's "sort" filter option names ("hits" or "date"); newest first by default. */
	private List<JsonObject> sorted(String kind, Collection<JsonObject> items, int sortId) {
		String order = "date";
		for (JsonElement e : root.getAsJsonObject("filters").getAsJsonArray(kind)) {
			JsonObject f = e.getAsJsonObject();
			if (str(f, "category").equals("sort") && num(f, "id") == sortId) {
				order = str(f, "order");
			}
		}
		final boolean byHits = order.equals("hits");
		List<JsonObject> l = new ArrayList<JsonObject>(items);
		Collections.sort(l, (a, b) -> byHits ? num(b, "hits") - num(a, "hits") : str(b, "date").compareTo(str(a, "date")));
		return l;
	}

	private List<JsonObject> publicBoxes() {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject b : table("boxes").values()) {
			if (b.get("public").getAsBoolean()) {
				l.add(b);
			}
		}
		return l;
	}

	JsonObject filters(String kind) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : root.getAsJsonObject("filters").getAsJsonArray(kind)) {
			JsonObject f = e.getAsJsonObject();
			boolean sort = str(f, "category").equals("sort");
			l.add(obj("category", str(f, "category"), "id", num(f, "id"), "name", sort ? obj("name", str(f, "name")) : str(f, "name")));
		}
		return list(l);
	}

	JsonObject filterList(String kind, Map<String, String> p, Integer uid) {
		List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonObject o : kind.equals("box") ? publicBoxes() : table(tableOf(kind)).values()) {
			if (matches(o.getAsJsonObject("tags"), p)) {
				hits.add(o);
			}
		}
		int size = toInt(p.get("size"), 15), page = Math.max(1, toInt(p.get("page"), 1));
		return list(view(kind, slice(sorted(kind, hits, toInt(p.get("sort"), 0)), (page - 1) * size, size), uid));
	}

	/** The most played items of a kind: recommendations and the chart. */
	JsonObject top(String kind, int offset, int limit, Integer uid) {
		Collection<JsonObject> all = kind.equals("box") ? publicBoxes() : table(tableOf(kind)).values();
		List<JsonObject> l = new ArrayList<JsonObject>(all);
		Collections.sort(l, (a, b) -> num(b, "hits") - num(a, "hits"));
		return list(view(kind, slice(l, offset, limit), uid));
	}

	// ---- catalogue endpoints ----

	JsonObject banners() {
		JsonObject b = root.getAsJsonObject("banners");
		JsonArray items = new JsonArray();
		int i = 0;
		for (JsonElement e : b.getAsJsonArray("items")) {
			JsonObject o = e.getAsJsonObject();
			items.add(obj("mLink", link(str(o, "link")), "mName", str(o, "name"),
					"mPicUrl", pic("banner", ++i), "mType", num(o, "type")));
		}
		return obj("mErrorCode", "0", "mWidth", num(b, "width"), "mHeight", num(b, "height"), "mItems", items);
	}

	JsonObject albumInfo(int id) {
		JsonObject a = table("albums").get(id);
		if (a == null) {
			return code("-1");
		}
		List<JsonObject> songs = new ArrayList<JsonObject>();
		for (JsonObject s : table("songs").values()) {
			if (num(s, "album") == id) {
				songs.add(s);
			}
		}
		Collections.sort(songs, (x, y) -> num(x, "track") - num(y, "track"));
		JsonObject o = albumView(a);
		o.add("mItems", list(view("song", songs, null)).get("mItems"));
		o.addProperty("mErrorCode", "0");
		return o;
	}

	JsonObject boxAsAlbum(int id, Integer uid) {
		JsonObject b = table("boxes").get(id);
		if (b == null || !b.get("public").getAsBoolean() && (uid == null || num(b, "owner") != uid)) {
			return code("-1");
		}
		JsonObject o = boxView(b, uid);
		o.add("mItems", list(songViews(ids(b, "songs"))).get("mItems"));
		o.addProperty("mErrorCode", "0");
		return o;
	}

	JsonObject artistInfo(int id) {
		JsonObject r = table("artists").get(id);
		if (r == null) {
			return code("-1");
		}
		JsonObject o = artistView(r);
		o.addProperty("mErrorCode", "0");
		return o;
	}

	/** Songs, albums or videos of one artist, hottest first. */
	JsonObject byArtist(String kind, int artistId, int offset, int limit) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject o : table(tableOf(kind)).values()) {
			if (num(o, "artist") == artistId) {
				l.add(o);
			}
		}
		Collections.sort(l, (a, b) -> num(b, "hits") - num(a, "hits"));
		return list(view(kind, slice(l, offset, limit), null));
	}

	JsonObject songInfo(int id) {
		JsonObject s = song(id);
		if (s == null) {
			return code("-1");
		}
		JsonObject o = songView(s);
		String link = str(o, "mFileLink");
		JsonArray urls = new JsonArray();
		urls.add(obj("mFileLink", link, "mHQDownLink", link, "mSQDownLink", link, "fileLink", link, "auditionUrl", link,
				"fileBitrate", String.valueOf(Media.RATE * 8 / 1000), "fileExt", "wav", "fileSize", Media.wavSize(num(s, "seconds"))));
		o.add("mSongUrls", urls);
		StringBuilder text = new StringBuilder();
		for (JsonElement row : s.getAsJsonArray("lyric")) {
			text.append(line(row)).append("\r\n");
		}
		o.addProperty("mText", text.toString());
		o.addProperty("mErrorCode", "0");
		return o;
	}

	/** The song with the boxes that hold it (the public ones, and the asking user's own). */
	JsonObject songDetail(int id, Integer uid) {
		JsonObject s = song(id);
		if (s == null) {
			return code("-1");
		}
		JsonObject o = songView(s);
		JsonArray boxes = new JsonArray();
		for (JsonObject b : table("boxes").values()) {
			if ((b.get("public").getAsBoolean() || uid != null && num(b, "owner") == uid) && ids(b, "songs").contains(id)) {
				boxes.add(boxView(b, uid));
			}
		}
		o.add("boxes", boxes);
		o.addProperty("mErrorCode", "0");
		return o;
	}

	/** LRC text with one [mm:ss.xx] tag per timed lyric row; an untimed row is its plain line. */
	String lrc(int id) {
		JsonObject s = song(id);
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (JsonElement e : s.getAsJsonArray("lyric")) {
			if (e.isJsonArray()) {
				int cs = Math.round(e.getAsJsonArray().get(0).getAsFloat() * 100);
				sb.append(String.format(Locale.US, "[%02d:%02d.%02d]", cs / 6000, cs / 100 % 60, cs % 100));
			}
			sb.append(line(e)).append("\r\n");
		}
		return sb.toString();
	}

	int seconds(int songId) {
		return num(song(songId), "seconds");
	}

	JsonObject search(String kind, String q, int pageNo, int pageSize) {
		String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> found = new ArrayList<JsonObject>();
		String table = kind.equals("singer") ? "artists" : kind.equals("sheet") ? "tabs" : kind.equals("lyric") ? "songs" : kind + "s";
		for (JsonObject o : table(table).values()) {
			String hay;
			if (kind.equals("lyric")) {
				StringBuilder text = new StringBuilder();
				for (JsonElement row : o.getAsJsonArray("lyric")) {
					String line = line(row);
					if (!needle.isEmpty() && line.toLowerCase(Locale.ROOT).contains(needle)) {
						text.append(text.length() > 0 ? " " : "").append(line);
					}
				}
				if (text.length() > 0) {
					JsonObject v = songView(o);
					v.addProperty("mText", text.toString());
					found.add(v);
				}
				continue;
			} else if (kind.equals("song")) {
				hay = str(o, "title") + " " + str(artist(o), "name") + " " + str(album(o), "title");
			} else if (kind.equals("sheet")) {
				hay = str(o, "name") + " " + str(o, "songbook") + " " + str(artist(song(num(o, "song"))), "name");
			} else {
				hay = str(o, o.has("title") ? "title" : "name") + " " + str(artist(o), "name");
			}
			if (!needle.isEmpty() && hay.toLowerCase(Locale.ROOT).contains(needle)) {
				found.add(kind.equals("song") ? songView(o) : kind.equals("album") ? albumView(o) : kind.equals("singer")
						? artistView(o) : kind.equals("sheet") ? tabView(o) : videoView(o));
			}
		}
		int size = pageSize > 0 ? pageSize : 14;
		List<JsonObject> page = slice(found, (Math.max(1, pageNo) - 1) * size, size);
		JsonObject o = list(page);
		o.addProperty("mRnNum", page.size());
		o.addProperty("mPagesTotal", (found.size() + size - 1) / size);
		o.addProperty("mQuery", q == null ? "" : q);
		o.addProperty("mIsAlbum", kind.equals("album"));
		o.addProperty("mIsArtist", kind.equals("singer"));
		o.addProperty("mIsSongList", false);
		return o;
	}

	JsonObject radioCategories() {
		JsonArray cats = new JsonArray();
		for (JsonElement e : root.getAsJsonArray("radio")) {
			JsonObject c = e.getAsJsonObject();
			JsonArray items = new JsonArray();
			if (c.has("channels")) {
				for (JsonElement ch : c.getAsJsonArray("channels")) {
					JsonObject o = ch.getAsJsonObject();
					items.add(obj("mName", str(o, "name"), "mThumb", pic("channel", num(o, "id")), "mChannelId", num(o, "id")));
				}
			}
			for (Integer id : ids(c, "artists")) {
				JsonObject ar = table("artists").get(id);
				items.add(obj("mName", str(ar, "name"), "mAvatar", pic("artist", id), "mArtistId", id));
			}
			cats.add(obj("mTitle", str(c, "title"), "mCid", num(c, "cid"), "mItems", items));
		}
		return obj("mErrorCode", "0", "mItems", cats);
	}

	/** The songs a channel's filter selects, hottest first. */
	JsonObject channelSongs(int channelId, int offset, int limit) {
		for (JsonElement e : root.getAsJsonArray("radio")) {
			JsonObject c = e.getAsJsonObject();
			for (JsonElement ch : c.has("channels") ? c.getAsJsonArray("channels") : new JsonArray()) {
				if (num(ch.getAsJsonObject(), "id") != channelId) {
					continue;
				}
				Map<String, String> filter = new HashMap<String, String>();
				for (Map.Entry<String, JsonElement> f : ch.getAsJsonObject().getAsJsonObject("filter").entrySet()) {
					filter.put(f.getKey(), f.getValue().getAsString());
				}
				List<JsonObject> l = new ArrayList<JsonObject>();
				for (JsonObject s : sorted("song", table("songs").values(), 1)) {
					if (matches(s.getAsJsonObject("tags"), filter)) {
						l.add(s);
					}
				}
				return list(view("song", slice(l, offset, limit), null));
			}
		}
		return list(new ArrayList<JsonObject>());
	}

	JsonObject version() {
		JsonObject u = root.getAsJsonObject("update");
		String url = str(u, "url");
		return obj("versionName", str(u, "versionName"), "versionCode", num(u, "versionCode"),
				"url", url.startsWith("/") ? base + url : url, "description", str(u, "description"));
	}

	// ---- accounts ----

	void setBase(String base) {
		this.base = base;
	}

	/** The signed-in uid: bduss names a session and token is md5(bduss + salt), as UrlConfig.buildUrl sends them. */
	Integer user(Map<String, String> p) {
		String bduss = p.get("bduss");
		String[] s = bduss == null ? null : sessions.get(bduss);
		return s != null && md5(bduss + app("signSalt"), "UTF-8").equals(p.get("token")) ? Integer.valueOf(s[0]) : null;
	}

	private JsonObject findUser(String name) {
		for (JsonObject u : users.values()) {
			if (name != null && !name.isEmpty() && (name.equals(str(u, "uname")) || name.equals(str(u, "phone")) || name.equals(str(u, "email")))) {
				return u;
			}
		}
		return null;
	}

	private JsonObject loginReply(String errNo, JsonObject u) {
		if (u == null) {
			return obj("mErrNo", errNo, "mBduss", "", "mUid", "", "mUname", "", "mNeedVcode", "", "mVcodeStr", "");
		}
		String bduss = hex(32), ptoken = hex(16), stoken = hex(16);
		sessions.put(bduss, new String[] {String.valueOf(num(u, "uid")), ptoken, stoken});
		return obj("mErrNo", errNo, "mBduss", bduss, "mPtoken", ptoken, "mStoken", stoken, "mUid", String.valueOf(num(u, "uid")),
				"mUname", str(u, "uname"), "mEmail", str(u, "email"), "mNeedVcode", "", "mVcodeStr", "", "mWeakpass", "");
	}

	/**
	 * LoginTask's sig: md5 over "k=v&..." in the given key order plus "&sign_key=", where the app signs a null value as
	 * "null". A null value reaches the form as a missing one (HttpClient 4.5) or as an empty one (4.0, Android's), so an
	 * empty value may stand for "" or "null".
	 */
	private boolean signed(Map<String, String> p, String charset, String... keys) {
		List<String> signedTexts = Collections.singletonList("");
		for (String k : keys) {
			List<String> next = new ArrayList<String>();
			for (String text : signedTexts) {
				String head = text + (text.isEmpty() ? "" : "&") + k + "=";
				next.add(head + p.get(k));
				if ("".equals(p.get(k))) {
					next.add(head + "null");
				}
			}
			signedTexts = next;
		}
		for (String text : signedTexts) {
			if (md5(text + "&sign_key=" + app("signKey"), charset).equals(p.get("sig"))) {
				return true;
			}
		}
		return false;
	}

	private static String unbase64(String s) {
		try {
			return new String(Base64.getDecoder().decode(s), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private boolean takeCode(String phone, String code) {
		if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
			return false;
		}
		smsCodes.remove(phone);
		return true;
	}

	JsonObject login(Map<String, String> p, boolean bySms) {
		if (!signed(p, "GBK", "appid", "cert_id", "clientid", "clientip", "crypttype", "isphone", "login_type", "password",
				"tpl", "username", "vcodestr", "verifycode")) {
			return loginReply("-2", null);
		}
		JsonObject u = findUser(p.get("username"));
		if (u == null) {
			return loginReply("2", null);
		}
		boolean ok = bySms ? takeCode(str(u, "phone"), p.get("password"))
				: str(u, "password").equals(unbase64(p.get("password") == null ? "" : p.get("password")));
		return loginReply(ok ? "0" : "4", ok ? u : null);
	}

	JsonObject logout(Map<String, String> p) {
		if (!signed(p, "UTF-8", "appid", "bdstoken", "bduss", "ptoken", "stoken", "tpl")) {
			return obj("mErrNo", "-2");
		}
		String[] s = sessions.get(p.get("bduss"));
		String errNo = s == null ? "1" : !md5(p.get("bduss") + app("signKey"), "UTF-8").equals(p.get("bdstoken")) ? "2"
				: !s[1].equals(p.get("ptoken")) ? "3" : "0";
		if (errNo.equals("0")) {
			sessions.remove(p.get("bduss"));
		}
		return obj("mErrNo", errNo, "mBduss", "", "mUid", "", "mUname", "");
	}

	JsonObject register(Map<String, String> p) {
		if (!signed(p, "GBK", "appid", "cert_id", "clientid", "clientip", "crypttype", "password", "sex", "tpl", "username",
				"vcodestr", "verifycode")) {
			return loginReply("-2", null);
		}
		String name = p.get("username") == null ? "" : p.get("username").trim(), password = unbase64(p.get("password") == null ? "" : p.get("password"));
		String errNo = name.isEmpty() ? "10" : findUser(name) != null ? "14" : password.isEmpty() ? "20" : password.length() < 6 ? "21" : "0";
		if (!errNo.equals("0")) {
			return loginReply(errNo, null);
		}
		int uid = Collections.max(users.keySet()) + 1;
		JsonObject u = obj("uid", uid, "uname", name, "nickname", name, "password", password,
				"phone", name.matches(Media.PHONE) ? name : "", "email", name.contains("@") ? name : "", "fans", 0, "wechat", "");
		users.put(uid, u);
		return loginReply("0", u);
	}

	JsonObject activate(Map<String, String> p) {
		String bduss = p.get("bduss");
		String[] s = bduss == null ? null : sessions.get(bduss);
		if (s == null || !md5(bduss + app("signSalt"), "UTF-8").equals(p.get("token"))) {
			return obj("mErrNo", "22001");
		}
		String nick = p.get("unick") == null ? "" : p.get("unick");
		if (nick.length() > 12) {
			return obj("mErrNo", "22006");
		}
		users.get(Integer.valueOf(s[0])).addProperty("nickname", nick);
		return obj("mErrNo", "22000");
	}

	/** Makes a code for the phone and keeps it; send_type decides whether the phone must be known or free. */
	JsonObject sendCode(String phone, String type) {
		if (phone == null || !phone.matches(Media.PHONE)) {
			return code("3");
		}
		JsonObject owner = findUser(phone);
		if ("register".equals(type) && owner != null) {
			return code("4");
		}
		if (("login".equals(type) || "resetpw".equals(type)) && owner == null) {
			return code("2");
		}
		if (!"register".equals(type) && !"login".equals(type) && !"resetpw".equals(type)) {
			return code("1");
		}
		// Unlike the service, no text message goes out: the six-digit code is only stored under
		// the phone, and smsCode reads it back.
		smsCodes.put(phone, String.format(Locale.US, "%06d", random.nextInt(1000000)));
		return code("0");
	}

	String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	JsonObject profile(int uid) {
		JsonObject u = users.get(uid);
		int boxes = 0;
		for (JsonObject b : table("boxes").values()) {
			boxes += num(b, "owner") == uid ? 1 : 0;
		}
		return obj("mErrorCode", "0", "mUid", String.valueOf(uid), "mUname", str(u, "uname"), "mNickname", str(u, "nickname"),
				"mAvatarBig", pic("user", uid), "mArtistNum", favList(uid, "artist").size(), "mEmail", str(u, "email"),
				"mPhone", str(u, "phone"), "mFansNum", num(u, "fans"), "mBoxNum", boxes, "mBindWechat", !str(u, "wechat").isEmpty());
	}

	JsonObject changePassword(int uid, String oldPassword, String newPassword) {
		JsonObject u = users.get(uid);
		if (!str(u, "password").equals(oldPassword)) {
			return code("5");
		}
		if (newPassword == null || newPassword.isEmpty()) {
			return code("-1");
		}
		u.addProperty("password", newPassword);
		return code("0");
	}

	JsonObject changePasswordByPhone(int uid, String smsCode, String newPassword) {
		JsonObject u = users.get(uid);
		if (!takeCode(str(u, "phone"), smsCode)) {
			return code("1");
		}
		if (newPassword == null || newPassword.isEmpty()) {
			return code("-1");
		}
		u.addProperty("password", newPassword);
		return code("0");
	}

	JsonObject changePhone(int uid, String phone, String smsCode) {
		if (phone == null || !phone.matches(Media.PHONE)) {
			return code("3");
		}
		JsonObject other = findUser(phone);
		if (other != null && num(other, "uid") != uid) {
			return code("4");
		}
		if (!takeCode(phone, smsCode)) {
			return code("1");
		}
		users.get(uid).addProperty("phone", phone);
		return code("0");
	}

	JsonObject changeEmail(int uid, String email, String password) {
		JsonObject u = users.get(uid);
		if (!str(u, "password").equals(password)) {
			return code("5");
		}
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return code("7");
		}
		JsonObject other = findUser(email);
		if (other != null && other != u) {
			return code("6");
		}
		u.addProperty("email", email);
		return code("0");
	}

	/** WeChat sign-in is not rebuilt: a code stands for the WeChat account "wx-" + code. */
	JsonObject wechat(String action, Map<String, String> p, Integer uid) {
		String openid = action.equals("wechatreg") ? p.get("openid") : "wx-" + p.get("code");
		JsonObject bound = null;
		for (JsonObject u : users.values()) {
			bound = openid.equals(str(u, "wechat")) ? u : bound;
		}
		if (action.equals("wechatlogin")) {
			JsonObject r = loginReply(bound != null ? "0" : "2", bound);
			// No WeChat profile is fetched, so every code gets the same fixed nickname and sex 0,
			// where the service returns the account's own.
			r.add("mWxUser", obj("openid", openid, "unionid", openid, "nickname", "微信用户", "sex", 0));
			return r;
		}
		if (bound != null) {
			return loginReply("1", null);
		}
		JsonObject u;
		if (action.equals("wechatbind")) {
			if (uid == null) {
				return loginReply("-1", null);
			}
			u = users.get(uid);
		} else {
			int id = Collections.max(users.keySet()) + 1;
			String nick = p.get("nickname") == null ? "wx" + id : p.get("nickname");
			u = obj("uid", id, "uname", "wx" + id, "nickname", nick, "password", "", "phone", "", "email", "", "fans", 0);
			users.put(id, u);
		}
		u.addProperty("wechat", openid);
		return loginReply("0", u);
	}

	// ---- favourites ----

	private LinkedList<Integer> favList(int uid, String kind) {
		Map<String, LinkedList<Integer>> m = favs.get(uid);
		if (m == null) {
			favs.put(uid, m = new HashMap<String, LinkedList<Integer>>());
		}
		LinkedList<Integer> l = m.get(kind);
		if (l == null) {
			m.put(kind, l = new LinkedList<Integer>());
		}
		return l;
	}

	private int favCount(String kind, int id) {
		int n = 0;
		for (Map<String, LinkedList<Integer>> m : favs.values()) {
			n += m.containsKey(kind) && m.get(kind).contains(id) ? 1 : 0;
		}
		return n;
	}

	/** Adds (newest first) or, with cancel, removes one favourite; kind "show" is the liked songs. */
	JsonObject setFavorite(int uid, String kind, String id, boolean cancel) {
		int n = toInt(id == null ? "" : id, 0);
		String table = kind.equals("show") ? "songs" : tableOf(kind);
		if (table(table).get(n) == null) {
			return code("-1");
		}
		LinkedList<Integer> l = favList(uid, kind);
		l.remove(Integer.valueOf(n));
		if (!cancel) {
			l.addFirst(n);
		}
		return code("0");
	}

	JsonObject favorites(int uid, String kind, int offset, int limit) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		String table = kind.equals("show") ? "songs" : tableOf(kind);
		for (Integer id : favList(uid, kind)) {
			if (table(table).get(id) != null) {
				items.add(table(table).get(id));
			}
		}
		return list(view(kind.equals("show") ? "song" : kind, slice(items, offset, limit), uid));
	}

	// ---- the user's own boxes ----

	private JsonObject ownBox(int uid, String id) {
		JsonObject b = table("boxes").get(toInt(id == null ? "" : id, 0));
		return b != null && num(b, "owner") == uid ? b : null;
	}

	JsonObject userBoxes(int uid, int offset, int limit) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject b : table("boxes").values()) {
			if (num(b, "owner") == uid) {
				l.add(0, b);
			}
		}
		return list(view("box", slice(l, offset, limit), uid));
	}

	JsonObject userBoxInfo(int uid, String id) {
		JsonObject b = table("boxes").get(toInt(id == null ? "" : id, 0));
		if (b == null || num(b, "owner") != uid && !b.get("public").getAsBoolean()) {
			return code("-1");
		}
		JsonObject o = boxView(b, uid);
		JsonArray songs = new JsonArray();
		for (JsonObject s : songViews(ids(b, "songs"))) {
			songs.add(s);
		}
		o.add("songList", songs);
		o.addProperty("mErrorCode", "0");
		return o;
	}

	/** /box/boxm: boxId + songIds adds, boxId + songIds + action=cancel removes, name + songIds creates a box. */
	JsonObject boxSongs(int uid, Map<String, String> p) {
		List<Integer> songIds = new ArrayList<Integer>();
		for (String s : (p.get("songIds") == null ? "" : p.get("songIds")).split(",")) {
			if (song(toInt(s, 0)) != null && !songIds.contains(toInt(s, 0))) {
				songIds.add(toInt(s, 0));
			}
		}
		if (p.get("boxId") == null && p.get("name") != null && !p.get("name").trim().isEmpty()) {
			if (songIds.size() > num(root.getAsJsonObject("app"), "maxBoxSongs")) {
				return code("9");
			}
			int id = Collections.max(table("boxes").keySet()) + 1;
			JsonObject b = obj("id", id, "name", p.get("name").trim(), "owner", uid, "intro", "", "public", true, "hits", 0,
					"favs", 0, "date", today(), "tags", new JsonObject());
			setIds(b, "songs", songIds);
			table("boxes").put(id, b);
			JsonObject r = code("0");
			r.addProperty("boxId", id);
			return r;
		}
		JsonObject b = ownBox(uid, p.get("boxId"));
		if (b == null) {
			return code("-1");
		}
		List<Integer> have = ids(b, "songs");
		if ("cancel".equals(p.get("action"))) {
			have.removeAll(songIds);
		} else {
			songIds.removeAll(have);
			if (songIds.isEmpty()) {
				return code("8");
			}
			if (have.size() + songIds.size() > num(root.getAsJsonObject("app"), "maxBoxSongs")) {
				return code("9");
			}
			have.addAll(songIds);
		}
		setIds(b, "songs", have);
		return code("0");
	}

	JsonObject deleteBox(int uid, String id) {
		JsonObject b = ownBox(uid, id);
		if (b == null) {
			return code("-1");
		}
		table("boxes").remove(num(b, "id"));
		for (Map<String, LinkedList<Integer>> m : favs.values()) {
			if (m.containsKey("box")) {
				m.get("box").remove(Integer.valueOf(num(b, "id")));
			}
		}
		return code("0");
	}

	/** The box form (USER_HOST/api/box): name, intro, status (1 public) and an optional cover image. */
	JsonObject editBox(int uid, String id, Map<String, String> p, byte[] cover) {
		JsonObject b = ownBox(uid, id);
		if (b == null) {
			return code("-1");
		}
		if (p.get("name") != null && !p.get("name").trim().isEmpty()) {
			b.addProperty("name", p.get("name").trim());
		}
		if (p.get("intro") != null) {
			b.addProperty("intro", p.get("intro"));
		}
		if (p.get("status") != null) {
			b.addProperty("public", p.get("status").equals("1") || p.get("status").equals("true"));
		}
		if (cover != null && cover.length > 0) {
			String path = "/pic/upload/box" + num(b, "id") + "-" + (uploads.size() + 1) + ".png";
			uploads.put(path, cover);
			b.addProperty("cover", path);
		}
		return code("0");
	}
}
