// Stand-in for the Flutter v1 embedding's application base (no registry serves it): a plain
// Application, as no Flutter engine runs here.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
