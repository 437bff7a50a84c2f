package it.sephiroth.android.library.xtooltip;

/**
 * Stand-in for xtooltip's close policy, which no registry serves: a touch anywhere closes the
 * tooltip and is consumed.
 */
public class ClosePolicy {
    public static final Companion Companion = new Companion();
    private static final ClosePolicy TOUCH_ANYWHERE_CONSUME = new ClosePolicy();

    public static final class Companion {
        public ClosePolicy getTOUCH_ANYWHERE_CONSUME() {
            return TOUCH_ANYWHERE_CONSUME;
        }
    }
}
