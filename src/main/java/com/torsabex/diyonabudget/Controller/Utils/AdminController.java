/*
 * Checks an entered admin code against three fixed codes and, on a match, writes that admin's name
 * and code into the shared static fields of Constants.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import com.torsabex.diyonabudget.Model.Admin;

import java.util.ArrayList;

public class AdminController {

    private ArrayList<Admin> admins;

    public AdminController() {
        loadData();
    }

    private void loadData(){
        admins = new ArrayList<>();
        Admin admin = new Admin("122","Avery",1025,1);
        Admin admin1 = new Admin("122","Blake",1057,1);
        Admin admin2 = new Admin("122","Casey",2685,1);

        admins.add(admin);
        admins.add(admin1);
        admins.add(admin2);
    }

    /**
     * Any other code returns false and leaves the Constants fields untouched, so a failed attempt
     * keeps whichever admin was recorded before.
     */
    public boolean isAdmin(int code){
        boolean result = true;
        if (code == 1025){
            Constants.ADMIN_USERNAME = "Avery";
            Constants.ADMIN_USERCODE = 1025;
        } else if (code ==1057) {
            Constants.ADMIN_USERNAME = "Blake";
            Constants.ADMIN_USERCODE = 1057;
        } else if (code == 2685){
            Constants.ADMIN_USERNAME = "Casey";
            Constants.ADMIN_USERCODE = 2685;
        } else {
            result = false;
        }

        return result;
    }

}
