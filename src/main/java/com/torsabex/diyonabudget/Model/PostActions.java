/*
 * Tracks a post's like, love and watch flags, each of which a change method flips.
 * getPostActionResult encodes the flags as "r" followed by "l", "h" and "w" for each one that is
 * set. decodeDifferences compares such a code with the current flags.
 */
package com.torsabex.diyonabudget.Model;

public class PostActions {

    boolean like, love, watch;

    public PostActions(boolean like, boolean love, boolean watch) {
        this.like = like;
        this.love = love;
        this.watch = watch;
    }

    public void changeLike(){
        this.like = !like;
    }

    public void changeLove(){
        this.love = !love;
    }

    public void changeWatch(){
        this.watch = !watch;
    }

    /**
     * A letter found in result inverts its flag and a missing letter keeps it. For example, with
     * like true and the others false, result "rh" gives {true, true, false}. Letters match
     * anywhere in the string, and the "r" is not checked.
     */
    public boolean[] decodeDifferences(String result){
        boolean likeResult,loveResult,watchResult;

        if(result.contains("l")){
            if(this.like){
                likeResult = false;
            }else{
                likeResult = true;
            }
        }else{
            if(this.like){
                likeResult = true;
            }else{
                likeResult = false;
            }
        }

        if(result.contains("h")){
            if(this.love){
                loveResult = false;
            }else{
                loveResult = true;
            }
        }else{
            if(this.love){
                loveResult = true;
            }else{
                loveResult = false;
            }
        }

        if(result.contains("w")){
            if(this.watch){
                watchResult = false;
            }else{
                watchResult = true;
            }
        }else{
            if(this.watch){
                watchResult = true;
            }else{
                watchResult = false;
            }
        }

        return new boolean[]{likeResult, loveResult, watchResult};
    }

    public String getPostActionResult(){
        StringBuilder resultBuidler = new StringBuilder();
        resultBuidler.append("r");

        // With like and watch set this gives "rlw"; with no flags set it gives just "r".
        if(like){
            resultBuidler.append("l");
        }
        if(love){
            resultBuidler.append("h");
        }
        if(watch){
            resultBuidler.append("w");
        }

        return resultBuidler.toString();
    }
}
