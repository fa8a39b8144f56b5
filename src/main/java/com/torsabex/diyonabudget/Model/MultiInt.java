package com.torsabex.diyonabudget.Model;

/**
 * Holds a small set of ints, e.g. width and height, or the start and (exclusive) end of a list
 * section.
 */
public class MultiInt {

    public int[] numbers;

    public MultiInt(int[] numbers) {
        this.numbers = numbers;
    }
}
