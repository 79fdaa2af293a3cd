// Stand-in for the Flutter v1 embedding's native view (no registry serves it; no Flutter engine
// runs here): only the type the view factory names.
package io.flutter.view;

public class FlutterNativeView {
}
