/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.melnovan.mynt.api;

class Marker2 {
}
