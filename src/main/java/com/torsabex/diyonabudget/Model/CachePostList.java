package com.torsabex.diyonabudget.Model;

import java.util.ArrayList;

/**
 * Every post received for the feed, in order, and the section of it the list shows:
 * [sectionBounds.numbers[0], sectionBounds.numbers[1]). Segments overlap by at least one post,
 * and snapTo is the index, in the new segment, of the post the user was on (-1 for none).
 * Returned lists are always new lists, since the adapter clears what it was given.
 */
public class CachePostList {

    private static final int SEGMENT_SIZE = 20;

    private ArrayList<Post> cache = new ArrayList<>();
    public MultiInt sectionBounds = new MultiInt(new int[]{0, 0});
    public int snapTo = -1;

    public CachePostList() {
    }

    /** Replaces the cache, e.g. on the first load or a refresh. */
    public void createPostCache(ArrayList<Post> posts) {
        cache = new ArrayList<>();
        if (posts != null) cache.addAll(posts);
        sectionBounds = new MultiInt(new int[]{0, 0});
        snapTo = -1;
    }

    public ArrayList<Post> loadFirstsPosts() {
        return setSection(0, Math.min(SEGMENT_SIZE, cache.size()));
    }

    public int getCacheSize() {
        return cache.size();
    }

    /** Moves the section back; its last post stays in the new section. */
    public ArrayList<Post> loadPrevSegment() {
        int oldStart = sectionBounds.numbers[0];
        int start = Math.max(0, oldStart + 1 - SEGMENT_SIZE);
        int end = Math.min(cache.size(), start + SEGMENT_SIZE);
        snapTo = oldStart - start;
        return setSection(start, end);
    }

    /** Moves the section forward; the last post shown stays in the new section. */
    public ArrayList<Post> loadNextSegment() {
        int oldEnd = sectionBounds.numbers[1];
        int end = Math.min(cache.size(), Math.max(oldEnd - 1, 0) + SEGMENT_SIZE);
        int start = Math.max(0, end - SEGMENT_SIZE);
        snapTo = (oldEnd > 0) ? oldEnd - 1 - start : -1;
        return setSection(start, end);
    }

    /** Appends posts from the server; loadNextSegment shows them. */
    public void addToCache(ArrayList<Post> posts) {
        cache.addAll(posts);
    }

    private ArrayList<Post> setSection(int start, int end) {
        sectionBounds = new MultiInt(new int[]{start, end});
        return new ArrayList<>(cache.subList(start, end));
    }
}
