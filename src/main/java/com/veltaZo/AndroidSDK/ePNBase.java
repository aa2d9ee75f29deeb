/*
 * Holds the payment state the SDK's device classes share: the sale amount, account credentials,
 * card number, the app's Handler and optional customer details, each reached through plain getters
 * and setters that store and return values without any checks.
 */
package com.veltaZo.AndroidSDK;

import android.os.Handler;

public class ePNBase {
    /**
     * Kept as decimal text, not a number; getAmount/setAmount and getTotal/setTotal read and write
     * this same field, so either pair changes what the other returns.
     */
    protected String amount = "0.00";
    /**
     * Empty until setePNAccount or setRestrictKey runs; no getters exist here for these two, so
     * subclasses read the fields directly.
     */
    protected String ePNAccount = "";
    protected String restrictKey = "";
    /**
     * Written by setCardNum and setCardNo alike; the Bluetooth swiper class also overwrites it
     * with each payload it receives.
     */
    protected String cardNum = "";
    /**
     * Receives the subclasses' status messages; the ePNBTDevice constructor sets it, as nothing in
     * this class does.
     */
    protected Handler mHandler;

    // Transaction Details related methods and variables
    protected String Company = null;
    /**
     * Customer and invoice details start as null rather than empty, so any getter here returns
     * null for a field never set.
     */
    protected String FirstName = null;
    protected String LastName = null;
    protected String City = null;
    protected String State = null;
    protected String Phone = null;
    protected String Email = null;
    protected String Inv = null;
    protected String Description = null;
    protected String Address = null;
    protected String Zip = null;
    /**
     * Has no accessor in this class and keeps its null default unless a subclass assigns it.
     */
    protected String tranType = null;

    // Getter and setter methods
    public String getAmount(){
        return amount;
    }

    public void setAmount(String amount){
        this.amount = amount;
    }

    public void setePNAccount(String ePNAccount){
        this.ePNAccount = ePNAccount;
    }

    public void setRestrictKey(String restrictKey){
        this.restrictKey = restrictKey;
    }

    public void setCardNum(String cardNum){
        this.cardNum = cardNum;
    }

    /**
     * Same field as getAmount, returned unchanged.
     */
    public String getTotal(){
        return amount;
    }

    public void  setTotal(String amount){
        this.amount = amount;
    }

    public String getCardNum(){
        return cardNum;
    }

    public void setCardNo(String cardNum){
        this.cardNum = cardNum;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getZip() {
        return Zip;
    }

    public void setZip(String zip) {
        Zip = zip;
    }

    public String getCompany() {
        return Company;
    }

    public void setCompany(String company) {
        Company = company;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getInv() {
        return Inv;
    }

    public void setInv(String inv) {
        Inv = inv;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }
}
