/*
 * Declares an empty final class with no constants, fields or methods.
 */
package com.melnovan.common.cloud;

public final class CloudConstants {
}
