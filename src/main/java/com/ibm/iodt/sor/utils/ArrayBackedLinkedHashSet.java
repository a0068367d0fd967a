package com.ibm.iodt.sor.utils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This is an implementation of the Set<E> and LRU queue. This class
 * is application specific and has methods that are specific to 
 * "queue" operations. For generic Set<E> operations on this LRU queue, 
 * you should wrap this class inside a HashSet<E> or LinkedHashSet<E>.
 * Note that "equals" behavior MUST adhere to the general "equals" 
 * contract, these are NOT look up methods. 
 * 
 * This is the low level data structure to support the HashMapCache. 
 * 
 * ArrayBackedLinkedHashSet is essentially a doubly linked list 
 * backed by an array. It uses internal indexes rather than the node 
 * objects of java's LinkedList. Index 0 is a sentinel entry whose next 
 * and prev point to the first and last elements.
 */
public class ArrayBackedLinkedHashSet<E> implements Set<E>{

	/** The number of elements in the queue  */
	protected int size;
	
	/**
	 * Length of objects, prev and next. Slot 0 is the sentinel, so elements live in slots 1..size
	 * and size always stays below capacity.
	 */
	protected int capacity;
	/** Mapping of objects to their index in the object array*/
	protected HashMap<E,Integer> indexMap;
	/** The objects in the queue */
	protected E[] objects;
	/** index mapping for the previous "older" element */
	protected int[] prev;
	/** index mapping for the next "younger" element */
	protected int[] next;

	
	/** 
	 * Construct a new LRU with the default capacity 
	 */
	public ArrayBackedLinkedHashSet() {
		this(10);		
	}
	
	
	/** 
	 * Construct a new LRU queue with specified size of an underlying array, internally a minimum
	 * of 10 elements will be used at a time.
	 * @param size The size of the queue in elements
	 * @throws NegativeArraySizeException if the size is invalid;
	 */	
	@SuppressWarnings("unchecked")
	public ArrayBackedLinkedHashSet(int size) {		
		this.size = 0;
		this.indexMap = new HashMap<E, Integer>();
		
		// Zero or negative sizes are rejected, and anything below 10 is raised to 10. A capacity
		// of 10 holds 9 elements because slot 0 is the sentinel.
		if (size<=0) throw new NegativeArraySizeException();
		if (size<10) {
			size = 10;		
		}
		
		capacity = size;
		objects = (E[]) new Object[capacity];
		prev = new int[capacity];
		// The zeroed next[0] and prev[0] make the sentinel point to itself, which is the empty
		// list.
		next = new int[capacity];
		//first entry is always main pointer row.
	}


	/** Compute the number of elements in the queue */	
	public int size() {
		return this.size;
	}	
	
	public boolean isEmpty() {
		if (size == 0) return true;
		return false;
	}

	/** The contains method for ground entities */
	public boolean contains(Object o) {
		// This is the containment mechanism for the queue
		return indexMap.containsKey(o);
	}

	/** The add method for ground entities */
	@SuppressWarnings("unchecked")
	public boolean add(E o) {
		if (indexMap.containsKey(o) == false) {

			// Elements occupy slots 1..size, so size is raised first and then becomes the new
			// element's slot.
			size++;
			//increase capacity as required
			if (size >= capacity) {
				// The arrays grow before slot size is written. With capacity 10, adding the tenth
				// element gives size 10, and the arrays grow to 15.
				int newCapacity = (capacity + (capacity >> 1));  //*1.5
				
				//expand new elements
				Object[] arr = new Object[newCapacity];
				System.arraycopy(objects, 0, arr, 0, capacity);
				objects = (E[]) arr;
								
				int[] arrInt = new int[newCapacity];
				System.arraycopy(prev, 0, arrInt, 0, capacity);
				prev = arrInt;
				
				arrInt = new int[newCapacity];
				System.arraycopy(next, 0, arrInt, 0, capacity);
				next = arrInt;
				
				capacity = newCapacity;
			}
			
			objects[size] = o;
			prev[size] = 0;
			// The element is inserted at the front. next[0] is read before it is overwritten; on
			// an empty list it is 0, so prev[0] becomes the new slot and the element is also last.
			next[size] = next[0];
			
			prev[next[0]] = size;
			next[0] = size;
		
			//save on map
			indexMap.put(o, size);

			return true;
		}
		return false;
	}


	/** The remove method for ground entities */
	public boolean remove(Object o) {
		Integer index = indexMap.get(o);
		if (index == null) {
			return false;
		}
			
		//remove object and fill in the hole
		next[prev[index]] = next[index];
		prev[next[index]] = prev[index];
		// The map entry goes before fillHole, which re-puts the element it moves with its new
		// slot.
		indexMap.remove(o);
		
		fillHole(index);
		
		return true;				
	}

	public boolean containsAll(Collection<?> c) {	
		return indexMap.keySet().containsAll(c);
	}

