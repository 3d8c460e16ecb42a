package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for mediarouter-v7's MediaRouteButton (not served). It offers the one route this app
 * has, a display of this machine (see the CastRemoteDisplayLocalService stand-in): a click chooses
 * it and calls the listener set with setOnRouteSelectedListener(OnRouteSelectedListener).
 */
public class MediaRouteButton extends Button {

    public interface OnRouteSelectedListener {
        void onRouteSelected();
    }

    private OnRouteSelectedListener listener;

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
    }

    public void setOnRouteSelectedListener(OnRouteSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects at once, while mediarouter's button shows a route chooser.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onRouteSelected();
        }
        return true;
    }
}
