// Stand-in for android.support.v4.preference.PreferenceFragment (the community "support-v4
// PreferenceFragment" backport), which no registry serves under this name. It hands everything on to
// com.github.machinarius.preferencefragment.PreferenceFragment (a support-v4 Fragment hosting
// android.preference screens), which provides addPreferencesFromResource, findPreference,
// getPreferenceScreen, onCreate and onPause.
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
