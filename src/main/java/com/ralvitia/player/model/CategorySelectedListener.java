/*
 * Single no-argument callback method that implementers run when notified.
 */
package com.ralvitia.player.model;

public interface CategorySelectedListener {
    void onCategorySelected();
}
