/*
 * Fans each task event out to registered listeners in registration order, holding the list's lock
 * while delivering, adding and removing, so list changes never interleave with a delivery pass.
 * Entries are compared with equals, so one listener is stored at most once.
 */
package com.britenia.zanplayer.business.player;

import com.britenia.zanplayer.member.player.event.PlayerEvent;

import java.util.LinkedList;

public class CompositeListener implements TaskListener {

  LinkedList<TaskListener> listeners = new LinkedList<TaskListener>();

  @Override
  public void onTaskEvent(PlayerTask task, PlayerEvent event, long extra1, long extra2) {
    synchronized (listeners) {
      for (TaskListener listener : listeners) {
        listener.onTaskEvent(task, event, extra1, extra2);
      }
    }
  }

  public void addListener(TaskListener listener) {
    if (listener != null) {
      synchronized (listeners) {
        for (TaskListener each : listeners) {
          if (each.equals(listener)) {
            return;
          }
        }
        listeners.add(listener);
      }
    }
  }

  public void removeListener(TaskListener listener) {
    if(listener != null) {
      synchronized (listeners) {
        int i = 0;
        for (TaskListener each : listeners) {
          if(each.equals(listener)) {
            // Returning right after removal by index keeps the for-each iterator from advancing
            // over the modified list.
            listeners.remove(i);
            return;
          }
          i++;
        }
      }
    }
  }
}
