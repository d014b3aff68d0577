/*
 * Carries no message; raised for responses whose status counts as not found.
 */
package com.google.android.apps.uploader.network;

public class NotFoundException extends Exception {
}
