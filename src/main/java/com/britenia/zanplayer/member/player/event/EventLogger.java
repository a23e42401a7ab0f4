/*
 * Logs each PlayerEvent it handles through LogUtils under the tag PlayerEvent, except PLAYER_200.
 * When debug is on, the constructor uses reflection over the public constants of the four id
 * groups in PlayerEvent. It fills a static table that maps each id to its field name plus a group
 * suffix. handle uses that table to print a readable name, the payload, the Context's class name
 * and the current thread. handle always returns false.
 */
package com.britenia.zanplayer.member.player.event;

import android.content.Context;

import com.britenia.zanplayer.utils.log.LogUtils;

import app.common.core.ui.DisplayConstants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class EventLogger implements DispatcherAwareHandler {

	/**
	 * Shared by all instances and keyed by event id. It stays empty when DEBUG is false, so handle
	 * then always takes the unnamed logging branch.
	 */
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	private static final String TAG = "PlayerEvent";
	private static final boolean DEBUG = DisplayConstants.isDebugEnabled();
	private final Context context;
	private int level = 0;

	private EventDispatcher dispatcher;

	public EventLogger(Context context) {
		this.context = context;
		if (DEBUG) {
			for (Field f : PlayerEvent.PlayerEvents.class.getFields()) {
				try {
					NAMES.put(f.getInt(null), f.getName() + "(player)");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			for (Field f : PlayerEvent.UiEvents.class.getFields()) {
				try {
					NAMES.put(f.getInt(null), f.getName() + "(ui)");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			for (Field f : PlayerEvent.PageEvents.class.getFields()) {
				try {
					NAMES.put(f.getInt(null), f.getName() + "(page)");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			// This loop runs last, so an id used by more than one group keeps its plugin name. For
			// example, 30800 is both UI_30800 and PLUGIN_30800, and it ends up as
			// PLUGIN_30800(plugin).
			for (Field f : PlayerEvent.PluginEvents.class.getFields()) {
				try {
					NAMES.put(f.getInt(null), f.getName() + "(plugin)");
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override()
	public boolean handle(PlayerEvent message) {
		if (message.getEventId() != PlayerEvent.PlayerEvents.PLAYER_200) {
			if (NAMES.containsKey(message.getEventId())) {
				LogUtils.info(
						TAG,
						NAMES.get(message.getEventId()) + " " + message.getEventId() + " "
								+ (message.getPayload() == null ? "" : message.getPayload())
								+ " " + context.getClass().getSimpleName() + " "
								+ Thread.currentThread().getName());

			} else {
				// Unlike the named branch, this one prints a null payload as the text null and
				// does not log the thread name.
				LogUtils.info(TAG, message.getEventId() + " " + message.getPayload() + " "
						+ context.getClass().getSimpleName());
			}
		}
		switch (message.getEventId()) {
			case PlayerEvent.PlayerEvents.PLAYER_11:

				break;
			case PlayerEvent.PlayerEvents.PLAYER_201:

				break;

			default:
				break;
		}
		return false;
	}

	@Override
	public void setDispatcher(EventDispatcher eventProxy) {
		this.dispatcher = eventProxy;
	}
}
