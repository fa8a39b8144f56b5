package com.torsabex.diyonabudget.View;

// Callbacks for edit and delete actions on an image at a given position
public interface onImageSelectedListener {
    /**
     * pos uses the same list indexing for both edit and delete.
     */
    void onImageEdit(int pos);
    void onImageDelete(int pos);
}
