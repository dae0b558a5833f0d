/*
 * Declares an empty public class with no fields or methods.
 */
package com.gallarel.olap.connect;

public class FileUploader {
}
