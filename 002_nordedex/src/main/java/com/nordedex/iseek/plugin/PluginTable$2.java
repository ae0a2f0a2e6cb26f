package com.nordedex.iseek.plugin;

import java.util.List;

class PluginTable$2 implements Runnable {
final List val$list;
final PluginTableClosure10 this$0;

PluginTable$2(PluginTableClosure10 closure, List list) {
this.this$0 = closure;
this.val$list = list;
}

@Override
public void run() {
this.this$0.this$0.setEmptyMessage(this.this$0.this$0.updates != false ? "No plugin updates available" : "No new plugins available");
this.this$0.this$0.setDownloadablePluginsData(this.val$list, this.this$0.val$versionsBeingDownloaded);
}
}
