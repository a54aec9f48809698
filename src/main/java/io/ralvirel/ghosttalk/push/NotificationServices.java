/*
 * Declares an empty class with no fields or methods.
 */
package io.ralvirel.ghosttalk.push;

public class NotificationServices {
}
