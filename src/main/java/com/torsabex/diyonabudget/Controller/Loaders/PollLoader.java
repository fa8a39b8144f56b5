/*
 * Builds a poll's option rows inside a post's card and allows one vote per user. getNewPoll first
 * reads any saved choice from UserData, loads the options from the database, then adds one
 * Poll_DisplayOption per option, each with a click handler. A vote sends the option id through
 * BackgroundWorker, updates the row locally, records the choice in UserData and rescales every
 * bar. The selectedOption and voted fields are shared by all handlers, so getNewPoll must run
 * before any click.
 */
package com.torsabex.diyonabudget.Controller.Loaders;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torsabex.diyonabudget.Controller.Server.BackgroundWorker;
import com.torsabex.diyonabudget.Model.Poll;
import com.torsabex.diyonabudget.Model.Post;
import com.torsabex.diyonabudget.Model.UserData;
import com.torsabex.diyonabudget.R;
import com.torsabex.diyonabudget.View.Poll_DisplayOption;

import java.util.ArrayList;

public class PollLoader {
    /**
     * Rebuilt on each getNewPoll call; updateVotes rescales exactly these rows.
     */
    ArrayList<Poll_DisplayOption> displayOptions;
    private Poll poll;
    CardView pollCard;
    /**
     * Index of the option this user chose earlier, or -1 when none; set by hasVoted.
     */
    private int selectedOption;
    private boolean voted = false;

    public void getNewPoll(final CardView pollCard, final Post post, final UserData userData) {
        displayOptions = new ArrayList<>();
        // Must run before the loop so that setVoteButtonIcon can tick the earlier choice.
        voted = hasVoted(post, userData);
        this.pollCard = pollCard;
        poll = new Poll(post._id);
        poll.populateListFromDB();
        final LinearLayout verticalLay = new LinearLayout(pollCard.getContext());
        verticalLay.setOrientation(LinearLayout.VERTICAL);
        for(int i = 0; i < poll.options.size(); i++) {
            final Poll_DisplayOption pollDisplay = new Poll_DisplayOption(pollCard.getContext(), poll.options.get(i), poll.getHighestVotes());
            final int finalI = i;
            setVoteButtonIcon(pollDisplay, finalI);

            pollDisplay.voteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A vote goes through only when no saved choice existed and none was placed in
                    // this session. placeVote sets voted, which blocks a second tap, since
                    // selectedOption is not changed after a vote.
                    if(selectedOption == -1 && !voted) {
                        placeVote(poll, finalI, pollDisplay);
                        saveVote(userData, post, finalI);
                        updateVotes();
                    } else {
                        Toast.makeText(pollCard.getContext(), "You have already voted", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            pollDisplay.setBarWidth();
            displayOptions.add(pollDisplay);
            verticalLay.addView(pollDisplay);
        }
        pollCard.addView(verticalLay);
    }

    /**
     * Every row takes the poll's current highest vote count as its scale before its bar width is
     * recomputed.
     */
    public void updateVotes() {
        for(int i = 0; i < displayOptions.size(); i++) {
            displayOptions.get(i).highestVotes = poll.getHighestVotes();
            displayOptions.get(i).setBarWidth();
        }
    }

    private void setVoteButtonIcon(Poll_DisplayOption pollOption, int optionIndex) {
        if(optionIndex == selectedOption) {
            pollOption.voteButton.setBackgroundResource(R.mipmap._vote_tick);
        }
    }

    /**
     * The post id and the chosen index are appended to parallel lists, so they stay matched by
     * position before saveVotes stores them.
     */
    private void saveVote(UserData userData, Post post, int optionIndex) {
        userData.votedPostIDS.add(post._id);
        userData.votedPostChoices.add(optionIndex);
        userData.saveVotes();
    }

    private void placeVote(Poll poll, int optionIndex, Poll_DisplayOption pollDisplay) {
        voted = true;
        int id = poll.options.get(optionIndex).id;
        BackgroundWorker worker = new BackgroundWorker();
        // Sends one vote for the option's id; the row is then updated locally, right after the
        // request is started.
        worker.execute("postVote", String.valueOf(id), "1");
        pollDisplay.voteButton.setBackgroundResource(R.mipmap._vote_tick);
        pollDisplay.addToVote();
        // The bars are drawn against the most votes any option has, which the new vote may raise.
        poll.highestVotes = Math.max(poll.highestVotes, poll.options.get(optionIndex).votes);
        updateVotes();

    }

    private boolean hasVoted(Post post, UserData userData) {
        // getVotedOption's result doubles as the voted flag: any value above -1 counts as an
        // earlier choice.
        selectedOption = userData.getVotedOption(post._id);
        return selectedOption > -1;
    }

}
