/*
 * Builds the vault's document-type menu from a table of label pairs and the full document list.
 * For each row it counts the documents whose stored type equals the row's singular label, then
 * picks the row's label and a plural count string from that count. Counts are recomputed from the
 * shared list on every bind, so they stay correct only while the owner rebinds after adding or
 * removing documents.
 */
package com.galdaro.information.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdaro.information.DB.Document;
import com.galdaro.information.R;

import java.util.List;

/**
 * The vault's main menu: one item per document type with its label and how many documents it
 * holds. A tap on the item opens the type, its add button adds a document to it. Both pass the
 * type's singular label (column 0), which is what documents store as their type.
 */
public class VaultMainMenuDocumentTypesRV extends RecyclerView.Adapter<VaultMainMenuDocumentTypesRV.ViewHolder> {

    public interface ItemClickListener {
        void onClickViewTypeList(String documentType);

        void onClickAddDocument(String documentType);
    }

    private final Context mContext;
    private final ItemClickListener mListener;
    /**
     * Each inner array must have index 0, the singular label compared with
     * Document.getDocumentType. Index 1, the plural label, is read only when the count is above
     * one.
     */
    private final String[][] mDocumentTypes;
    private final List<Document> mDocuments;

    public VaultMainMenuDocumentTypesRV(Context context, ItemClickListener listener, String[][] documentTypes, List<Document> allDocuments) {
        mContext = context;
        mListener = listener;
        mDocumentTypes = documentTypes;
        mDocuments = allDocuments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_vault_document_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Declared final so that both click listeners below can capture it.
        final String documentType = mDocumentTypes[position][0];
        int count = 0;
        // This is a linear scan per bind, so the total cost grows with the number of types times
        // the number of documents.
        for (Document doc : mDocuments) {
            // The call is made on the label, so documents with a null type are simply not counted.
            if (documentType.equals(doc.getDocumentType())) {
                count++;
            }
        }
        // Example: 0 or 1 documents show the singular label, and 2 or more show the plural, so an
        // empty type reads in the singular.
        holder.label.setText(count > 1 ? mDocumentTypes[position][1] : documentType);
        // count is passed twice: first to choose the plural form, then as the format argument
        // printed in the text.
        holder.count.setText(mContext.getResources().getQuantityString(R.plurals.vault_document_count, count, count));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickViewTypeList(documentType);
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickAddDocument(documentType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDocumentTypes.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView count;
        final Button add;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.vault_type_label);
            count = itemView.findViewById(R.id.vault_type_count);
            add = itemView.findViewById(R.id.vault_type_add);
        }
    }
}
