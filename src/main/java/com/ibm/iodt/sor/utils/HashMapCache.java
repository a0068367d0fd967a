package com.ibm.iodt.sor.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * HashMap based cache.  
 * This is a simple Hashmap cache that keeps track of the 
 * least recently used (LRU) items and purges items once 
 * the maximum capacity is reached.
 * <p>
 * A flag is kept to represent whether this cache is a "partial" cache. 
 * In the event that the maximum capacity is reached the cached 
 * result is given a partial rating. 
 * <p>
 * To minimize the objects allocated this class must be used in 
 * correspondence with the intended insertion as opposed to general 
 * setters in a general map, i.e. Use Key = E and Value = Boolean when 
 * inserting E <- true or E <- false, this is to ensure only one object 
 * is inserted. 
 * <p>
 * In concurrency mode nothing is cached.
 */
public class HashMapCache<K, V> {

	/** represents all the entries in the cache (full or partial) */
	protected HashMap<K,V> map;
	/**
	 * Used only in concurrency mode, where map and set stay null, so every method checks
	 * isConcurrency before touching map or set.
	 */
	protected HashMap<K, V> dummyMap;
	/** Used to keep track of LRU status */
	protected ArrayBackedLinkedHashSet<K> set;
	protected Set<K> dummySet;
	/** The maximum size of the cache. This is fixed on initialization */
	protected int maxCapacity;
	/** Whether or not the cache represents an entire entry set */
	protected boolean isComplete = true;
	protected boolean isConcurrency = false;
	
	/** 
	 * Construct a new Hashmap cache that can hold up to maxCapacity 
	 * entities 
	 * @param maxCapacity is the maximum capacity of the cache.
	 */
	public HashMapCache(int maxCapacity) {
		// The mode is read once here. Config must be loaded before any cache is built, and later
		// changes do not affect this cache.
		this.isConcurrency = Config.getConcurrencyMode();
		if (isConcurrency) {
			dummyMap = new HashMap<K, V>(0);
			dummySet = new HashSet<K>(0);
			this.maxCapacity = 0;
		} else {
			map = new HashMap<K,V>(128);
			set = new ArrayBackedLinkedHashSet<K>();
			this.maxCapacity = maxCapacity;			
		}
	}	
		
	public synchronized int size() {
		if (isConcurrency) return 0;
		return map.size();
	}
	
	public synchronized boolean isEmpty() {
		if (isConcurrency) return true;
		return map.isEmpty();
	}
	 
	/** Gets the value of the object represented by the key */
	public synchronized V get(Object key) {
		if (isConcurrency) return null;
		// A hit moves the key to the front; a missing key leaves the order untouched.
		set.moveToFirst(key);
		return map.get(key);	
	}

	
	public synchronized V put(K key, V value) {
		
		if (isConcurrency) return null;
		
		if (map.containsKey(key) == false) {
			set.add(key);
			
			// The new key is already first, so with maxCapacity at least 1 the evicted key is
			// never the one being added. Any eviction marks the cache partial.
			if (set.size() > maxCapacity) {
				
				// remove least recently used item at the end of the linked hashset
				Object obj = set.removeLast();
				map.remove(obj);
				
				//marked cache as partial 
				isComplete = false;
			}		
			
			//save on the map
			return map.put(key, value);									
		} else {

			// update item in set
			set.moveToFirst(key);
		
			// put the item in the map
			V oldValue = map.put(key, value);
			
			// Replacing a value with one of another class also marks the cache partial; null
			// values never do.
			if(oldValue!= null && value != null && oldValue.getClass()!= value.getClass()) {
				//mark cache as partial 
				isComplete = false;
			}
			
			return oldValue;
		}		
	}

	
	public synchronized V remove(Object key) {
		if (isConcurrency) return null;
		
		set.remove(key);
		return map.remove(key);
	}

	
	public synchronized void clear() {
		
		if (isConcurrency) {
			dummyMap.clear();
			dummySet.clear();
			return;
		}
		
		set.clear();
		// Clearing does not reset isComplete.
		map.clear();
	}

	
	public synchronized Set<K> keySet() {
		if (isConcurrency) return dummySet;
		
		// This returns the live map view. Changes made through it bypass the LRU order and this
		// cache's lock.
		return map.keySet();
	}

	
	public synchronized Collection<V> values() {
		
		if (isConcurrency) return dummyMap.values();
		
		return map.values();
	}

	
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		
		if (isConcurrency) return dummyMap.entrySet();
		
		return map.entrySet();
	}

	
	public synchronized boolean isComplete() {
		if (isConcurrency) return false;
		return isComplete;
	}

	
	public synchronized void setComplete(boolean isComplete) {
		if (isConcurrency) return;
		this.isComplete = isComplete;
	}
		
	
	public synchronized int getMaxCapacity() {
		if (isConcurrency) return 0;
		return maxCapacity;
	}

	
	
}
