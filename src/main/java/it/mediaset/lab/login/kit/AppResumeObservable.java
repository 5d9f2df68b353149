package it.mediaset.lab.login.kit;

import android.app.Application;

import io.reactivex.Observable;
import io.reactivex.Observer;

import it.mediaset.lab.sdk.internal.AppForegroundObservable;

/**
 * Emits each time the application comes back to the foreground after it went to the background.
 */
final class AppResumeObservable extends Observable<Object> {
  private final Application application;

  AppResumeObservable(Application application) {
    this.application = application;
  }

  @Override
  protected void subscribeActual(Observer<? super Object> observer) {
    AppForegroundObservable.getInstance(application)
      .filter(foreground -> foreground)
      .skip(1)
      .map(foreground -> (Object) foreground)
      .subscribe(observer);
  }
}
