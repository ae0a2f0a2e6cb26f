/*
 * Passes a LicenseImplementation to License by reflection. It finds a private static method of
 * License named "a", taking an Object and eight Method arguments, and looks up eight methods of
 * the implementation by name. It makes them all accessible, passes the implementation and those
 * Methods to "a", and then calls initAfterBeingSet. Any reflective failure is rethrown unchecked.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.obfuscation.DontRemoveUnusedMethods;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.virion.jam.util.SimpleListener;

public class LicenseImplementationSetter {

    /**
     * Methods that License receives as Method objects, except initAfterBeingSet, which is called
     * directly once the handoff succeeds.
     */
    public static interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
         void addLicenseTypeChangeListener(SimpleListener simpleListener);
         void removeLicenseTypeChangeListener(SimpleListener simpleListener);
         void addWeakLicenseTypeChangeListener(SimpleListener simpleListener);
         void removeWeakLicenseTypeChangeListener(SimpleListener simpleListener);
         boolean isProVersion();
         boolean isCommercialUser();
         boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense pluginLicense, boolean showErrorDialogs);
         void initAfterBeingSet();
         boolean isGatedFeatureEnabled(License.GatedFeature feature);
    }

    public static void installLicenseImplementation(LicenseImplementation implementation) {

        try {
            // The parameter types must match exactly, one Object and eight Method, or this throws
            // NoSuchMethodException.
            Method licenseSetter = License.class.getDeclaredMethod("a", Object.class, Method.class, Method.class, Method.class, Method.class, Method.class, Method.class, Method.class, Method.class);
            licenseSetter.setAccessible(true);
            // getDeclaredMethod finds only methods declared on this concrete class, not inherited
            // ones, so the class itself must declare all eight.
            Class<? extends LicenseImplementation> implementationClass = implementation.getClass();
            Method addLicenseTypeChangeListener = implementationClass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            addLicenseTypeChangeListener.setAccessible(true);
            Method removeLicenseTypeChangeListener = implementationClass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeLicenseTypeChangeListener.setAccessible(true);
            Method addWeakLicenseTypeChangeListener = implementationClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakLicenseTypeChangeListener.setAccessible(true);
            Method removeWeakLicenseTypeChangeListener = implementationClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakLicenseTypeChangeListener.setAccessible(true);
            Method isProVersion = implementationClass.getDeclaredMethod("isProVersion");
            isProVersion.setAccessible(true);
            // Looked up by the name isPluginLicenseActive, even though the local variable is named
            // isPluginLicenseValid.
            Method isPluginLicenseValid = implementationClass.getDeclaredMethod("isPluginLicenseActive", GeneiousPlugin.class, License.PluginLicense.class, boolean.class);
            isPluginLicenseValid.setAccessible(true);
            Method isCommercialUser = implementationClass.getDeclaredMethod("isCommercialUser");
            isCommercialUser.setAccessible(true);
            Method isGatedFeatureEnabled = implementationClass.getDeclaredMethod("isGatedFeatureEnabled", License.GatedFeature.class);
            isGatedFeatureEnabled.setAccessible(true);
            // Called with a null target, which works only because "a" is static. The arguments
            // must follow the parameter order of "a".
            licenseSetter.invoke(null, implementation, addLicenseTypeChangeListener, removeLicenseTypeChangeListener, addWeakLicenseTypeChangeListener,
                    removeWeakLicenseTypeChangeListener, isProVersion, isPluginLicenseValid, isCommercialUser, isGatedFeatureEnabled);

            // Reached only if the reflective call succeeded.
            implementation.initAfterBeingSet();
        } catch (NoSuchMethodException e) {
            // Checked reflection failures are wrapped, so a missing or mismatched method surfaces
            // as a RuntimeException at install time.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
