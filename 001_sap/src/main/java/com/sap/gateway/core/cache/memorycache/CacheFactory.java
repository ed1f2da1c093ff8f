package com.sap.gateway.core.cache.memorycache;

import com.sap.gateway.core.api.exception.CacheException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates and removes the named in-memory caches of the runtime.
 */
public class CacheFactory {
	private static final CacheFactory instance = new CacheFactory();
	private final Map<String, MemoryCache> caches = new ConcurrentHashMap<String, MemoryCache>();

	private CacheFactory() {
	}

	public static CacheFactory getInstance() {
		return instance;
	}

	/**
	 * Creates a cache. An entry expires, unless the cache is eternal, when it was not read for
	 * maxIdleMillis, or is older than maxLifeMillis or timeToLiveSeconds; 0 means no such limit.
	 * 
	 * @param maxEntries the most entries kept; beyond it the least recently used goes (0: no limit)
	 * @param cleanupIntervalMillis the least time between two sweeps of the expired entries when
	 *        entries are added
	 * @throws CacheException if a cache of that alias exists
	 */
	public ICacheInstance createCache(String alias, int maxEntries, long maxIdleMillis, long maxLifeMillis,
			long cleanupIntervalMillis, int timeToLiveSeconds, boolean eternal) throws CacheException {
		long lifeMillis = timeToLiveSeconds * 1000L;
		if (maxLifeMillis > 0 && (lifeMillis == 0 || maxLifeMillis < lifeMillis)) {
			lifeMillis = maxLifeMillis;
		}
		MemoryCache cache = new MemoryCache(maxEntries, eternal ? 0 : maxIdleMillis, eternal ? 0 : lifeMillis,
				cleanupIntervalMillis);
		if (caches.putIfAbsent(alias, cache) != null) {
			throw new CacheException("cache " + alias + " exists");
		}
		return cache;
	}

	/**
	 * @throws CacheException if there is no cache of that alias
	 */
	public void removeCache(String alias) throws CacheException {
		if (caches.remove(alias) == null) {
			throw new CacheException("no cache " + alias);
		}
	}

	private static final class CacheEntry {
		final Object value;
		final long created = System.currentTimeMillis();
		long lastRead = created;

		CacheEntry(Object value) {
			this.value = value;
		}
	}

	private static final class MemoryCache implements ICacheInstance, ICacheStatistics {
		private final long maxIdleMillis;
		private final long lifeMillis;
		private final long cleanupIntervalMillis;
		private final Map<String, CacheEntry> entries;
		private long lastCleanup = System.currentTimeMillis();

		MemoryCache(final int maxEntries, long maxIdleMillis, long lifeMillis, long cleanupIntervalMillis) {
			this.maxIdleMillis = maxIdleMillis;
			this.lifeMillis = lifeMillis;
			this.cleanupIntervalMillis = cleanupIntervalMillis;
			this.entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
					return maxEntries > 0 && size() > maxEntries;
				}
			};
		}

		private boolean expired(CacheEntry entry, long now) {
			return (maxIdleMillis > 0 && now - entry.lastRead > maxIdleMillis)
					|| (lifeMillis > 0 && now - entry.created > lifeMillis);
		}

		private void cleanup(long now) {
			lastCleanup = now;
			for (Iterator<CacheEntry> it = entries.values().iterator(); it.hasNext();) {
				if (expired(it.next(), now)) {
					it.remove();
				}
			}
		}

		@Override
		public synchronized void addEntry(String key, Object value) {
			long now = System.currentTimeMillis();
			if (now - lastCleanup >= cleanupIntervalMillis) {
				cleanup(now);
			}
			entries.put(key, new CacheEntry(value));
		}

		@Override
		public synchronized Object getEntryValue(String key) {
			long now = System.currentTimeMillis();
			CacheEntry entry = entries.get(key);
			if (entry == null || expired(entry, now)) {
				entries.remove(key);
				return null;
			}
			entry.lastRead = now;
			return entry.value;
		}

		@Override
		public synchronized boolean removeEntry(String key) {
			return entries.remove(key) != null;
		}

		@Override
		public synchronized Set<String> keySet() {
			cleanup(System.currentTimeMillis());
			return new HashSet<String>(entries.keySet());
		}

		@Override
		public synchronized long getEntryCount() {
			cleanup(System.currentTimeMillis());
			return entries.size();
		}
	}
}
