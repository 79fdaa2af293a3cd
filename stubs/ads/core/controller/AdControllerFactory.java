// Stand-in for the ad module (ads.core.controller), which no registry serves: the default
// controller shows no ads.
package ads.core.controller;

public class AdControllerFactory {
    private static final AdController NO_ADS = new AdController() {
    };

    public static AdController defaultController() {
        return NO_ADS;
    }
}
