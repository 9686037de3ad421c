package com.melnovan.wallet.model;

/**
 * A wallet: its address and balance, filled from the cloud's "address" and "balance".
 */
public class Wallet {

    private String address;
    private double balance;

    public Wallet() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "Wallet{address='" + address + "', balance=" + balance + '}';
    }
}
