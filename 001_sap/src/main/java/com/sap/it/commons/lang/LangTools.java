package com.sap.it.commons.lang;

import java.util.Enumeration;
import java.util.Iterator;

public class LangTools {

    private LangTools() {
        // pure static class
    }

    /**
     * A live view that advances the wrapped iterator, so the iterator should not also be consumed
     * elsewhere. An exception from next() propagates out of nextElement().
     */
    private static final class IteratorAsEnumeration<T> implements Enumeration<T> {
        private final Iterator<T> iterator;

        public IteratorAsEnumeration(final Iterator<T> iterator) {
            // A null iterator is rejected here with IllegalArgumentException rather than failing
            // on first use.
            this.iterator = Checks.nonNullArgument(iterator, "iterator must not be null");
        }

        @Override
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        @Override
        public T nextElement() {
            return iterator.next();
        }
    }

    /**
     * @param iterator the {@link Iterator} to return as an {@link Enumeration}
     * @return a view of the given <tt>iterator</tt> as {@link Enumeration} for {@link Enumeration#hasMoreElements()} calls {@link Iterator#hasNext()} and {@link Enumeration#nextElement()} calls
     *         {@link Iterator#next()}
     */
    public static <T> Enumeration<T> asEnumeration(final Iterator<T> iterator) {
        return new IteratorAsEnumeration<T>(iterator);
    }

}
