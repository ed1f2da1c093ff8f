package com.sap.it.commons.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utility methods for the framework classes associated with Java collection.
 */
public final class CollectionTools {

	private CollectionTools(){
		// prevent instantiation
	}
	
	/**
	 * Computes the initial size of the {@code java.util.Map} (as for example
	 * {@link java.util.HashMap} as needed by the parameter
	 * {@code numberOfElements}. This is done to prevent the mapping objects to
	 * over-grown (that means: to be re-hashed every time an element is set).
	 * 
	 * @param numberOfElements Number of planned elements to be stored in the
	 *        mapping object.
	 * @return Recommended initial size of the mapping object.
	 */
	public static int computeMapInitialSize(int numberOfElements) {
		// Sizes the map so it stays under the 0.75 load factor, with a floor of 16. Example: 12
		// elements gives 12/0.75 = 16, plus 1 = 17; 100 gives 133 + 1 = 134. Zero or negative
		// input gives 16.
		return Math.max((int) (numberOfElements / 0.75) + 1, 16);
	}

	/**
	 * Extracts the first element of a given collection {@code
	 * java.util.Collection}.
	 * 
	 * @return An element of type {@code <T>} from the collection or null if no
	 *         collection is provided or the collection is empty.
	 */
	public static <T> T	firstOf(Collection<T> source){
		T result = null;
		if (source != null && !source.isEmpty()) {
			// Lists are read by index, so no iterator is created for the first element.
			if (source instanceof List) {
				return ((List<T>)source).get(0);
			}
			result = source.iterator().next(); // java.util.Collection defines the iterator and not the items contained in it as ordered
		}
		
		return result;
	}

	/**
	 * Tests if a given collection {@code java.util.Collection} exists (is
	 * actually provided) and is not empty (meaning it has at least one element).
	 * 
	 * @return true only if the collection exists and is not empty, false
	 *         otherwise.
	 */
	public static boolean hasContent(Collection<?> source) {
		return source != null && !source.isEmpty();
	}
	
	/**
	 * Tests if a given collection {@code java.util.Collection} is either not
	 * provided, meaning it is null, or it is empty.
	 * 
	 * @return true only if the collection does not exist, or is empty (i.e.
	 *         contains not an element), false otherwise.
	 */
	public static boolean isEmpty(Collection<?> source) {
		return source == null || source.isEmpty();
	}

	/**
	 * Split a collection into smaller collections of at most
	 * {@code clusterSize} elements each, in iteration order.
	 * 
	 * @return A list of collections.
	 */
	public static <T> Collection<Collection<T>> cluster(Collection<T> source, int clusterSize) {
		// The size is checked before the source, so an invalid size throws even for a null or
		// empty source.
		if (clusterSize <= 0) {
			throw new IllegalArgumentException("clusterSize must be greater than 0");
		}
		if (isEmpty(source)) {
			// Returns an immutable empty list; callers must not add to it.
			return Collections.emptyList();
		}
		
		List<Collection<T>> res = new ArrayList<Collection<T>>();
		Iterator<T> it = source.iterator();
		while (it.hasNext()) {
			int cnt = clusterSize;
			ArrayList<T> part = new ArrayList<T>();
			// The counter is decremented before hasNext is tested, so each part holds at most
			// clusterSize elements. Example: five elements with size 2 give [a,b], [c,d], [e].
			do {
				part.add(it.next());
			} while ((--cnt > 0) && it.hasNext());
			
			res.add(part);
		}
		
		return res;
	}
	
