package com.sap.it.commons.tools;

import java.util.regex.Pattern;

/**
 * Utility methods for the framework classes associated with plane Java {@link String}.
 */
public class StringTools {
	private StringTools() {
		// prevent instantiation
	}
	
	/**
	 * The line separator used on this platform (Windows: \r\n, Unix: \n).
	 */
	public static final String LINE_SAPARATOR = System.getProperty("line.separator");

	/**
	 * The line separator used on this platform compiled into a pattern.
	 */
	public static final Pattern LINE_SAPARATOR_PATTERN = Pattern.compile(LINE_SAPARATOR);

	/**
	 * An empty string.
	 */
	public static final String EMPTY_STRING = ""; 

	/**
	 * An empty string array.
	 */
	public static String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * @param source The string to test.
	 * @return true if the string has content, i.e. the string is not
	 *         null and not empty.
	 */
	public static boolean hasContent(String source) {
		// Only null and "" count as empty; whitespace-only strings have content.
		return source != null && !source.isEmpty();
	}

	/**
	 * @param source The string to test.
	 * @return true if the string is either null or empty, i.e. does not have any
	 *         content.
	 */
	public static boolean isEmpty(String source) {
		return source == null || source.isEmpty();
	}

	/**
	 * @param source The string to test.
	 * @return {@code source} or {@code null} if the string is {@code null} or is empty.
	 */
	public static String nullify(String source) {
		// Returns the same instance when it has content.
		return isEmpty(source) ? null : source;
	}
	
	/**
	 * @param source The string to test.
	 * @return {@code source} or an empty string if the source string is {@code null}. That is
	 * the opposed function to {@link #nullify(String)}.
	 * 
	 * @see #nullify(String)
	 */
	public static String emptyfy(String source) {
		// Leaves "" unchanged, so nullify then emptyfy turns "" into "".
		return source == null ? EMPTY_STRING : source;
	}
	
	/**
	 * Return a string trimmed at the beginning.
	 * 
	 * @param name The name to be trimmed
	 * @param prefix The prefix to be checked and eventually removed
	 * @return {@code name} with the {@code prefix} removed, or {@code name},
	 *         if the {@code name} object not begins with {@code prefix}; 
	 *         or {@code null} if {@code name} is {@code null}.
	 */
	public static String trimLeading(String name, String prefix) {
		// An empty prefix is tested first, so a null name with an empty prefix also returns null.
		if (isEmpty(prefix)) {
			return name;
		}

		if (name == null) {
			return null;
		}
		
		if (name.startsWith(prefix)) {
			// Removes one occurrence only. Example: ("aab", "a") gives "ab", and ("foo.bar",
			// "foo.") gives "bar".
			return name.substring(prefix.length());
		}
		
		return name;
	}

	/**
	 * Return a string trimmed at the end.
	 * 
	 * @param name The name to be trimmed
	 * @param trail The suffix to be checked and eventually removed; if empty nothing is removed.
	 * @return {@code name} with the trailing substring {@code trail} removed;
	 *         or {@code name}, if the above not applicable.
	 */
	public static String trimTrailing(String name, String trail) {
		// Same ordering as trimLeading: an empty trail returns the name unchanged, even when it is
		// null.
		if (isEmpty(trail)) {
			return name;
		}

		if (name == null) {
			return null;
		}
		
		if (name.endsWith(trail)) {
			// Removes one occurrence only. Example: ("file.txt.txt", ".txt") gives "file.txt".
			return name.substring(0, name.length() - trail.length());
		}
		
		return name;
	}
	
