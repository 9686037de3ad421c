/*
 * Empty interface with no constants or methods declared.
 */
package com.melnovan.mynt.persistence.db.schema;

public interface BatterySchema {
}
