/*
 * Request body for APIService.getCitiesByCoordinates. It pairs a fixed GraphQL query string with a
 * variables object that supplies the coordinates.
 */
package com.galdaro.information.Models;

public class CityRetrofitRequest {
    private String query;

    private CoordinateRequest variables;

    public CityRetrofitRequest() {
        // The nine selected fields match City's field names one for one. $latitude and $longitude
        // are declared Float!, meaning required.
        this.query =
                "query getCities($latitude: Float!, $longitude: Float!){ " +
                "citySearchByCoordinates(latitude: $latitude, longitude: $longitude) { " +
                "id, nameOfficial, latitude, longitude, address, zipcode, phoneCode, phoneNumber, mail " +
                "} }";
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public CoordinateRequest getVariables() {
        return variables;
    }

    /**
     * variables starts null and must be set before the request is sent, because the query needs
     * both coordinates.
     */
    public void setVariables(CoordinateRequest variables) {
        this.variables = variables;
    }
}
