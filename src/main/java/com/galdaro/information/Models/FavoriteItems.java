package com.galdaro.information.Models;

import com.galdaro.information.DB.FavoritesArticles;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens both favorite lists into one list of rows, each group preceded by a header row.
 */
public class FavoriteItems {

    private ArrayList<Items> items = new ArrayList<>();

    /**
     * Neither list may be null. For example, 2 articles and 1 city give 5 rows: header, 2
     * articles, header, 1 city.
     */
    public FavoriteItems(List<City> cities, List<FavoritesArticles> articles){

        //check if articles favorites are reqired
        if(!articles.isEmpty()){
            Items item = new Items();
            item.setType("Articles");
            this.items.add(item);
        }

        //add article favorites
        for(FavoritesArticles f:articles){
            Items item = new Items();
            item.setIdArticle(f.getId());
            item.setTextToShow(f.getTextToShow());
            item.setTitle(f.getTitle());
            this.items.add(item);
        }

        //check if cityfavorites are reqired
        if(!cities.isEmpty()){
            Items item = new Items();
            item.setType("Mairies");
            this.items.add(item);
        }

        //add city favorites
        for(City c:cities){
           Items item = new Items();
           item.setCity(c);
           this.items.add(item);
       }


    }


    /**
     * Returns the internal list itself, so changes made by the caller affect this object.
     */
    public ArrayList<Items> getFavorites(){
        return items;
    }
}
