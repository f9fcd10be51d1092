/*
 * Stand-in for the Facebook SDK 3 graph request methods.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
