/*
 * Tracks multi-select of list items by id, using checkboxes whose tags hold Long ids, and drives a
 * commit bar with confirm, cancel and select-all buttons. The first checked item slides the bar in
 * and calls onStartBatchSelection. Emptying the selection, confirm or cancel hides the bar and
 * calls onEndBatchSelection. The confirm label always shows the current count, and the host
 * supplies totals and ids through BatchSelectionCallback.
 */
package com.dradalia.android.phone.helper.controller;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dradalia.android.phone.R;

import java.util.HashSet;
import java.util.Set;

public class BatchSelectionController {
    private final String mConfirm;
    private final View mCommitView;
    private final TextView mConfirmView;
    private final TextView mCancelView;
    private final TextView mSelectAllView;
    private final OnSelectChangeListener mSelectChangeListener;
    private final Set<Long> mSelectionSet = new HashSet<Long>();
    private final BatchSelectionCallback mBatchSelectionCallback;

    private class OnCommitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The callback receives the live set before clear empties it, so it must copy any ids
            // it needs later; batchConfirm is true only for the confirm view, since cancel shares
            // this listener.
            mBatchSelectionCallback.onEndBatchSelection(v == mConfirmView, mSelectionSet);
            clear(true);
            mBatchSelectionCallback.refreshByBatchSelection();
        }
    }

    private class OnSelectAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // When every item is already selected this acts as deselect-all and ends the batch;
            // otherwise the callback fills the set with all ids.
            if (mSelectionSet.size() == mBatchSelectionCallback.getTotalItemCount()) {
                mBatchSelectionCallback.onEndBatchSelection(false, mSelectionSet);
                clear(true);
            } else {
                mBatchSelectionCallback.getAllItemIds(mSelectionSet);
                mSelectAllView.setText(R.string.select_reverse);
            }
            mConfirmView.setText(mConfirm + "(" + mSelectionSet.size() + ")");
            mBatchSelectionCallback.refreshByBatchSelection();
        }
    }

    private class OnSelectChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Object tag = button.getTag();
            // Only Long tags count, matching the autoboxed long set in bindSelectBox.
            if (tag != null && tag instanceof Long) {
                if (checked) {
                    mSelectionSet.add((Long)tag);
                } else {
                    mSelectionSet.remove((Long)tag);
                }
                int current = mSelectionSet.size();
                if (current == 0) {
                    mBatchSelectionCallback.onEndBatchSelection(false, mSelectionSet);
                    clear(true);
                    mBatchSelectionCallback.refreshByBatchSelection();
                } else {
                    if (current == mBatchSelectionCallback.getTotalItemCount()) {
                        mSelectAllView.setText(R.string.select_reverse);
                    } else {
                        mSelectAllView.setText(R.string.select_all);
                    }
                    // The bar is shown on the step from 0 to 1 item, and only if it is not already
                    // visible. Example: the first check gives size 1, the start callback runs, the
                    // bar slides in, and the label becomes confirm + "(1)".
                    if (current == 1) {
                        if (mCommitView.getVisibility() != View.VISIBLE) {
                            mBatchSelectionCallback.onStartBatchSelection();
                            Animation inAnim = AnimationUtils.loadAnimation(mCommitView.getContext(), R.anim.bottom_in);
                            mCommitView.startAnimation(inAnim);
                            mCommitView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                mConfirmView.setText(mConfirm + "(" + current + ")");
            }
        }
    }

    public BatchSelectionController(View commitView, String confirm, BatchSelectionCallback callback) {
        mConfirm = confirm;
        mSelectChangeListener = new OnSelectChangeListener();
        mBatchSelectionCallback = callback;
        mCommitView = commitView;
        mConfirmView = (TextView)mCommitView.findViewById(R.id.commit_to_save);
        mCancelView = (TextView)mCommitView.findViewById(R.id.commit_to_cancel);
        mSelectAllView = (TextView)mCommitView.findViewById(R.id.select_all);
        OnCommitClickListener listener = new OnCommitClickListener();
        mConfirmView.setOnClickListener(listener);
        mConfirmView.setText(confirm);
        mCancelView.setOnClickListener(listener);
        mCancelView.setText(R.string.cancel);
        mSelectAllView.setOnClickListener(new OnSelectAllClickListener());
        mSelectAllView.setText(R.string.select_all);
    }

    /**
     * The bar always ends up GONE; the slide-out animation runs only when asked.
     */
    private void clear(boolean animation) {
        mSelectionSet.clear();
        mSelectAllView.setText(R.string.select_all);
        if (animation) {
            Animation outAnim = AnimationUtils.loadAnimation(mCommitView.getContext(), R.anim.bottom_out);
            mCommitView.startAnimation(outAnim);
        }
        mCommitView.setVisibility(View.GONE);
    }

    /**
     * The listener is detached while the stored state is applied, so restoring a recycled row's
     * check state does not add or remove ids.
     */
    public void bindSelectBox(View container, long itemId) {
        CheckBox selectBox = (CheckBox)container.findViewById(R.id.select_box);
        if (selectBox != null) {
            selectBox.setOnCheckedChangeListener(null);
            selectBox.setTag(itemId);
            selectBox.setChecked(mSelectionSet.contains(itemId));
            selectBox.setOnCheckedChangeListener(mSelectChangeListener);
        }
    }

    /**
     * Returns false when nothing is selected; otherwise it hides the bar without animation and
     * ends the batch unconfirmed. The set is cleared before the callback runs, so the callback
     * receives an empty set.
     */
    public boolean discard() {
        if (mSelectionSet.isEmpty())
            return false;

        clear(false);
        mBatchSelectionCallback.onEndBatchSelection(false, mSelectionSet);
        return true;
    }

    public interface BatchSelectionCallback {
        public void onStartBatchSelection();
        public void onEndBatchSelection(boolean batchConfirm, Set<Long> selection);
        public int getTotalItemCount();
        public void getAllItemIds(Set<Long> selection);
        public void refreshByBatchSelection();
    }
}
