/*
 * Hands a LicenseImplementation to License by reflection. It looks up a static method named a on
 * License that takes one Object and eight Method handles. It then resolves the eight matching
 * interface methods on the implementation's runtime class and passes the object along with those
 * handles. Once that call returns, the implementation's initAfterBeingSet hook runs. Any failure
 * to look up or invoke a method is rethrown as an unchecked RuntimeException, so a failed hand-off
 * surfaces immediately.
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
    public static void setImplementation(LicenseImplementation implementation) {
        try {
            // The parameter list must match exactly: one Object followed by eight Method
            // parameters. getDeclaredMethod finds only a method declared directly on License, not
            // an inherited one.
            Method setLicenseImplementationMethod = License.class.getDeclaredMethod("a",
                    Object.class,
                    Method.class,
                    Method.class,
                    Method.class,
                    Method.class,
                    Method.class,
                    Method.class,
                    Method.class,
                    Method.class);
            setLicenseImplementationMethod.setAccessible(true);

            Class<?> implementationClass = implementation.getClass();
            // Lookups run on the concrete runtime class, so each method must be declared by that
            // class itself; one inherited from a superclass would raise NoSuchMethodException.
            // setAccessible lets each handle be invoked even when the implementing class is not
            // public.
            Method addLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("addLicenseTypeChangeListener", SimpleListener.class);
            addLicenseTypeChangeListenerMethod.setAccessible(true);
            Method removeLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("removeLicenseTypeChangeListener", SimpleListener.class);
            removeLicenseTypeChangeListenerMethod.setAccessible(true);
            Method addWeakLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("addWeakLicenseTypeChangeListener", SimpleListener.class);
            addWeakLicenseTypeChangeListenerMethod.setAccessible(true);
            Method removeWeakLicenseTypeChangeListenerMethod = implementationClass.getDeclaredMethod("removeWeakLicenseTypeChangeListener", SimpleListener.class);
            removeWeakLicenseTypeChangeListenerMethod.setAccessible(true);
            Method isLicensedMethod = implementationClass.getDeclaredMethod("isLicensed");
            isLicensedMethod.setAccessible(true);
            // Parameter types must match the interface signature exactly, including the primitive
            // boolean; a boxed Boolean would not be found.
            Method isPluginLicenseActiveMethod = implementationClass.getDeclaredMethod("isPluginLicenseActive", GeneiousPlugin.class, License.PluginLicense.class, boolean.class);
            isPluginLicenseActiveMethod.setAccessible(true);
            Method isCommercialUserMethod = implementationClass.getDeclaredMethod("isCommercialUser");
            isCommercialUserMethod.setAccessible(true);
            Method isGatedFeatureEnabledMethod = implementationClass.getDeclaredMethod("isGatedFeatureEnabled", License.GatedFeature.class);
            isGatedFeatureEnabledMethod.setAccessible(true);

            // The null receiver works only because the target is static. All eight handles share
            // the type Method, so reflection cannot catch a swap; this argument order must match
            // the order the target expects.
            setLicenseImplementationMethod.invoke(null,
                    implementation,
                    addLicenseTypeChangeListenerMethod,
                    removeLicenseTypeChangeListenerMethod,
                    addWeakLicenseTypeChangeListenerMethod,
                    removeWeakLicenseTypeChangeListenerMethod,
                    isLicensedMethod,
                    isPluginLicenseActiveMethod,
                    isCommercialUserMethod,
                    isGatedFeatureEnabledMethod);
            // Runs only after the hand-off has succeeded, so the implementation can rely on
            // already being installed when this is called.
            implementation.initAfterBeingSet();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the target method threw, and that exception
            // stays reachable as the cause chain of the RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * setImplementation finds these methods by name and parameter types. Renaming one or changing
     * a parameter type therefore breaks the hand-off at runtime, not at compile time.
     */
    public interface LicenseImplementation extends DontObfuscateMethodNames, DontRemoveUnusedMethods {
        void addLicenseTypeChangeListener(SimpleListener sl);

        void removeLicenseTypeChangeListener(SimpleListener sl);

        void addWeakLicenseTypeChangeListener(SimpleListener sl);

        void removeWeakLicenseTypeChangeListener(SimpleListener sl);

        boolean isLicensed();

        boolean isCommercialUser();

        boolean isPluginLicenseActive(GeneiousPlugin plugin, License.PluginLicense l, boolean allowInVenueMode);

        void initAfterBeingSet();
        boolean isGatedFeatureEnabled(License.GatedFeature feature);
    }
}
