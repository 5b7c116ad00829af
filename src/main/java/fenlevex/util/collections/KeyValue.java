/*
 * Declares a key paired with a value, read through two getters.
 */
package fenlevex.util.collections;

interface KeyValue<K,V> {
 K getKey();
 V getValue();
}
