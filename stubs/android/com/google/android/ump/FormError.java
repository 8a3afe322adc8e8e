/*
 * Stand-in for UMP's FormError (see UserMessagingPlatform); the stand-in reports none.
 */
package com.google.android.ump;

public class FormError {
}
