/*
 * One poll option as a row showing its text, its vote count in parentheses, and a bar sized
 * relative to the most-voted option. Only the three-argument constructor inflates the layout and
 * binds the PollOption. The other constructors leave the child views null, so initView, addToVote
 * and setBarWidth need that constructor. highestVotes is public so the owner can update it, and
 * setBarWidth reads it for scaling.
 */
package com.torsabex.diyonabudget.View;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsabex.diyonabudget.Model.PollOption;
import com.torsabex.diyonabudget.R;

public class Poll_DisplayOption extends LinearLayout {

    public Button voteButton;
    PollOption pollOption;
    TextView votesTxt;
    TextView voteOptionTxt;
    ProgressBar bar;
    int barWidth;

    Context con;
    public int highestVotes;

    public Poll_DisplayOption(Context context) {
        super(context);
    }

    public Poll_DisplayOption(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Poll_DisplayOption(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * con must be set before initView runs, because initView gets the inflater from it.
     */
    public Poll_DisplayOption(Context con, PollOption pollOption, int highestVotes) {
        super(con);
        this.con = con;
        this.pollOption = pollOption;
        this.highestVotes = highestVotes;

        initView();
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.poll_option, this);

        voteButton = (Button) findViewById(R.id.po_vote_btn);
        votesTxt = (TextView) findViewById(R.id.po_votes);
        voteOptionTxt = (TextView) findViewById(R.id.po_option);
        bar = (ProgressBar) findViewById(R.id.progressBar2);

        votesTxt.setText("(" + String.valueOf(pollOption.votes) + ")");
        voteOptionTxt.setText(pollOption.option);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Increments the shared PollOption model in place, then refreshes the count and bar.
     * highestVotes is not raised here, so an option that overtakes it computes a value above 100.
     */
    public void addToVote() {
        pollOption.votes++;
        votesTxt.setText("(" + pollOption.votes + ")");

        setBarWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBarWidth() {

        barWidth = 100;
        //Get the percentage according to the highest vote
        if (highestVotes > 0) {
            // The integer arithmetic truncates. For example, 3 votes against a highest of 4 gives
            // 3*100/4 = 75, and 1 against 3 gives 33.
            barWidth = pollOption.votes * barWidth / highestVotes;
        } else {
            // A highest count of zero would divide by zero, so the bar is left empty instead.
            barWidth = 0;
        }

        bar.setProgress(barWidth);
        // Stretches the bar to five times its height on every update.
        bar.setScaleY(5f);

        requestLayout();
    }
}
