/*
 * Thin wrappers over the AndroidX Navigation API that catch any exception, log it and return null,
 * false or nothing, so callers check results instead of handling errors. Lookups find a
 * NavController from an Activity plus a host view id or from a View, or find the NavHostFragment
 * itself. The remaining methods forward navigation, back-stack and graph calls to a given
 * controller.
 */
package com.zenvira.library.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.zenvira.library.Log;

public class NavHelper {

    public static final String TAG = "NavHelper";

    public static Fragment findChildFragmentWithId(Activity activity, int hostResId, int fragmentResId) {
        try {
            Fragment host = findNavHostFragment(activity,hostResId);

            if (host != null) {
                // The destination fragments of a NavHostFragment live in its child fragment
                // manager, not the activity's, so the lookup goes through the host.
                return host.getChildFragmentManager().findFragmentById(fragmentResId);
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to find child fragment: "+e.getMessage());
        }
        return null;
    }

    public static NavController findNavController(Activity activity, int navHostResId) {
        try {
            // Throws when no view with this id exists or it has no NavController, which is
            // reported here as null.
            return Navigation.findNavController(activity,navHostResId);
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav controller: " + e.getMessage());
        }
        return null;
    }

    public static NavHostFragment findNavHostFragment(Activity activity, int navHostResId) {
        try {
            // Only AppCompatActivity instances are searched, so any other Activity yields null. A
            // fragment at that id that is not a NavHostFragment also yields null.
            if (activity instanceof AppCompatActivity) {
                Fragment fragment = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(navHostResId);

                if (fragment instanceof NavHostFragment) {
                    return (NavHostFragment)fragment;
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav host fragment: " + e.getMessage());
        }
        return null;
    }

    public static void navigateTo(NavController controller, int resId, Bundle args, NavOptions options) {
        try {
            // A null controller or an unknown destination id throws, which is logged and ignored.
            controller.navigate(resId,args,options);
        } catch (Exception e) {
            Log.e(TAG,"Failed to navigate: "+e.getMessage());
        }
    }

    public static boolean navigateUp(NavController controller) {
        try {
            // False when there is nothing to navigate up to, or when the call fails.
            return controller.navigateUp();
        } catch (Exception e) {
            Log.e(TAG,"Failed to navigate up: " + e.getMessage());
        }
        return false;
    }

    public static void popBack(NavController controller) {
        try {
            controller.popBackStack();
        } catch (Exception e) {
            Log.e(TAG,"Failed to pop back stack: " + e.getMessage());
        }
    }

    public static void popBackTo(NavController controller, int destination) {
        try {
            // The pop is inclusive: the destination itself is removed as well, so a stack A, B, C
            // popped back to B leaves A.
            controller.popBackStack(destination, true);
        } catch (Exception e) {
            Log.e(TAG,"Failed to pop back stack: " + e.getMessage());
        }
    }

    public static void setGraph(NavController controller, int resId) {
        // Sets the graph with no start arguments.
        setGraph(controller, resId, null);
    }

    public static void setGraph(NavController controller, int resId, Bundle args) {
        try {
            controller.setGraph(resId,args);
        } catch (Exception e) {
            Log.e(TAG,"Failed to set graph: " + e.getMessage());
        }
    }

    public static NavController findNavController(View view) {
        try {
            return Navigation.findNavController(view);
        } catch (Exception e) {
            Log.e(TAG,"Failed to find nav controller: " + e.getMessage());
        }
        return null;
    }
}
