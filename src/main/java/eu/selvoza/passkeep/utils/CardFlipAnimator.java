/*
 * Flips a two-sided card by running one of two paired animations. Each call inflates four
 * animators, points the left-in and left-out ones at the front view and the right-in and right-out
 * ones at the back view, then starts the pair chosen by the flag. The static fields hold only the
 * latest call's animators, since every call inflates new ones.
 */
package eu.selvoza.passkeep.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import eu.selvoza.passkeep.R;

/**
 * A helper class which is responsible for starting a flip animation either across horizontally -
 * meaning start card or back facing backward - setting card.
 */
public class CardFlipAnimator {

    private static String TAG = CardFlipAnimator.class.getSimpleName();
    private static AnimatorSet flipLeftInSet;
    private static AnimatorSet flipRightOutSet;
    private static AnimatorSet flipLeftOutSet;
    private static AnimatorSet flipRightInSet;


    /**
     * Runs the front to back card object animation set.
     * Depending on what the {@param is2ShowCard} is will either flip the front card back
     * or the card back to the front of the screen
     *
     * @param is2ShowCard is param responsible for either showing the front card or back card
     */
    public static void flipCards(Context context, View cardFront, View cardBack, boolean is2ShowCard) {

        //Load animation set for the front and back of the cards
        flipLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
        flipRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
        flipLeftOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
        flipRightInSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);
        AnimatorSet flipLeftRightInSet = new AnimatorSet();

        AnimatorSet flipLeftRightOutSet = new AnimatorSet();

        flipLeftInSet.setTarget(cardFront);
        flipRightOutSet.setTarget(cardBack);

        flipLeftRightInSet.playTogether(flipLeftInSet, flipRightOutSet);

        flipLeftOutSet.setTarget(cardFront);
        flipRightInSet.setTarget(cardBack);
        flipLeftRightOutSet.playTogether(flipRightInSet, flipLeftOutSet);

        // With is2ShowCard true, the front plays card_flip_left_in while the back plays
        // card_flip_right_out at the same time; false plays left_out on the front and right_in on
        // the back.
        if (is2ShowCard) {
            flipLeftRightInSet.start();
        } else {
            flipLeftRightOutSet.start();
        }
    }
}
