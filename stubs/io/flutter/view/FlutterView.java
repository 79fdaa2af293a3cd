// Stand-in for the Flutter v1 embedding's view (no registry serves it; no Flutter renderer runs
// here): a plain view that fills the activity.
package io.flutter.view;

import android.content.Context;
import android.view.View;

public class FlutterView extends View {

    /** Gives access to the activity's FlutterView. */
    public interface Provider {
        FlutterView getFlutterView();
    }

    public FlutterView(Context context) {
        super(context);
    }
}
