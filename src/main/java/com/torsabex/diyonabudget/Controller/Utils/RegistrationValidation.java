/*
 * Validates sign-up fields read from EditText widgets. For each rejection it shows a short Toast,
 * and each method returns whether the input is acceptable. The username check combines a pattern
 * and length test with a server lookup through BackgroundWorker, and it waits for that lookup's
 * result. The email and password checks are local pattern tests only.
 */
package com.torsabex.diyonabudget.Controller.Utils;

import android.widget.EditText;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationValidation {

    /**
     * Validate username
     * @param username_txt
     */
    public boolean validateUsername(EditText username_txt){
        boolean result = false;
        String str_username = username_txt.getText().toString();


        // Only letters and number allowed
        String reg = "^[A-Za-z0-9]+$";
        Pattern username_pattern = Pattern.compile(reg);
        Matcher matcher = username_pattern.matcher(str_username);

        // Accepted names are 4 to 23 letters or digits. For example, "ab12" passes the local test,
        // "ab" or an empty entry reaches the too-short branch, and "ab_12" reaches the format
        // branch.
        if ( matcher.matches() && str_username.length() >= 4 && username_txt.length() < 24){
            // valid!

            if (checkUsernameExists(str_username)){
                // Reaching here means the lookup in checkUsernameExists has already blocked this
                // thread until the server replied.
                Toast.makeText(username_txt.getContext(), "Username already exists", Toast.LENGTH_SHORT).show();
            } else {
                result = true;
            }
        } else if (str_username.length() < 4){
            Toast.makeText(username_txt.getContext(), "Username not long enough", Toast.LENGTH_SHORT).show();
        } else if (username_txt.length() >= 24){
            Toast.makeText(username_txt.getContext(), "Username too long", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(username_txt.getContext(), "Incorrect format", Toast.LENGTH_SHORT).show();
        }

        return result;
    }


    /**
     * Whether or not the username already exists
     */
    private boolean checkUsernameExists(String username) {

        // bgw.get() blocks until the request's result string arrives. That string must parse as a
        // JSON array of objects carrying a "total" field.
        BackgroundWorker bgw = new BackgroundWorker();
        bgw.execute("checkUser", username);
        String exsist;
        try {
            exsist = "2"; // defaults to fail safe of username exists
            JSONArray jsonArray = new JSONArray(bgw.get());
            // With several objects, the last one's total wins; an empty array leaves the default
            // "2".
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonUser = jsonArray.getJSONObject(i);
                exsist = jsonUser.getString("total");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            exsist = "1"; // treated as username exists
        } catch (ExecutionException e) {
            e.printStackTrace();
            exsist = "2"; // defaults to fail safe of username exists
        } catch (JSONException e) {
            e.printStackTrace();
            exsist = "2"; // defaults to fail safe of username exists
        }

        // Only a total of exactly "0" counts as free. Any other value, including every error
        // default, reports the name as taken.
        return !(exsist.equals("0"));
    }


    /**
     * Validate email address format
     * @param email_txt
     */

    public boolean validateEmailAddress(EditText email_txt){
        boolean result = false;
        String str_email = email_txt.getText().toString();

        // Only letters and number allowed, and specials chars for emails
        String reg = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern email_pattern = Pattern.compile(reg);
        Matcher matcher = email_pattern.matcher(str_email);

        if ( matcher.matches() ){
            // valid!
            result = true;


        } else {
            Toast.makeText(email_txt.getContext(), "Incorrect email format", Toast.LENGTH_SHORT).show();
        }

        return result;
    }


    /**
     * Validate Password
     * @param password_txt
     */
    public boolean validatePassword(EditText password_txt){
        boolean result = false;
        String str_password = password_txt.getText().toString();


        // Only letters and number allowed
        if (str_password.length() > 0) {

            // Passwords must be 4 to 15 letters or digits. For example, "abc" gets the too-short
            // Toast and "abcd!" the format Toast.
            String reg = "^[A-Za-z0-9]+$";
            Pattern password_pattern = Pattern.compile(reg);
            Matcher matcher = password_pattern.matcher(str_password);

            if (matcher.matches() && str_password.length() >= 4 && str_password.length() < 16) {
                // valid!
                result = true;

            } else if (str_password.length() < 4) {
                Toast.makeText(password_txt.getContext(), "Password too short", Toast.LENGTH_SHORT).show();
            } else if (str_password.length() == 0) {
                Toast.makeText(password_txt.getContext(), "No password entered", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(password_txt.getContext(), "Incorrect format", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(password_txt.getContext(), "No password entered", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

}
