/*
 * Maps five button gestures (click, double, triple, long and click-hold) to action ids for one
 * control mode, built by ControlPresets, fromJson or copy.
 */
package com.melnovan.mynt.preset;

import org.json.JSONObject;

public class ClickMapping {
	public String name;
	/**
	 * A ControlMode value for the built-in presets, and -1 from fromJson.
	 */
	public int id;
	
	public int clickAction;
	public int doubleClickAction;
	public int tripleClickAction;
	public int longClickAction;
	public int clickHoldAction;

	public ClickMapping(String name, int id,
			int clickAction, int doubleClickAction, 
			int tripleClickAction, int longClickAction,
			int clickHoldAction) {
		this.id = id;
		this.name = name;
		this.clickAction = clickAction;
		this.doubleClickAction = doubleClickAction;
		this.tripleClickAction = tripleClickAction;
		this.longClickAction = longClickAction;
		this.clickHoldAction = clickHoldAction;
	}

	/**
	 * 从 json 中获取配置
	 */
	public static ClickMapping fromJson(String name, JSONObject clickMappingObj) {
		// Missing keys read as 0 through optInt.
		ClickMapping clickMapping = new ClickMapping(name, -1,
													 clickMappingObj.optInt("click"),
													 clickMappingObj.optInt("double_click"),
													 clickMappingObj.optInt("triple_click"),
													 clickMappingObj.optInt("long_click"),
													 clickMappingObj.optInt("click_hold"));
		return clickMapping;
	}
	
	public ClickMapping copy() {
		// A new object with the same values, so edits to the copy leave the shared presets alone.
		ClickMapping mapping = new ClickMapping(name, id, clickAction, 
				doubleClickAction, tripleClickAction, 
				longClickAction, clickHoldAction);
		return mapping;
	}
}
