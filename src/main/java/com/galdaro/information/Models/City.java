/*
 * All getters except getLatLng replace a null field with the four-letter string "null". Callers
 * therefore never get null, but they cannot tell a missing value from that text. getLatLng instead
 * reads the raw latitude and longitude fields, so a missing coordinate surfaces there as an
 * exception rather than as "null".
 */
package com.galdaro.information.Models;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

// City objects retrieved from server, kept by Room as favourite town halls
@Entity
public class City implements Serializable {
    private String id;
    /**
     * nameOfficial, not id, is the Room primary key, so two cities sharing an official name cannot
     * be stored as separate rows. Room also requires this key to be non-null.
     */
    @PrimaryKey
    @NonNull
    private String nameOfficial;
    private String latitude;
    private String longitude;
    private String address;
    private String zipcode;
    private String phoneCode;
    private String phoneNumber;
    private String mail;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id == null ? "null" : id;
    }

    public void setNameOfficial(String nameOfficial) {
        this.nameOfficial = nameOfficial;
    }

    public String getNameOfficial() {
        return nameOfficial == null ? "null" : nameOfficial;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude == null ? "null" : latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude == null ? "null" : longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address == null ? "null" : address;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getZipcode() {
        return zipcode == null ? "null" : zipcode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getPhoneCode() {
        return phoneCode == null ? "null" : phoneCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber == null ? "null" : phoneNumber;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getMail() {
        return mail == null ? "null" : mail;
    }

    /**
     * Double.parseDouble throws NullPointerException for a null field and NumberFormatException
     * for non-numeric text, because the fields are read directly and the "null" substitution is
     * bypassed. For latitude "48.85" and longitude "2.35" this returns LatLng(48.85, 2.35). LatLng
     * clamps latitude to the range -90 to 90 and wraps longitude.
     */
    public LatLng getLatLng() {
        double lat = Double.parseDouble(latitude);
        double lng = Double.parseDouble(longitude);

        return new LatLng(lat, lng);
    }
}
