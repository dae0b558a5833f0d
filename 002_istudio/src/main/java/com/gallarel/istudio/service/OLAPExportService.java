/*
 * Declares an empty class with no fields or methods.
 */
package com.gallarel.istudio.service;

public class OLAPExportService {
}
