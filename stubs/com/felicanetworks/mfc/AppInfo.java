/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * Passed with an activation error; the app uses no member of it.
 */
package com.felicanetworks.mfc;

public class AppInfo {
}
