/*
 * An event value holding an int id and an optional payload, together with four groups of int id
 * constants. The constructor is private and there are no setters, so an event is made only through
 * the two static factories and never changes after that. Each group uses its own numeric range,
 * but the ids are plain ints and nothing checks that they are unique. EventLogger reads these
 * nested classes by reflection, so any public static int added here gets a readable log name
 * automatically.
 */
package com.britenia.zanplayer.member.player.event;

public class PlayerEvent {
	private int eventId;
	private Object payload;

	private PlayerEvent() {
	}

	/**
	 * The payload stays null. EventLogger prints such an event with an empty payload when its id
	 * has a name.
	 */
	public static PlayerEvent of(int eventId) {
		PlayerEvent ue = new PlayerEvent();
		ue.eventId = eventId;
		return ue;
	}

	/**
	 * The payload is stored as given, null included. It is typed Object, so a receiver must cast
	 * it to whatever type the sender used.
	 */
	public static PlayerEvent ofPayload(int eventId, Object message) {
		PlayerEvent ue = new PlayerEvent();
		ue.eventId = eventId;
		ue.payload = message;
		return ue;
	}

	public int getEventId() {
		return eventId;
	}

	public Object getPayload() {
		return payload;
	}


	/** 针对控制层的事件 */
	public static final class UiEvents {
		/**
		 * UI ids lie between 10000 and 10802, except UI_30800 below.
		 */
		public static final int UI_10031 = 10031;
		public static final int UI_10032 = 10032;
		
		public static final int UI_10101 = 10101;
		public static final int UI_10102 = 10102;
		public static final int UI_10103 = 10103;
		public static final int UI_10104 = 10104;
		public static final int UI_10105 = 10105;
		public static final int UI_10106 = 10106;
		public static final int UI_10107 = 10107;
		
		public static final int UI_10201 = 10201;
		public static final int UI_10202 = 10202;
		public static final int UI_10203 = 10203;
		
		public static final int UI_10501 = 10501;
		
		public static final int UI_10601 = 10601;
		public static final int UI_10602 = 10602;
		
		public static final int UI_10701 = 10701;
		
		/**
		 * Has the same value as PluginEvents.PLUGIN_30800, so an event with id 30800 matches both
		 * constants in any switch or equality test.
		 */
		public static final int UI_30800 = 30800;
		public static final int UI_10801 = 10801;
		public static final int UI_10802 = 10802;

		public static final int UI_10000 = 10000;
		public static final int UI_10001 = 10001;
		public static final int UI_10002 = 10002;
		public static final int UI_10003 = 10003;
		public static final int UI_10004 = 10004;
		public static final int UI_10005 = 10005;
		public static final int UI_10006 = 10006;
		public static final int UI_10007 = 10007;
		public static final int UI_10009 = 10009;
		public static final int UI_10010 = 10010;
		public static final int UI_10011 = 10011;
		public static final int UI_10012 = 10012;
		public static final int UI_10013 = 10013;
		public static final int UI_10015 = 10015;
		public static final int UI_10016 = 10016;
		public static final int UI_10017 = 10017;
		public static final int UI_10018 = 10018;
		public static final int UI_10019 = 10019;
		public static final int UI_10020 = 10020;

		public static final int UI_10021 = 10021;
		public static final int UI_10022 = 10022;
		public static final int UI_10023 = 10023;
		public static final int UI_10024 = 10024;
		public static final int UI_10025 = 10025;
		public static final int UI_10026 = 10026;
		public static final int UI_10030 = 10030;
	}

	/** 针对播放层的事件 */
	public static final class PlayerEvents {
		/**
		 * Player ids run from 0 to 701. PLAYER_200 is the only id that EventLogger does not log.
		 */
		public static final int PLAYER_0 = 0;
		public static final int PLAYER_1 = 1;
		public static final int PLAYER_2 = 2;
		public static final int PLAYER_5 = 5;
		public static final int PLAYER_6 = 6;
		public static final int PLAYER_11 = 11;
		public static final int PLAYER_12 = 12;
		public static final int PLAYER_13 = 13;
		public static final int PLAYER_101 = 101;
		public static final int PLAYER_102 = 102;
		
		public static final int PLAYER_200 = 200;
		public static final int PLAYER_201 = 201;
		
		public static final int PLAYER_301 = 301;
		public static final int PLAYER_302 = 302;
		public static final int PLAYER_303 = 303;
		
		public static final int PLAYER_601 = 601;
		
		public static final int PLAYER_701 = 701;

	}

	/** 针对页面事件 */
	public static final class PageEvents {
		/**
		 * Page ids lie between 20000 and 20100.
		 */
		public static final int PAGE_20000 = 20000;
		public static final int PAGE_20001 = 20001;
		public static final int PAGE_20002 = 20002;
		public static final int PAGE_20003 = 20003;
		public static final int PAGE_20004 = 20004;

		
		public static final int PAGE_20005 = 20005;
		public static final int PAGE_20006 = 20006;
		public static final int PAGE_20007 = 20007;
		public static final int PAGE_20008 = 20008;
		public static final int PAGE_20012 = 20012;
		public static final int PAGE_20013 = 20013;
		public static final int PAGE_20014 = 20014;
		public static final int PAGE_20015 = 20015;

		public static final int PAGE_20100 = 20100;
		
	}
	/** 针对插件类事件 */
	public static final class PluginEvents {
		
		/**
		 * Plugin ids lie between 30399 and 30800.
		 */
		public static final int PLUGIN_30399 = 30399;
		public static final int PLUGIN_30400 = 30400;
		
		public static final int PLUGIN_30401 = 30401;
		public static final int PLUGIN_30402 = 30402;
		public static final int PLUGIN_30403 = 30403;
		public static final int PLUGIN_30404 = 30404;
		
		public static final int PLUGIN_30405 = 30405;

		public static final int PLUGIN_30406 = 30406;
		public static final int PLUGIN_30407 = 30407;

		public static final int PLUGIN_30408 = 30408;

		public static final int PLUGIN_30409 = 30409;

		
		public static final int PLUGIN_30500 = 30500;
		public static final int PLUGIN_30501 = 30501;


		public static final int PLUGIN_30700 = 30700;
		/**
		 * Duplicates UiEvents.UI_30800. EventLogger's name table keeps this constant's name for
		 * 30800.
		 */
		public static final int PLUGIN_30800 = 30800;

	}
}
