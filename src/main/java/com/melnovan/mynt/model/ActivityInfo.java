/*
 * Mutable holder of four int figures with plain accessors that store and return values unchanged,
 * with no checks or derived values; GpsInfo starts with a fresh one.
 */
package com.melnovan.mynt.model;

/**
 * Activity figures of a GPS tracker: the steps and calories, and their goals.
 */
public class ActivityInfo {

    private int step;
    private int stepGoal;
    private int calorie;
    private int calorieGoal;

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getStepGoal() {
        return stepGoal;
    }

    public void setStepGoal(int stepGoal) {
        this.stepGoal = stepGoal;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public int getCalorieGoal() {
        return calorieGoal;
    }

    public void setCalorieGoal(int calorieGoal) {
        this.calorieGoal = calorieGoal;
    }
}
