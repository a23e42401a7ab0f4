/*
 * Keeps a shared set of weakly held listeners and sends connect, disconnect and change events to
 * them. The notify methods are protected, so within this code only
 * NetworkUtils.refreshNetworkState calls them. Each listener is wrapped in a WeakReference
 * registered on refQueue, so a listener its owner no longer holds can be collected without calling
 * removeListener. Cleared entries are skipped while notifying and are purged from the queue on the
 * next addListener.
 */
package com.britenia.zanplayer.component.net;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/***
 * 通知网络变换监听者
 *
 */
public class NetworkChangeNotifier {

	public interface Listener {
		public void onDisconnected(APN apn);
		public void onConnected(APN apn);
		public void onChanged(APN oldNet,APN newNet);
	}
	
	/**
	 * Collected listeners' references arrive here; only addListener drains it.
	 */
	protected ReferenceQueue<NetworkChangeNotifier.Listener> refQueue = new ReferenceQueue<>();
	protected ConcurrentLinkedQueue<WeakReference<NetworkChangeNotifier.Listener>> listeners = new ConcurrentLinkedQueue<>();

	private static NetworkChangeNotifier instance;

	/**
	 * Creates the one shared notifier on first use; synchronized so two first callers cannot each
	 * create one.
	 */
	public static synchronized NetworkChangeNotifier getInstance(){
		if(instance == null){
			instance = new NetworkChangeNotifier();
		}
		return instance;
	}
	
	protected NetworkChangeNotifier(){
	}
	
	protected void notifyChanged(APN oldNet, APN newNet){
		// The concurrent queue's iterator is weakly consistent, so a listener added or removed
		// during a callback does not cause a ConcurrentModificationException.
		for(WeakReference<Listener> ref : listeners){
			Listener listner = ref.get();
			if(listner != null){
				listner.onChanged(oldNet, newNet);
			}
		}
	}
	
	protected void notifyConnected(APN apn){
		for(WeakReference<Listener> ref : listeners){
			Listener listner = ref.get();
			if(listner != null){
				listner.onConnected(apn);
			}
		}
	}
	
	protected void notifyDisconnected(APN apn){
		for(WeakReference<Listener> ref : listeners){
			
			Listener listner = ref.get();
			if(listner != null){
				listner.onDisconnected(apn);
			}
		}
	}	
	
	public void addListener(Listener listener){
		if(listener == null){
			return ;
		}
		
		Reference<? extends Listener> ref = null;
		while((ref = refQueue.poll()) != null){
			listeners.remove(ref);
		}
		
		// Identity comparison makes adding the same listener twice a no-op; cleared references
		// return null and never match.
		for(WeakReference<Listener> ref1 : listeners){
			if(ref1.get() == listener){
				return;
			}
		}
		
		WeakReference<Listener> ref1 = new WeakReference<>(listener, refQueue);
		listeners.add(ref1);
	}
	
	public void removeListener(Listener listener){
		if(listener == null){
			return;
		}
		// Stops at the first match, relying on addListener having rejected duplicates.
		for(WeakReference<Listener> ref : listeners){
			if(ref.get() == listener){
				listeners.remove(ref);
				break;
			}
		}
	}

}