	/**
	 * Return a String with collection elements separated by a string. The
	 * {@code collection} is subject to {@code toString()} method first and
	 * thereafter then strings are joined by the specified
	 * {@code elementsSeparator}.
	 * 
	 * @param collection the collection to be joined.
	 * @param elementsSeparator the separator between collection elements
	 * @param collectionEmptyValue Value to be returned if the collection to join
	 *        is {@code null} or empty
	 * @param skipNullValues If set to {@code true} then entries that are
	 *        {@code null} are ignored. If all collection entries are
	 *        {@code null} then the {@code collectionEmptyValue} is returned. If
	 *        set to {@code false}, all collection entries are joined by the
	 *        separator.
	 * @return the joined strings representation of the elements of the
	 *         collection or the {@code collectionEmptyValue}, if the collection
	 *         is empty or {@code null} or the {@code skipNullValues} is
	 *         {@code true} and all elements of the collection are {@code null}.
	 */
	 public static String asString(Collection<?> collection, String elementsSeparator, String collectionEmptyValue, boolean skipNullValues){
		if (isEmpty(collection)) {
			return collectionEmptyValue;
		}
	        
	    StringBuilder sb = new StringBuilder();	        
	    for (Object o : collection) {
	    	if (skipNullValues && (o == null)) {
	    		continue;
	    	}
	        // The separator goes in only once something has been appended, so the output has no
	        // leading separator.
	        if(sb.length() > 0){
	        	sb.append(elementsSeparator);
	        }
	      	// With skipNullValues false, a null element is appended as the text "null".
	      	sb.append(o);
	    }
	    
	    // This is reached when every element was null and skipped. The empty-collection value is
	    // returned instead of "".
	    if (skipNullValues && sb.length() == 0) {
	    	return collectionEmptyValue;
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Return a String with collection elements separated by a string.
	 * 
	 * @see #asString(Collection, String, String, boolean)
	 */
	public static String asString(Collection<?> collection, String stringElementsSeparator, String collectionEmptyValue) {
		return asString(collection, stringElementsSeparator, collectionEmptyValue, false);
	}
	
	/**
	 * Return a String with collection elements separated by a string.
	 * 
	 * @see #asString(Collection, String, String, boolean)
	 */
	public static String asString(Collection<?> collection, String stringElementsSeparator) {
		// A null or empty collection yields the empty string.
		return asString(collection, stringElementsSeparator, StringTools.EMPTY_STRING);
	}
	
	/**
	 * Return a collection if the collection has content; {@code null} otherwise.
	 * 
	 * @param source The collection to test
	 * @return the {@code source} or {@code null} if the collection is
	 *         {@code null} or is empty (meaning it has not elements).
	 * @see CollectionTools#hasContent(Collection)
	 */
    public static <T extends Collection<?>> T nullify(T source) {
        // Returns the same instance passed in, not a copy.
        return (source != null && !source.isEmpty()) ? source : null;
    }

	/** This is a iterator implementation that cannot be iterated over. */
	public static Iterator EMPTY_ITERATOR = new Iterator(){
		public boolean hasNext() {
		return false;
	}

	public Object next() {
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
	};

	/**
	 * This method will return an empty iterator that cannot be iterated.
	 * 
	 * @return an empty iterator, never null
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> emptyIterator() {
		// The shared iterator holds no state and never yields an element, so one instance can be
		// cast to any element type.
		return (Iterator<T>)EMPTY_ITERATOR;
	}
	
	/** This is an iterable implementation that cannot be iterated. */
	public static Iterable EMPTY_ITERABLE = new Iterable(){
		public Iterator iterator() {
			return emptyIterator();
		}
	};

	/**
	 * This method will return an empty iterable that cannot be iterated.
	 * 
	 * @return an empty iterable, never null
	 */
	@SuppressWarnings("unchecked")
	public static final <T> Iterable<T> emptyIterable() {
		// Returns the single shared instance, and each iterator() call hands out the shared empty
		// iterator.
		return EMPTY_ITERABLE;
	}

	/**
	 * The collection is populated with all the elements of the iterator. This
	 * method corresponds to {@link Collection#addAll(java.util.Collection)} with
	 * convenience that an {@link Iterator} is provided.
	 * 
	 * @param collection The collection to add the elements to.
	 * @param it - The iterator providing the elements by which the collection is
	 *        to be populated. Must not be null. 
	 * @return true if the operation modified the existing collection.
	 */
	public static final <E> boolean addAll(Collection<E> collection, Iterator<? extends E> it) {
		boolean res = false;
		while (it.hasNext()) {
			// Uses |= rather than ||, so every element is added even after one add has returned
			// true. The iterator is fully consumed, and a null iterator throws
			// NullPointerException.
			res |= collection.add(it.next());
		}
		
		return res;
	}

	/**
	 * The collection is populated with all the elements of the iterable. This
	 * method corresponds to {@link Collection#addAll(java.util.Collection)} with
	 * convenience that an {@link Iterable} is provided.
	 * 
	 * @see #addAll(Collection, Iterator)
	 */
	public static final <E> boolean addAll(Collection<E> collection, Iterable<? extends E> iterable) {
		boolean res = false;
		for (E o : iterable) {
			// Same accumulation as the Iterator overload; duplicates rejected by a Set do not make
			// the result true.
			res |= collection.add(o);
		}
		
		return res;
	}
}
