/*
 * Swaps a TextView's text with a two-stage flip: an inflated flip-out set runs on the view, and
 * when it ends the new text is set and an inflated flip-in set starts on the same view. Both sets
 * are returned, out first and in second, so a caller can cancel or watch them.
 */
package org.braviria.nice.util;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;

public class AnimUtils {
    public static List<Animator> flipToTextAnimation(TextView view, CharSequence finalText) {
        final List<Animator> finalAnimatorList = new ArrayList<>(2);

        // Each call inflates fresh animator sets, so concurrent flips on different views do not
        // share animator state.
        final AnimatorSet flipTextOut = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), R.animator.flip_top_out);
        final AnimatorSet flipTextIn = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(), R.animator.flip_bottom_in);

        finalAnimatorList.add(flipTextOut);
        finalAnimatorList.add(flipTextIn);

        flipTextOut.setTarget(view);

        flipTextOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The text is replaced only after the out animation finishes; on Android a
                // cancelled animator also calls onAnimationEnd, so cancelling the out set still
                // swaps the text and starts the in set.
                view.setText(finalText);
                flipTextIn.setTarget(view);
                flipTextIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        flipTextOut.start();
        return finalAnimatorList;
    }
}
