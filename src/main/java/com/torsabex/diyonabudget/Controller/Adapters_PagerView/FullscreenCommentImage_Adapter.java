package com.torsabex.diyonabudget.Controller.Adapters_PagerView;

import android.content.Context;

import com.torsabex.diyonabudget.Model.CommentAttachment;
import com.torsabex.diyonabudget.Model.PostAttachment;

import java.util.ArrayList;

/**
 * Full screen pages of comment images; the activity shows each comment's author and text.
 */
public class FullscreenCommentImage_Adapter extends FullscreenImage_Adapter {

    public FullscreenCommentImage_Adapter(Context con, ArrayList<CommentAttachment> images) {
        super(con, new ArrayList<PostAttachment>(images));
    }
}
