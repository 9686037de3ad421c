/*
 * Declares a final class in this package with no members at all.
 */
package com.melnovan.mynt.api;

public final class Constants2 {
}
