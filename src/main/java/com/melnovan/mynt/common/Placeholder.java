/*
 * Declares a final class in this package with no members.
 */
package com.melnovan.mynt.common;

public final class Placeholder {
}
