/*
 * Stand-in for Google's mobile vision library, which the registries here do not serve: only the
 * members the scanner calls. It opens the device camera and decodes barcodes with ZXing.
 */
package com.google.android.gms.vision;

/**
 * Follows one detected item while it stays in view.
 */
public class Tracker<T> {
}
