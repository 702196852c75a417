/*
 * A HashMap whose add returns the map itself, so entries can be chained in one expression.
 */
package com.lanmeza.utils.datastructure;

import java.util.HashMap;

public class Dictionary<K, V> extends HashMap<K, V> {

    public Dictionary() {}
    public Dictionary(K key, V value){
        this.add(key, value);
    }

    public Dictionary add(K key, V value){
        this.put(key, value);
        return this;
    }
}
