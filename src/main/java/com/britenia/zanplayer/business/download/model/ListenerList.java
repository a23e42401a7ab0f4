/*
 * Fans each TaskListener callback out to every registered listener in registration order. It holds
 * the list's lock during dispatch, so adding or removing a listener from another thread waits for
 * a running notification to finish.
 */
package com.britenia.zanplayer.business.download.model;

import java.util.LinkedList;

public class ListenerList implements TaskListener
{
    LinkedList<TaskListener> listeners = new LinkedList();

    @Override
    public void onTaskProgress(DownloadTask task)
    {
        synchronized (listeners)
        {
            for (TaskListener listener : listeners)
            {
                listener.onTaskProgress(task);
            }
        }
    }

    @Override
    public void onTaskError(DownloadTask task, Exception excep)
    {
        synchronized (listeners)
        {
            for (TaskListener listener : listeners)
            {
                listener.onTaskError(task, excep);
            }
        }
    }

    /**
     * Null, and any listener equal to one already held, are ignored, so registering twice has no
     * effect.
     */
    public void addListener(TaskListener newListener)
    {
        if (newListener == null)
            return;
        synchronized (listeners)
        {
            for (TaskListener listener : listeners)
            {
                if (listener.equals(newListener))
                    return;
            }
            listeners.add(newListener);
        }
    }

    /**
     * Removes only the first equal entry and returns right after remove(index), so the loop never
     * continues over the changed list.
     */
    public void removeListener(TaskListener oldListener)
    {
        if (oldListener == null)
            return;
        synchronized (listeners)
        {
            int index = 0;
            for (TaskListener listener : listeners)
            {
                if (listener.equals(oldListener))
                {
                    listeners.remove(index);
                    return;
                }
                index++;
            }
        }
    }

}
