/*
 * Callback for code that must react when the favourites list changes.
 */
package com.ralvitia.player;

public interface FavoritesChangedListener {

	public void onFavoritesChanged();

}
