/*
 * Declares an empty class in the cache package with no members.
 */
package com.gallarel.olap.cache;

public class DataCacheUpdateThread {
}
