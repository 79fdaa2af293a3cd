// Stand-in for the ad module (ads.core.controller), which no registry serves: CoreApp only keeps
// and hands out a controller, so this one shows no ads.
package ads.core.controller;

public interface AdController {
}