	/**
	 * Return a string with the provided {@code prefix} appearing at the
	 * beginning of the result.
	 * <p>
	 * The prefix is added to the
	 * <code>source</code> only in case that the source is a string that does not
	 * start with the prefix string. That is, the prefix isn't inserted multiple
	 * times.<br/>
	 * If the prefix string is not provided, that is {@code null} or empty string, 
	 * then the {@code source} is returned as it is.
	 * 
	 * @param source The name to be prefixed, may be {@code null}.
	 * @param prefix The prefix to be added. Unless this prefix is an empty string, the result
	 * always starts with this.
	 * @return {@code source} with the {@code prefix} inserted or {@code source},
	 *         if the {@code source} string already starts with {@code prefix} or
	 *         {@code prefix} is {@code null} or empty. If the {@code source} is
	 *         {@code null} the {@code prefix} will be returned.
	 *         
	 * @see StringTools#prefix(String, String)
	 */
	public static String grantPrefix(String source, String prefix) {
		// nothing to do if the prefix is null or empty!
		if (isEmpty(prefix)) {
			// With an empty prefix a null source stays null, so the result may be null.
			return source;
		}
		
		// source is null, that is the return here also starts with the prefix.
		if (source == null) {
			return prefix;
		}
		
		// source does already start with the prefix; thus nothing to do here.
		if (source.startsWith(prefix)) {
			// Example: ("path", "/") gives "/path", while "/path" is returned unchanged.
			return source;
		}
		
		// we have the logic above to prevent multiple insertions. Here we just
		// put the prefix to the result.
		return prefix + source;
	}

	
	/**
	 * This is a plane prefixing method. It does not take into account what the provided {@code source}
	 * string starts with. To avoid inserting the prefix multiple times use
	 * {@link #grantPrefix(String, String)}.
	 * 
	 * @param source The string before which the {@code prefix} is inserted.
	 * @param prefix The prefix to be added.
	 */
	public static String prefix(String source, String prefix) {
		// nothing to do if the prefix is null or empty!
		if (isEmpty(prefix)) {
			return source;
		}
		
		// source is null, that is the return here also starts with the prefix.
		if (source == null) {
			return prefix;
		}
		
		// No start check here. Example: ("/path", "/") gives "//path".
		return prefix + source;
	}

	/**
	 * The same conditions in processing the parameters as of {@link #grantPrefix(String, String)}
	 * <p/>
	 * Suffix is the opposed prefix.
	 * @param source
	 * @param suffix
	 * @return
	 */
	public static String grantSuffix(String source, String suffix) {
		// nothing to do if the suffix is null or empty!
		if (isEmpty(suffix)) {
			return source;
		}
		
		// source is null, that is the return here also ends with the suffix.
		if (source == null) {
			return suffix;
		}
		
		// source does already end with the suffix; thus nothing to do here.
		if (source.endsWith(suffix)) {
			// Example: ("dir", "/") gives "dir/", while "dir/" is returned unchanged.
			return source;
		}
		
		// we have the logic above to prevent multiple insertions. Here we just
		// append the suffix to the result.
		return source + suffix;
	}

	/**
	 * Limit a string to a specified length.
	 * 
	 * @param source The string that shall be limited, may be {@code null}.
	 * @param maxLength Maximum number of characters.
	 * @return {@code source} if it is {@code null} or not longer than
	 *         {@code maxLength}; otherwise its first {@code maxLength} characters.
	 */
	public static String limit(String source, int maxLength) {
		// maxLength must not be negative when the source is longer, otherwise substring throws.
		// Example: ("abcdef", 3) gives "abc".
		if ((source == null) || (source.length() <= maxLength)) {
			return source;
		}
		
		return source.substring(0, maxLength);
	}
	
	/**
	 * Returns the serialized form of {@code object}, which is an empty string if the 
	 * {@link Object#toString() toString()} is {@code null} or if the 
	 * {@code object} itself is {@code null}; otherwise the returned form is the
	 * {@link Object#toString() toString()}.
	 */
	public static String serialize(Object object) {
		if (object == null) {
			return EMPTY_STRING;
		}
		
		// toString may return null from a custom implementation, so the result is checked again.
		String res = object.toString();
		
		return (res != null) ? res : EMPTY_STRING;
	}
	
	/**
	 * Return the length of a {@code String} value, or 0 if it is {@code null}.
	 */
	public static int length(String string) {
		return string != null ? string.length() : 0;
	}

	/**
	 * Return a specified default if the {@code source} is empty, that is null, or does not have content.
	 * 
	 * @param source The source to be tested
	 * @param defaultValue The value to be substituted if the {@code source} is empty.
	 * 
	 * @return {@code source} or {@code defaultValue} if {@code source} is empty.
	 */
	public static String defaultIfEmpty(String source, String defaultValue) {
		return isEmpty(source) ? defaultValue : source;
	}

