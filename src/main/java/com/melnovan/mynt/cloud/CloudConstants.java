/*
 * Declares an empty final class in the cloud package, with no members and no behavior.
 */
package com.melnovan.mynt.cloud;

public final class CloudConstants {
}
