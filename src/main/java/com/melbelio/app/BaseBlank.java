/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.melbelio.app;

public abstract class BaseBlank {
}