	/**
	 * Return a substring of a string up to (but not including) a terminal
	 * character.
	 * <p>
	 * When parsing a http header like
	 * 
	 * <pre>
	 * textBefore(&quot;Mon, 01 Sep 2008 01:40:08 GMT&quot;, ',') == &quot;Mon&quot;;
	 * </pre>
	 * 
	 * You can also use char literals for numeric values, i.e.
	 * textBefore(timeStamp, '.');
	 * 
	 * @param source source string to search, may be null
	 * @param terminal The terminal character, may also not be existing at all in the source string.
	 * @return If a terminal character is <em>not</em> existing, return <code>source</code>; If the terminal
	 * character is existing, return the substring of <code>source</code> up to (but not incluing) the
	 * terminal character; If <code>source</code> is empty or null, return value will be also empty or
	 * null.  
	 */
	public static String textBefore(String source, char terminal) {
		if (isEmpty(source)) {
			return source;
		}
		
		// Cuts at the first occurrence only. Example: ("a.b.c", '.') gives "a".
		int pos = source.indexOf(terminal);
		if (pos == -1) {
			return source;
		}
		
		return source.substring(0, pos);
	}
	
	

	/**
	 * This method will just return the constant String passed in. The goal is to make it obvious
	 * when you have a raw constant string as a parameter to a method that usually expects non
	 * constants.
	 */
	public static String noConst(String source) {
		return source;
	}
	
	/**
	 * Joins the elements of the provided array into a single String containing the provided list of elements.
	 * <p/>
	 * No delimiter is added before or after the list. A {@code null} separator is the same as an empty String. 
	 * Null objects within the array are represented by empty strings.
	 * 
	 * @param array  the array of values to join together, may be {@code null}
	 * @param separator  the separator to use, {@code null} is treated as ""
	 * @param startIndex  the first index to start joining from.
	 * @param endIndex  the index to stop joining from (exclusive).
	 * @return the joined String, {@code null} if {@code null} array input
	 */

	public static String join(Object[] array, String separator, int startIndex, int endIndex) {
		// A null array returns null, not "", unlike an empty index range.
		if (array == null) {
			return null;
		}
		if (separator == null) {
			separator = "";
		}

		// endIndex - startIndex > 0:   Len = NofStrings *(len(firstString) + len(separator))
		//           (Assuming that all Strings are roughly equally long)
		int bufSize = (endIndex - startIndex);
		// An empty or reversed range returns "" without touching the array.
		if (bufSize <= 0) {
			return EMPTY_STRING;
		}

		// This is only a capacity estimate, and the builder grows if it is exceeded. It is the
		// element count times (first element length, or 16 if null, plus separator length).
		// Example: three elements, first "abc", separator ", " gives 3 * (3 + 2) = 15. startIndex
		// must be a valid index here.
		bufSize *= ((array[startIndex] == null ? 16 : array[startIndex].toString().length())
				+ separator.length());

		StringBuilder stringBuilder = new StringBuilder(bufSize);

		for (int i = startIndex; i < endIndex; i++) {
			if (i > startIndex) {
				stringBuilder.append(separator);
			}
			// A null element adds nothing but keeps its separators. Example: [a, null, b] with ","
			// gives "a,,b".
			if (array[i] != null) {
				stringBuilder.append(array[i]);
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Joins the elements of the provided array into a single String containing the provided list of elements.
	 * <p/>
	 * No delimiter is added before or after the list.
	 * A {@code null} separator is the same as an empty String ("").
	 * 
	 * @param array  the array of values to join together, may be {@code null}
	 * @param separator  the separator to use, may be {@code null}
	 * @return the joined String, {@code null} if {@code null} array input
	 * 
	 * @see #join(Object[], String, int, int)
	 */
	public static String join(Object[] array, String separator) {
		if (array == null) {
			return null;
		}
		// Joins the whole array.
		return join(array, separator, 0, array.length);
	}
}
