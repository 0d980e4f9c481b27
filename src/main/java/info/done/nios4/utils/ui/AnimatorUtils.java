/*
 * Adapts the animator listener interface so a listener can implement only the events it needs.
 */
package info.done.nios4.utils.ui;

import android.animation.Animator;

public class AnimatorUtils {

    /**
     * Animator listener with empty methods: override only the ones needed.
     */
    public abstract static class Listener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
