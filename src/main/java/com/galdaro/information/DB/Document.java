/*
 * Room entity for one vault document: a generated integer id, a display name, a type label matched
 * against the vault's type table, and the path of its image file on disk.
 */
package com.galdaro.information.DB;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

// A picture or PDF preview kept in the vault
@Entity
public class Document {

    /**
     * With autoGenerate, an id left at 0 when inserting lets SQLite assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private String documentName;
    private String documentType;
    private String filePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
