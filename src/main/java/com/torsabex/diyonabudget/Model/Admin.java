/*
 * Plain data holder for one admin account: id and username strings, plus an integer user code and
 * level set by the constructor.
 */
package com.torsabex.diyonabudget.Model;

/**
 * One admin account as AdminController lists it.
 */
public class Admin {

    public String id;
    public String username;
    public int userCode;
    public int level;

    public Admin(String id, String username, int userCode, int level) {
        this.id = id;
        this.username = username;
        this.userCode = userCode;
        this.level = level;
    }
}
