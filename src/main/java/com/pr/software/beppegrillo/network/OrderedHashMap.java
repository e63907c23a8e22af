package com.pr.software.beppegrillo.network;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderedHashMap<K,V> {

	private ArrayList<K> mOrder = new ArrayList<K>();
	private HashMap<K,V> mHashMap = new HashMap<K,V>();
	
	/**
	 * it add the specified object at the end of the collection
	 */
	public V put(K key, V value){
		// Putting an existing key again moves it to the end.
		mOrder.remove(key);
		mOrder.add(key);
		return mHashMap.put(key, value);
	}
	
	
	public V get(K key){
		return mHashMap.get(key);
	}
	
	/**
	 * An index at or past the end yields null; a negative index throws.
	 */
	public V getAtIndex(int index){
		V obj = null;
		if(index<mOrder.size()){
			K key = mOrder.get(index);
			obj = mHashMap.get(key);
		}
		return obj;
	}
	
	
	public V remove(K key){
		mOrder.remove(key);
		return mHashMap.remove(key);
		
	}
}
