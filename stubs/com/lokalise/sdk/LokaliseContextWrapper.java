// Stand-in for com.lokalise.sdk.LokaliseContextWrapper of the Lokalise SDK (strings updated over the
// air), which no registry here serves. There are no remote strings here: the wrapper resolves every
// string from the app's own resources.
package com.lokalise.sdk;

import android.content.Context;
import android.content.ContextWrapper;

public class LokaliseContextWrapper extends ContextWrapper {

    private LokaliseContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new LokaliseContextWrapper(base);
    }
}
