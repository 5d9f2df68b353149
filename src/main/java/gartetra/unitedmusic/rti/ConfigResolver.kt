/*
 * Serves app configuration values to the SDK as observables.
 */
package gartetra.unitedmusic.rti

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import it.mediaset.lab.sdk.RTILabConfigResolver

import gartetra.unitedmusic.application.UnitedApp

class ConfigResolver : RTILabConfigResolver{
    private fun getConfigSubjectOrCreate(key: String): BehaviorSubject<String> {
        // Each call builds a new subject. A stored value seeds it, so subscribers receive that
        // value at once. With no value, the subject stays empty and, since no reference is kept,
        // emits nothing. A non-String value makes the cast throw.
        return (UnitedApp.instance.getConfigurationValue(key) as String?)?.let {
            BehaviorSubject.createDefault(it)
        } ?: run {
            BehaviorSubject.create<String>()
        }
    }

    override fun get(key: String): Observable<String> {
        return getConfigSubjectOrCreate(key)
    }

}
