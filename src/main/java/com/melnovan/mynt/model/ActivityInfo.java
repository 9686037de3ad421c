package com.melnovan.mynt.model;

/**
 * Activity figures of a GPS tracker. Sensors A to D are the step goal, the calorie goal, the steps
 * and the calories.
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

    public int getSensorA() {
        return stepGoal;
    }

    public void setSensorA(int value) {
        this.stepGoal = value;
    }

    public int getSensorB() {
        return calorieGoal;
    }

    public void setSensorB(int value) {
        this.calorieGoal = value;
    }

    public int getSensorC() {
        return step;
    }

    public void setSensorC(int value) {
        this.step = value;
    }

    public int getSensorD() {
        return calorie;
    }

    public void setSensorD(int value) {
        this.calorie = value;
    }
}
