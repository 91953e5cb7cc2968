/*
 * Holds one set of attestation form values as plain mutable strings, plus a Button reference. The
 * constructor fills the ten string fields and leaves the button null until setmGetAttestationBtn
 * is called. Getters return the stored references as they are: there is no validation and no
 * substitution for null, unlike City's getters.
 */
package com.galdaro.information.Models;

import android.widget.Button;

public class AttestationInfo {
    /**
     * Not part of the constructor, so getmGetAttestationBtn returns null for any instance whose
     * setter was never called.
     */
    private Button mGetAttestationBtn;
    private String mPrenom;
    private String mNom;
    private String mBirthDate;
    private String mPlaceBirth;
    private String mAddr;
    private String mCity;
    private String mPc;
    private String mDepartureDate;
    private String mDepartureTime;
    private String mReason;

    /**
     * All ten parameters are Strings taken by position, so swapping two arguments at a call site
     * still compiles and stores the values under the wrong fields. Null is stored as given. The
     * reason comes last here, although APIService.getAttestation takes raison third.
     */
    public AttestationInfo(String mPrenom, String mNom, String mBirthDate, String mPlaceBirth, String mAddr,
                           String mCity, String mPc, String mDepartureDate, String mDepartureTime, String mReason) {
        this.mPrenom = mPrenom;
        this.mNom = mNom;
        this.mBirthDate = mBirthDate;
        this.mPlaceBirth = mPlaceBirth;
        this.mAddr = mAddr;
        this.mCity = mCity;
        this.mPc = mPc;
        this.mDepartureDate = mDepartureDate;
        this.mDepartureTime = mDepartureTime;
        this.mReason = mReason;
    }

    public Button getmGetAttestationBtn() {
        return mGetAttestationBtn;
    }

    public void setmGetAttestationBtn(Button mGetAttestationBtn) {
        this.mGetAttestationBtn = mGetAttestationBtn;
    }

    public String getmPrenom() {
        return mPrenom;
    }

    public void setmPrenom(String mPrenom) {
        this.mPrenom = mPrenom;
    }

    public String getmNom() {
        return mNom;
    }

    public void setmNom(String mNom) {
        this.mNom = mNom;
    }

    public String getmBirthDate() {
        return mBirthDate;
    }

    public void setmBirthDate(String mBirthDate) {
        this.mBirthDate = mBirthDate;
    }

    public String getmPlaceBirth() {
        return mPlaceBirth;
    }

    public void setmPlaceBirth(String mPlaceBirth) {
        this.mPlaceBirth = mPlaceBirth;
    }

    public String getmAddr() {
        return mAddr;
    }

    public void setmAddr(String mAddr) {
        this.mAddr = mAddr;
    }

    public String getmCity() {
        return mCity;
    }

    public void setmCity(String mCity) {
        this.mCity = mCity;
    }

    public String getmPc() {
        return mPc;
    }

    public void setmPc(String mPc) {
        this.mPc = mPc;
    }

    public String getmDepartureDate() {
        return mDepartureDate;
    }

    public void setmDepartureDate(String mDepartureDate) {
        this.mDepartureDate = mDepartureDate;
    }

    public String getmDepartureTime() {
        return mDepartureTime;
    }

    public void setmDepartureTime(String mDepartureTime) {
        this.mDepartureTime = mDepartureTime;
    }

    public String getmReason() {
        return mReason;
    }

    public void setmReason(String mReason) {
        this.mReason = mReason;
    }
}
