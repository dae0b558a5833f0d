/*
 * Declares an empty class in the export package with no members.
 */
package com.gallarel.olap.export;

public class ExportUtility {
}
