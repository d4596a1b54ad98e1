/*
 * Registers the Dagger subcomponent that injects GeofenceTransitionsJobIntentService. The
 * subcomponent's factory is bound into a map keyed by the service class, and dagger.android's
 * injector picks that factory from the map when the service is injected.
 */
package ralbenor.com.au.ralbenor.dagger;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

import ralbenor.com.au.ralbenor.services.GeofenceTransitionsJobIntentService;

@dagger.Module(subcomponents = ServiceModule_BindGeofenceTransitionsJobIntentService$app_nzticketekLiveNz_release.GeofenceTransitionsJobIntentServiceSubcomponent.class)
public abstract class ServiceModule_BindGeofenceTransitionsJobIntentService$app_nzticketekLiveNz_release {
  private ServiceModule_BindGeofenceTransitionsJobIntentService$app_nzticketekLiveNz_release() {}

  /**
   * Binds makes the subcomponent factory the map value directly, so this method needs no body.
   */
  @Binds
  @IntoMap
  @ClassKey(GeofenceTransitionsJobIntentService.class)
  abstract AndroidInjector.Factory<?> bindAndroidInjectorFactory(GeofenceTransitionsJobIntentServiceSubcomponent.Factory builder);

  @Subcomponent
  public interface GeofenceTransitionsJobIntentServiceSubcomponent extends AndroidInjector<GeofenceTransitionsJobIntentService> {
    /**
     * Dagger generates this factory, which builds the subcomponent for one given service instance.
     */
    @Subcomponent.Factory
    interface Factory extends AndroidInjector.Factory<GeofenceTransitionsJobIntentService> {}
  }
}