	public boolean addAll(Collection<? extends E> c) {		
		Iterator<? extends E> iter = c.iterator();
		boolean res = false;
		
		while (iter.hasNext()) {
			// add is called first so it runs for every element, even after res is already true.
			res = add(iter.next()) || res;
		}	
		
		return res;
		
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	public boolean removeAll(Collection<?> c) {
		Iterator<?> iter = c.iterator();
		boolean res = false;
		
		while (iter.hasNext()) {
			// remove is called first so it runs for every element.
			res = remove(iter.next()) || res;
		}		
		
		return res;	
		
	}

	public void clear() {
		// Resetting the sentinel empties the list. Stale prev and next values in other slots are
		// unreachable because only slots 1..size are used. Capacity is kept.
		next[0] = 0;
		prev[0] = 0;
		
		size = 0;
		indexMap.clear();
		Arrays.fill(objects, null);
	}

	/** 
	 * Move the element to the top of the queue.
	 */
	public boolean moveToFirst(Object o) {
		Integer index = indexMap.get(o);

		if (index == null) {
			//object is not found to be moved.
			return false;
		}
		
		//remove from current location
		next[prev[index]] = next[index];
		prev[next[index]] = prev[index];
		
		prev[index] = 0;
		next[index] = next[0];
		
		prev[next[0]] = index;
		next[0] = index;
		
		return true;
	}


	public E getFirst() throws NoSuchElementException {
		if (size==0) {
			throw new NoSuchElementException();
		}
		
		return objects[next[0]];
	}
	
	public E getLast() throws NoSuchElementException {
		if (size==0) {
			throw new NoSuchElementException();
		}

		return objects[prev[0]];
	}
	
	public E removeFirst() throws NoSuchElementException {
		if (size==0) {
			throw new NoSuchElementException();
		}
		
		int index = next[0];
		E obj = objects[index];
		
		// The second element, or the sentinel when this was the only one, becomes first.
		next[0] = next[index];
		prev[next[index]] = 0;
		
		indexMap.remove(obj);
		
		fillHole(index);
				
		return obj;
	}
	
	public E removeLast() throws NoSuchElementException {
		if (size==0) {
			throw new NoSuchElementException();
		}

		int index = prev[0];
		E obj = objects[index];
		
		prev[0] = prev[index];
		next[prev[index]] = 0;
		
		indexMap.remove(obj);
		
		fillHole(index);
				
		return obj;
	}
	
	/** Fills the hole at the given index by moving the last array entry into it */
	private void fillHole(int index) {
		// Keeps slots 1..size dense. The element in slot size moves into the hole, and its
		// neighbours and map entry are pointed at the new slot. Removing slot size itself moves
		// nothing. The caller must already have unlinked the element at index and dropped its map
		// entry.
		if (index < size) {
			objects[index] = objects[size];
			prev[index] = prev[size];
			next[index] = next[size];
			
			next[prev[index]] = index;
			prev[next[index]] = index;			
			
			indexMap.put(objects[index],index);
		} 		
		objects[size] = null;
		
		size--;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Set#iterator()
	 */
	public Iterator<E> iterator() {
		return new ArrayBackedLinkedHashSetIterator();
	}

	protected class ArrayBackedLinkedHashSetIterator implements Iterator<E> {
		/* the current index 0 == null element */
		protected int current = 0;
		protected boolean canRemove = false;

		public ArrayBackedLinkedHashSetIterator() {
			current = 0;
			canRemove = false;
		}
		
		public boolean hasNext() {
			if (next[current] != 0) {
				return true;
			}
			return false;
		}

		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// Iteration runs from first (most recently added or moved) to last, and ends on
			// returning to the sentinel.
			current = next[current];
			canRemove = true;
			return objects[current]; 			
		}

		public void remove() {
			// Only one removal is allowed per call to next().
			if (!canRemove) throw new IllegalStateException();
			canRemove = false;
				
			//remove the element from the list without breaking the iterator
			next[ prev[current] ] = next[current];
			prev[ next[current] ] = prev[current];
			indexMap.remove(objects[current]);

			//last in list replace to fill this hole
			int newCurrent = prev[current];
			
			fillHole(current);
			
			current = newCurrent;						
		}
		
	}
	
	
	/* (non-Javadoc)
	 * @see java.util.Set#toArray()
	 */
	public Object[] toArray() {
		return toArray(new Object[size]);		
	}

	/**
	 * Copies the elements into the array in list order, starting from the first element.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array) {
		if (array.length < size) {
			array = (T[]) Array.newInstance(array.getClass().getComponentType(), size);
		}		
		
		int current = 0;
				
		for(int i=0; i<size; i++) {
			// The walk starts at the sentinel, so the array is in list order, first to last.
			current = next[current];
			array[i] = (T) objects[current];
		}
		
		return array;
	}
}
