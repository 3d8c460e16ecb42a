package com.google.android.gms.cast;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;

/**
 * Stand-in for play-services-cast's CastPresentation: a Presentation on the display that
 * CastRemoteDisplayLocalService (stand-in) hands to onCreatePresentation. The context may be the
 * service itself; it is turned into a context of that display first.
 */
public class CastPresentation extends Presentation {

    public CastPresentation(Context context, Display display) {
        super(context.createDisplayContext(display), display);
    }
}
