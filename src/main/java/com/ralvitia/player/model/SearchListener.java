package com.ralvitia.player.model;

/**
 * Search interface.
 */
public interface SearchListener {

    /**
     * On new search.
     *
     * @param search the search
     */
    void onNewSearch(String search);
}
