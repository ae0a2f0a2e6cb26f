package com.nordedex.iseek.plugin;

import java.io.IOException;

class PluginTable$4 implements Runnable {
final IOException val$exception;
final PluginTableClosure10 this$0;

PluginTable$4(PluginTableClosure10 closure, IOException exception) {
this.this$0 = closure;
this.val$exception = exception;
}

@Override
public void run() {
this.this$0.this$0.setEmptyMessage("<b>Failed to download plugin information:<br>" + this.val$exception.getMessage() + "</b><br><br>Get them from <a href=\"https://www.geneious.com/plugins\">https://www.geneious.com/plugins</a> instead.");
}
}
