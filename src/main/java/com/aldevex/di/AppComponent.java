/*
 * Declares four inject entry points, one for each app type; the graph fills in the dependencies of
 * the instance passed to each.
 */
package com.aldevex.di;

import com.aldevex.BaseApplication;
import com.aldevex.activities.MapActivity;
import com.aldevex.commute.CommuteTimeManager;
import com.aldevex.viewmodel.NetworkViewModel;

/**
 * The app's dependency graph; DaggerAppComponent builds it.
 */
public interface AppComponent {
  void inject(BaseApplication application);

  void inject(NetworkViewModel networkViewModel);

  void inject(CommuteTimeManager commuteTimeManager);

  void inject(MapActivity mapActivity);
}
