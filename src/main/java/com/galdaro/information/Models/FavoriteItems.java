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
     * Neither list may be null. The city parameter shadows the field, so the later isEmpty and
     * loop read the cities. For example, 2 articles and 1 city give 5 rows: header, 2 articles,
     * header, 1 city.
     */
    public FavoriteItems(List<City> items, List<FavoritesArticles> articles){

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
        if(!items.isEmpty()){
            Items item = new Items();
            item.setType("Mairies");
            this.items.add(item);
        }

        //add city favorites
        for(City c:items){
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
