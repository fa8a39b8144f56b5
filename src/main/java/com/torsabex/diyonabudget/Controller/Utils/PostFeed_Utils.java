/*
 * Declares a public utility class with no fields or methods.
 */
package com.torsabex.diyonabudget.Controller.Utils;

public class PostFeed_Utils {
}
