/*
 * Mutable holder with no logic for one favourites row. Every field starts null until set, so code
 * reading a row has to rely on which setters its producer called. The article fields and the city
 * field are separate, so one object can carry either kind of row.
 */
package com.galdaro.information.Models;

// One row of the favourites list: a header (type set), a saved article or a saved town hall
public class Items {
    private String type;
    private String idArticle;
    private String textToShow;
    private String title;
    /**
     * Keeps the whole City object, not just its name, so the row can use all the saved details.
     */
    private City city;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIdArticle() {
        return idArticle;
    }

    public void setIdArticle(String idArticle) {
        this.idArticle = idArticle;
    }

    public String getTextToShow() {
        return textToShow;
    }

    public void setTextToShow(String textToShow) {
        this.textToShow = textToShow;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }
}
