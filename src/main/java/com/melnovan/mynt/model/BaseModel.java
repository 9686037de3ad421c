/*
 * Empty base class, used here by AppUpdateInfo; it holds no state.
 */
package com.melnovan.mynt.model;

public class BaseModel {
}
