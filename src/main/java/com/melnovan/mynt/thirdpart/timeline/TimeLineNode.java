/*
 * Declares an empty public class with no fields, constructors or methods of its own.
 */
package com.melnovan.mynt.thirdpart.timeline;

public class TimeLineNode {
}
