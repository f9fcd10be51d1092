/*
 * Stand-in for the Facebook SDK 3 graph place.
 */
package com.facebook.model;

public interface GraphPlace extends GraphObject {
}
