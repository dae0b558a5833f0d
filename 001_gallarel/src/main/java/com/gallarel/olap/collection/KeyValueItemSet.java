/*
 * An empty subtype of KeyValueItem that inherits all its key-based behavior.
 */
package com.gallarel.olap.collection;

public class KeyValueItemSet extends KeyValueItem
{
}
