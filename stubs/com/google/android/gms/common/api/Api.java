package com.google.android.gms.common.api;

/**
 * Stand-in for a Google Play services API handle, named by its options type.
 */
public final class Api<O> {
}
