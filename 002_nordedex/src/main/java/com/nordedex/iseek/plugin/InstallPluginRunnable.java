/*
 * Does the installation for PluginInstallerClosure by passing the install folder and the closure's
 * plugin file to PluginInstaller.installPlugin. The outcome goes into the shared AtomicReference,
 * which the closure reads afterwards.
 */
package com.nordedex.iseek.plugin;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

class InstallPluginRunnable implements Runnable {
final PluginInstallerClosure this$0;
final AtomicReference val$result;
final File val$file;

InstallPluginRunnable(PluginInstallerClosure closure, AtomicReference atomicReference, File file) {
this.this$0 = closure;
this.val$result = atomicReference;
this.val$file = file;
}

@Override
public void run() {
this.val$result.set(PluginInstaller.installPlugin(this.val$file, this.this$0.val$file, true));
}
}
