/*
 * Pairs a display label with an integer value and a separate code. StretchRangeBarItem compares
 * its selected value against getCode to decide which option starts highlighted.
 */
package com.melnovan.mynt.uix.adapter.settings;

/**
 * 选项数据结构类
 */
public class ChoiceOption {

    private String label;    // 显示值
    private int value;       // 实际值
    /**
     * Compared with the selection passed to StretchRangeBarItem; value is not used for that match.
     */
    private int code;        // 用于匹配选中项的编码

    public ChoiceOption(int value, String label, int code) {
        this.label = label;
        this.value = value;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
