/*
 * Retrofit interface declaring the app's HTTP calls. Each method returns an unexecuted
 * Call<ResponseBody>, so the caller must execute or enqueue it and parse the raw body itself.
 * Every endpoint except getPlaces uses an absolute URL, which Retrofit uses as given instead of
 * the base URL. getPlaces uses a relative path, which is resolved against the base URL of the
 * Retrofit instance that creates this service.
 */
package com.galdaro.information.Network;

import com.galdaro.information.Models.CityRetrofitRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIService {
    /**
     * The ten fields are sent as an application/x-www-form-urlencoded POST body. Retrofit omits
     * any field whose argument is null.
     */
    @FormUrlEncoded
    @POST("https://old.vendor-one.example/attestation-covid/?download=1")
    Call<ResponseBody> getAttestation(
            @Field("prenom") String prenom,
            @Field("nom") String nom,
            @Field("raison") String raison,
            @Field("date_naissance") String date_naissance,
            @Field("lieu_naissance") String lieu_naissance,
            @Field("adresse") String adresse,
            @Field("cp") String cp,
            @Field("ville") String ville,
            @Field("date") String date,
            @Field("time") String time
            );

    @GET("https://api.portal-two.example/news")
    Call<ResponseBody> getNews(@Query("x-api_key") String apiKey);

    @GET("https://www.service-public.fr/particuliers/suggestion")
    Call<ResponseBody> getSearchResults(@Query("term") String inputText);

    /**
     * {id} is replaced by the URL-encoded id argument.
     */
    @GET("https://d2hafm8hllpthm.cloudfront.net/vosdroits/latest/{id}.xml")
    Call<ResponseBody>getXML(@Path("id")String id);

    /**
     * The only relative path in the interface, so its host depends on the Retrofit base URL. Null
     * query values are omitted.
     */
    @GET("api/place/nearbysearch/json")
    Call<ResponseBody>getPlaces(@Query("location")String lat_long,@Query("radius")String radius,@Query("types")String types,@Query("key")String APIKEY);

    @GET("https://api.portal-two.example/galdaro/simulateurs")
    Call<ResponseBody>getSimulators();

    /**
     * The whole CityRetrofitRequest, query and variables together, is serialized by the configured
     * converter as the request body.
     */
    @POST("https://work.vendor-one.example/api/v1/")
    Call<ResponseBody>getCitiesByCoordinates(@Body CityRetrofitRequest cityRetrofitRequest);
}
