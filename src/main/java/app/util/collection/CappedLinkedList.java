/*
 * Bounded list that drops its oldest entry when full and keeps one cursor for cycling: getNext
 * walks forward and wraps to the start, previous walks back and wraps to the end. The cursor is
 * not adjusted by add or clear, so each method clamps it before use.
 */
package app.util.collection;

import java.util.Iterator;
import java.util.LinkedList;

public class CappedLinkedList<T> implements Iterable<T> {

	private final LinkedList<T> items;

	private int capacity;
	private int cursor = 0;

	public CappedLinkedList(int cappedSize) {
		this.capacity = cappedSize;
		this.items = new LinkedList<T>();
	}

	// 与最后一个元素相同时不重复添加，超出容量时移除最早的元素
	public void add(T item){
		// Duplicates are detected by reference, not equals, and only against the last item, so an
		// equal but distinct object, or a repeat of an older item, is still added.
		if(items.isEmpty() || items.getLast() != item) {
			items.add(item);
			if (items.size() > capacity)
				items.removeFirst();
		}
	}

	public int getCapacity(){
		return capacity;
	}

	public T getNext(){
		// An empty list reaches items.get(0) and throws IndexOutOfBoundsException, so check
		// isEmpty first.
		if (cursor > items.size() - 1) {
			cursor = 0;
		}
		final T item = items.get(cursor);
		cursor++;
		return item;
	}

	public void clear() {
		this.items.clear();
	}

	public void reset() {
		cursor = 0;
	}

	/**
	 * cursor sits after the last returned item: with [a,b,c], getNext returns a, then previous
	 * returns a again. An empty list gives null.
	 */
	public T previous() {
		if (items.isEmpty()) {
			return null;
		}
		if (cursor > items.size()) {
			cursor = items.size();
		}
		cursor--;
		if (cursor == -1) {
			cursor = items.size() - 1;
		}
		return items.get(cursor);
	}

	public void setCapacity(final int cappedSize) {
		if(cappedSize < 1){
			throw new IllegalArgumentException("A CappedLinkedList must have a size of at least 1");
		}
		this.capacity = cappedSize;
		while(this.size() > cappedSize){
			items.removeFirst();
		}
	}

	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return this.items.iterator();
	}

	public int size() {
		return items.size();
	}
}
