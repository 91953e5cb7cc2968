package com.galdaro.information.Models;

/**
 * GraphQL variables of CityRetrofitRequest. Gson writes the fields by name, matching the query's
 * $latitude and $longitude (Float!).
 */
public class CoordinateRequest {
    private float latitude;
    private float longitude;

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
