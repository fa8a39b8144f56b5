package com.torsabex.diyonabudget.Model;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;

public class Question {
    /**represents the post id of the question*/
    int postID;
    /**represents current question type*/
    int postType;
    public boolean questionAnswered = false;
    boolean isPostee = false;
    boolean isQuestion = true;

    /**
     * postType 2 is an unanswered question and 22 an answered one. Any other type is not a
     * question, and changeQuestionStatus then does nothing.
     */
    public Question(int postID, int postType, boolean isPostee){
        this.postID = postID;
        this.postType = postType;
        this.isPostee = isPostee;
        if(postType==2){
            //unanswered
            questionAnswered = false;
        }else if(postType==22){
            //answered
            questionAnswered = true;
        }else{
            //not a question
            isQuestion = false;
        }
    }

    public void changeQuestionStatus(){
        //we only want to call this if we are on a question post
        if(isQuestion){
            String type = "markQuestion";
            BackgroundWorker backgroundWorker = new BackgroundWorker();
            //if currently not solved - so we want to solve it
            if(!questionAnswered){
                backgroundWorker.execute(type, String.valueOf(postID), "22");
                postType = 22;
                questionAnswered  = true;
            }else{
                //currently solved, we want to mark unsolved
                backgroundWorker.execute(type, String.valueOf(postID), "2");
                postType = 2;
                questionAnswered  = false;
            }
        }
    }

}
